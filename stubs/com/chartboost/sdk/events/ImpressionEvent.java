// Stand-in for the Chartboost SDK impression event.
package com.chartboost.sdk.events;

public class ImpressionEvent {
}
