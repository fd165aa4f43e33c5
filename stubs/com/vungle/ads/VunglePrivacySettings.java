// Stand-in for the Vungle SDK privacy settings (GDPR and CCPA opt-in).
package com.vungle.ads;

public class VunglePrivacySettings {
    private static Boolean gdprOptIn;
    private static Boolean ccpaOptIn;

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        gdprOptIn = optIn;
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaOptIn = optIn;
    }
}
