// Stand-in for a Chartboost SDK data-use consent.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
}
