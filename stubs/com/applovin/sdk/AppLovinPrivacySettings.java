// Stand-in for the AppLovin MAX SDK privacy flags (user consent and do-not-sell).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent = false;
    private static boolean doNotSell = false;

    public static void setHasUserConsent(boolean consent) {
        hasUserConsent = consent;
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent() {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static boolean isDoNotSell() {
        return doNotSell;
    }
}
