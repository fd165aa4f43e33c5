// Stand-in for the Google Mobile Ads description of the ad source that filled a request.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceInstanceId;

    public AdapterResponseInfo(String adSourceName, String adSourceInstanceId) {
        this.adSourceName = adSourceName;
        this.adSourceInstanceId = adSourceInstanceId;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdSourceInstanceId() {
        return adSourceInstanceId;
    }

    @Override
    public String toString() {
        return "{ \"Ad Source Name\": \"" + adSourceName + "\", \"Ad Source Instance ID\": \"" + adSourceInstanceId + "\" }";
    }
}
