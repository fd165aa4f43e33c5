// Stand-in for the Chartboost SDK click error.
package com.chartboost.sdk.events;

public class ClickError {
}
