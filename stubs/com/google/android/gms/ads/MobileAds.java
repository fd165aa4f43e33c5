// Stand-in for the Google Mobile Ads SDK entry point: initialization and the ad inspector.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static volatile boolean initialized = false;
    private static int adInspectorOpenedCount = 0;

    /** Completion arrives on the main looper, with the AdMob adapter ready. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
                            "com.google.android.gms.ads.MobileAds",
                            new AdapterStatus(AdapterStatus.State.READY, "", 0))));
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Opens the inspector; the listener hears of its close (a null error) or of an error when not initialized. */
    public static void openAdInspector(Context context, final OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdInspectorError error = null;
                if (initialized) {
                    adInspectorOpenedCount++;
                } else {
                    error = new AdInspectorError(AdInspectorError.ERROR_CODE_NOT_IN_TEST_MODE,
                            "Ad inspector cannot be opened before initialization", AdError.UNDEFINED_DOMAIN);
                }
                if (listener != null) {
                    listener.onAdInspectorClosed(error);
                }
            }
        });
    }

    public static int getAdInspectorOpenedCount() {
        return adInspectorOpenedCount;
    }
}
