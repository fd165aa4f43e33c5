// Stand-in for the Amazon APS bid response.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;

    public DTBAdResponse(DTBAdSize size) {
        this.size = size;
    }

    public DTBAdSize getAdSize() {
        return size;
    }
}
