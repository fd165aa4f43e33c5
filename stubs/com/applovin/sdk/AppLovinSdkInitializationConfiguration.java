// Stand-in for the AppLovin MAX SDK initialization configuration and its builder.
package com.applovin.sdk;

import android.content.Context;

import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    private AppLovinSdkInitializationConfiguration() {
    }

    public static Builder builder(String sdkKey) {
        return new Builder();
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder();
    }

    public static class Builder {
        Builder() {
        }

        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
