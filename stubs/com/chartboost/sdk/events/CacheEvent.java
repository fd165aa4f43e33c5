// Stand-in for the Chartboost SDK cache event.
package com.chartboost.sdk.events;

public class CacheEvent {
    private final String adID;

    public CacheEvent(String adID) {
        this.adID = adID;
    }

    /** The loaded ad's id, null when none loaded. */
    public String getAdID() {
        return adID;
    }
}
