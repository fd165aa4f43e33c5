// Stand-in for the Chartboost SDK reward event.
package com.chartboost.sdk.events;

public class RewardEvent {
}
