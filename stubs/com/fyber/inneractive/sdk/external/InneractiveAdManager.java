// Stand-in for the DT Exchange (Fyber Marketplace / Inneractive) SDK entry point: initialization,
// mediation name and consent.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    private static volatile boolean initialized = false;
    private static String mediationName;
    private static String mediationVersion;
    private static Boolean gdprConsent;
    private static boolean muteVideo = false;
    private static String usPrivacyString;

    /** Completion arrives on the main looper; a blank app id fails with INVALID_APP_ID. */
    public static void initialize(Context context, final String appId, final OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.trim().isEmpty()) {
                    listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
                    return;
                }
                initialized = true;
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
            }
        });
    }

    public static boolean wasInitialized() {
        return initialized;
    }

    public static void setMuteVideo(boolean mute) {
        muteVideo = mute;
    }

    public static void setMediationName(String name) {
        mediationName = name;
    }

    public static void setMediationVersion(String version) {
        mediationVersion = version;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }

    public static void clearUSPrivacyString() {
        usPrivacyString = null;
    }
}
