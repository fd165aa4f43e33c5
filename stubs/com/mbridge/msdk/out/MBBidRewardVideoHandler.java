// Stand-in for the Mintegral SDK rewarded bid handler: a load from a bid token it handed out fills
// once the SDK is initialized, else fails; a show of a loaded ad reports the show, then the close
// with a completed view once the display time has passed; a show of nothing fails. Callbacks
// arrive on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;

import com.mbridge.msdk.video.bt.module.orglistener.g_2;

public class MBBidRewardVideoHandler {
    private static final long DISPLAY_MILLIS = 5_000L;
    private final MBridgeIds ids;
    private g_2 listener;
    private boolean ready = false;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(g_2 listener) {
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
                    listener.onVideoLoadSuccess(ids);
                } else {
                    listener.onVideoLoadFail(ids, "no fill");
                }
            }
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        final g_2 current = listener;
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
                current.onAdClose(ids, new RewardInfo(true, "reward", "1"));
            }
        }, DISPLAY_MILLIS);
    }

    public void clearVideoCache() {
        ready = false;
    }
}
