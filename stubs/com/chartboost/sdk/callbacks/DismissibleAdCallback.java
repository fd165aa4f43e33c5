// Stand-in for the Chartboost SDK full-screen ad callback.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;

public interface DismissibleAdCallback {
    /** A null error means the ad is cached and can be shown. */
    void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError);

    void onImpressionRecorded(ImpressionEvent impressionEvent);

    void onAdClicked(ClickEvent clickEvent, ClickError clickError);

    void onAdDismiss(DismissEvent dismissEvent);
}
