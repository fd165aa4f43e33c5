// Stand-in for the Chartboost SDK banner callback.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;

public interface BannerCallback {
    /** A null error means the banner is cached and can be shown. */
    void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError);

    void onImpressionRecorded(ImpressionEvent impressionEvent);

    void onAdClicked(ClickEvent clickEvent, ClickError clickError);
}
