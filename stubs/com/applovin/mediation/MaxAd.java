// Stand-in for the AppLovin MAX loaded-ad description handed to the listeners.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    /** The placement given to the show call (or to the ad view), null before that. */
    String getPlacement();

    MaxAdWaterfallInfo getWaterfall();

    double getRevenue();

    String getCreativeId();

    String getAdReviewCreativeId();

    AppLovinSdkUtils.Size getSize();

    /** A value the network attached to the ad, null when there is none. */
    String getAdValue(String key);

    /** A value the network attached to the ad, defaultValue when there is none. */
    default String getAdValue(String key, String defaultValue) {
        String value = getAdValue(key);
        return value != null ? value : defaultValue;
    }
}
