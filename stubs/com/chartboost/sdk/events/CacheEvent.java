// Stand-in for the Chartboost SDK cache event.
package com.chartboost.sdk.events;

public class CacheEvent {
}
