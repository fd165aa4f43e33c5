// Stand-in for the Vungle SDK privacy settings (GDPR and CCPA opt-in).
package com.vungle.ads;

public class VunglePrivacySettings {
    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
    }

    public static void setCCPAStatus(boolean optIn) {
    }
}
