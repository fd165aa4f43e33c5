// Stand-in for the Chartboost SDK ad, here the common part of its full-screen ads (Interstitial,
// Rewarded). cache() loads (once the SDK started, else fails with session not started); show() of a
// cached ad records the impression, then, once the display time has passed, the reward (to a
// rewarded ad's callback) and the dismissal; a show of an ad that isn't cached does nothing. Events
// arrive on the main looper.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;

public abstract class Ad {
    private static final long DISPLAY_MILLIS = 15_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String location;
    private final DismissibleAdCallback callback;
    private boolean cached = false;

    protected Ad(String location, DismissibleAdCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    public void cache() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Chartboost.isSdkStarted()) {
                    callback.onAdLoaded(new CacheEvent(null), new CacheError(CacheError.Code.SESSION_NOT_STARTED));
                    return;
                }
                cached = true;
                callback.onAdLoaded(new CacheEvent(location), null);
            }
        });
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        if (!cached) {
            return;
        }
        cached = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onImpressionRecorded(new ImpressionEvent());
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof RewardedCallback) {
                    ((RewardedCallback) callback).onRewardEarned(new RewardEvent());
                }
                callback.onAdDismiss(new DismissEvent());
            }
        }, DISPLAY_MILLIS);
    }
}
