// Stand-in for the LevelPlay (ironSource) SDK initialization request: the app key.
package com.unity3d.ironsourceads;

import java.util.List;

public class InitRequest {
    private final String appKey;

    private InitRequest(Builder builder) {
        this.appKey = builder.appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withLegacyAdFormats(List<IronSourceAds.AdFormat> formats) {
            return this;
        }

        public InitRequest build() {
            return new InitRequest(this);
        }
    }
}
