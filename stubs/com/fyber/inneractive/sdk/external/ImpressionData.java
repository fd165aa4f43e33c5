// Stand-in for the DT Exchange SDK impression data.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    /** The price of an impression. */
    public static class Pricing {
        private final double value;

        public Pricing(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private final String creativeId;

    public ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    /** Null when the SDK reports no price, as the stand-in's requests (which carry no floor) do. */
    public Pricing getPricing() {
        return null;
    }

    /** Null when the SDK reports none. */
    public String getCreativeId() {
        return creativeId;
    }
}
