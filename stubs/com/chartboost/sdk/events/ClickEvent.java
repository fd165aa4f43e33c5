// Stand-in for the Chartboost SDK click event.
package com.chartboost.sdk.events;

public class ClickEvent {
}
