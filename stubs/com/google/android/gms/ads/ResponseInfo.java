// Stand-in for the Google Mobile Ads response info of a loaded ad.
package com.google.android.gms.ads;

import java.util.concurrent.atomic.AtomicInteger;

public class ResponseInfo {
    /** The ad source every stand-in ad reports. */
    public static final String AD_SOURCE_NAME = "AdMob Network";
    private static final AtomicInteger counter = new AtomicInteger();

    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    /** The response of a filled request for the ad unit. */
    static ResponseInfo forAdUnit(String adUnitId) {
        return new ResponseInfo("response-" + counter.incrementAndGet(),
                new AdapterResponseInfo(AD_SOURCE_NAME, adUnitId));
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    @Override
    public String toString() {
        return "{ \"Response ID\": \"" + responseId + "\", \"Loaded Adapter Response\": " + loadedAdapterResponseInfo + " }";
    }
}
