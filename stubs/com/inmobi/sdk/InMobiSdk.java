// Stand-in for the InMobi SDK entry point: initialization, consent and the publisher-provided id.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    private static volatile boolean initialized = false;
    private static String accountId;
    private static JSONObject partnerGdprConsent;
    private static JSONObject publisherProvidedUnifiedId;

    /** The listener hears of completion on the main looper (a null error means success). */
    public static void init(Context context, String account, JSONObject consent, final SdkInitializationListener listener) {
        accountId = account;
        partnerGdprConsent = consent;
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
        partnerGdprConsent = consent;
    }

    public static JSONObject getPartnerGDPRConsent() {
        return partnerGdprConsent;
    }

    public static void setPublisherProvidedUnifiedId(JSONObject id) {
        publisherProvidedUnifiedId = id;
    }

    public static JSONObject getPublisherProvidedUnifiedId() {
        return publisherProvidedUnifiedId;
    }
}
