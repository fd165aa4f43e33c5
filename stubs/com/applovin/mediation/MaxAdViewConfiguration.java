// Stand-in for the AppLovin MAX ad view configuration (adaptive banner type) and its builder.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType {
        ANCHORED
    }

    private MaxAdViewConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration();
        }
    }
}
