// Stand-in for the Verve HyBid SDK user data: the IAB GDPR consent and US privacy strings.
package net.pubnative.lite.sdk;

public class UserDataManager {
    private String iabGdprConsentString;
    private String iabUsPrivacyString;

    public String getIABGDPRConsentString() {
        return iabGdprConsentString;
    }

    public void setIABGDPRConsentString(String value) {
        iabGdprConsentString = value;
    }

    public String getIABUSPrivacyString() {
        return iabUsPrivacyString;
    }

    public void setIABUSPrivacyString(String value) {
        iabUsPrivacyString = value;
    }
}
