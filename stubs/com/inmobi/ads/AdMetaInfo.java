// Stand-in for InMobi's description of a loaded ad (bid in CPM).
package com.inmobi.ads;

public class AdMetaInfo {
    private final double bid;
    private final String creativeID;

    public AdMetaInfo(double bid, String creativeID) {
        this.bid = bid;
        this.creativeID = creativeID;
    }

    public double getBid() {
        return bid;
    }

    public String getCreativeID() {
        return creativeID;
    }
}
