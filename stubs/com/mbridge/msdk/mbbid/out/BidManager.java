// Stand-in for the Mintegral SDK bid manager: once the SDK is initialized, a bid for non-blank ids
// answers at the floor it was asked with and a token for the load; otherwise it fails. Answers
// arrive on the main looper.
package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.out.MBridgeSDK;
import com.mbridge.msdk.out.StandInBids;

public class BidManager {
    private final String placementId;
    private final String unitId;
    private final String floorPrice;
    private BidListennning listener;

    public BidManager(String placementId, String unitId, String floorPrice) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.floorPrice = floorPrice;
    }

    public BidManager(BannerBidRequestParams params) {
        this(params.placementId, params.unitId, params.floorPrice);
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    public void bid() {
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!MBridgeSDK.isInitialized() || placementId == null || placementId.trim().isEmpty()
                        || unitId == null || unitId.trim().isEmpty()) {
                    listener.onFailed("no bid");
                    return;
                }
                try {
                    Double.parseDouble(floorPrice);
                } catch (RuntimeException e) {
                    listener.onFailed("bad floor");
                    return;
                }
                listener.onSuccessed(new BidResponsed(floorPrice, StandInBids.issue()));
            }
        });
    }
}
