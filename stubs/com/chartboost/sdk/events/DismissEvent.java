// Stand-in for the Chartboost SDK dismiss event.
package com.chartboost.sdk.events;

public class DismissEvent {
}
