// Stand-in for the DT Exchange SDK impression data.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final String creativeId;

    public ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    /** Null when the SDK reports none. */
    public String getCreativeId() {
        return creativeId;
    }
}
