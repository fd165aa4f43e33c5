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
    private final Pricing pricing;

    public ImpressionData(String creativeId) {
        this(creativeId, null);
    }

    public ImpressionData(String creativeId, Pricing pricing) {
        this.creativeId = creativeId;
        this.pricing = pricing;
    }

    /** Null when the SDK reports no price. */
    public Pricing getPricing() {
        return pricing;
    }

    /** Null when the SDK reports none. */
    public String getCreativeId() {
        return creativeId;
    }
}
