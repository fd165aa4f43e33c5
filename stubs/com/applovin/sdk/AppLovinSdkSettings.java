// Stand-in for the AppLovin MAX SDK settings: logging flags, user identifier and extra parameters.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private String userIdentifier = null;

    public void setVerboseLogging(boolean enabled) {
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setExtraParameter(String key, String value) {
    }
}
