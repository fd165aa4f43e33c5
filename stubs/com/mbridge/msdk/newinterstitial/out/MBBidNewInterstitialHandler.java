// Stand-in for the Mintegral SDK new-interstitial bid handler: a load from a bid token it handed
// out fills once the SDK is initialized, else fails; a show of a loaded ad reports the show, then
// the close once the display time has passed; a show of nothing fails. Callbacks arrive on the
// main looper.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDK;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.StandInBids;

public class MBBidNewInterstitialHandler {
    private static final long DISPLAY_MILLIS = 5_000L;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready = false;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String token) {
        final boolean good = MBridgeSDK.isInitialized() && StandInBids.redeem(token);
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ready = good;
                if (listener == null) {
                    return;
                }
                if (good) {
                    listener.onLoadCampaignSuccess(ids);
                    listener.onResourceLoadSuccess(ids);
                } else {
                    listener.onResourceLoadFail(ids, "no fill");
                }
            }
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        final NewInterstitialListener current = listener;
        if (current == null) {
            return;
        }
        if (!ready) {
            StandInBids.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    current.onShowFail(ids, "ad not ready");
                }
            });
            return;
        }
        ready = false;
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                current.onAdShow(ids);
            }
        });
        StandInBids.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                current.onVideoComplete(ids);
                current.onAdClose(ids, new RewardInfo(true, "", "0"));
            }
        }, DISPLAY_MILLIS);
    }

    public void clearVideoCache() {
        ready = false;
    }
}
