// Stand-in for the Mintegral SDK rewarded bid handler: a load from a bid token it handed out fills
// once the SDK is initialized, else fails; a show of a loaded ad reports the show, then the close
// with a completed view once the display time has passed; a show of nothing fails. Callbacks
// arrive on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;

import com.mbridge.msdk.video.bt.module.orglistener.g_2;

public class MBBidRewardVideoHandler extends StandInBids.FullScreenHandler<g_2> {
    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void setRewardVideoListener(g_2 listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded(g_2 listener) {
        listener.onVideoLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(g_2 listener, String message) {
        listener.onVideoLoadFail(ids, message);
    }

    @Override
    protected void shown(g_2 listener) {
        listener.onAdShow(ids);
    }

    @Override
    protected void showFailed(g_2 listener, String message) {
        listener.onShowFail(ids, message);
    }

    @Override
    protected void closed(g_2 listener) {
        listener.onAdClose(ids, new RewardInfo(true, "reward", "1"));
    }
}
