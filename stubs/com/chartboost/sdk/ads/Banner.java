// Stand-in for the Chartboost SDK banner view. cache() loads (once the SDK started, else fails with
// session not started); the banner is on screen, and its impression recorded, only after show().
// Events arrive on the main looper.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ImpressionEvent;

public class Banner extends FrameLayout {
    public enum BannerSize {
        STANDARD,
        LEADERBOARD
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String location;
    private BannerCallback callback;
    private boolean cached = false;
    private boolean shown = false;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback) {
        super(context);
        this.location = location;
        this.callback = callback;
    }

    public void cache() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (!Chartboost.isSdkStarted()) {
                    callback.onAdLoaded(new CacheEvent(null), new CacheError(CacheError.Code.SESSION_NOT_STARTED));
                    return;
                }
                cached = true;
                shown = false;
                callback.onAdLoaded(new CacheEvent(location), null);
            }
        });
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cached || shown || callback == null) {
                    return;
                }
                shown = true;
                callback.onImpressionRecorded(new ImpressionEvent());
            }
        });
    }

    public void detach() {
        cached = false;
        callback = null;
    }
}
