// Stand-in for the Vungle (Liftoff Monetize) SDK entry point: initialization with the app id.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VungleAds {
    private static volatile boolean initialized = false;

    /** Completion arrives on the main looper; a blank app id fails. */
    public static void init(Context context, final String appId, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.trim().isEmpty()) {
                    listener.onError(new VungleError(2, "Invalid app id"));
                    return;
                }
                initialized = true;
                listener.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
