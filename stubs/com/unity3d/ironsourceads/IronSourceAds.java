// Stand-in for the LevelPlay (ironSource) SDK initialization entry point.
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class IronSourceAds {
    public enum AdFormat {
        BANNER,
        INTERSTITIAL,
        REWARDED
    }

    private static volatile boolean initialized = false;

    /** Completion arrives on the main looper; a blank app key fails. */
    public static void init(Context context, final InitRequest request, final InitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String appKey = request.getAppKey();
                if (appKey == null || appKey.trim().isEmpty()) {
                    listener.onInitFailed(new IronSourceError(505, "Invalid app key"));
                    return;
                }
                initialized = true;
                listener.onInitSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
