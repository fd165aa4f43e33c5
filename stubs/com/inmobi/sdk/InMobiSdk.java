// Stand-in for the InMobi SDK entry point: initialization, consent and the publisher-provided id.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    private static volatile boolean initialized = false;

    /** The listener hears of completion on the main looper (a null error means success). */
    public static void init(Context context, String account, JSONObject consent, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onInitializationComplete(null);
                }
            }
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static void setPartnerGDPRConsent(JSONObject consent) {
    }

    public static void setPublisherProvidedUnifiedId(JSONObject id) {
    }
}
