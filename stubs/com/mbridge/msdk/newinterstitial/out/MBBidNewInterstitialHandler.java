// Stand-in for the Mintegral SDK new-interstitial bid handler: a load from a bid token it handed
// out fills once the SDK is initialized, else fails; a show of a loaded ad reports the show, then
// the close once the display time has passed; a show of nothing fails. Callbacks arrive on the
// main looper.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.StandInBids;

public class MBBidNewInterstitialHandler extends StandInBids.FullScreenHandler<NewInterstitialListener> {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded(NewInterstitialListener listener) {
        listener.onLoadCampaignSuccess(ids);
        listener.onResourceLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(NewInterstitialListener listener, String message) {
        listener.onResourceLoadFail(ids, message);
    }

    @Override
    protected void shown(NewInterstitialListener listener) {
        listener.onAdShow(ids);
    }

    @Override
    protected void showFailed(NewInterstitialListener listener, String message) {
        listener.onShowFail(ids, message);
    }

    @Override
    protected void closed(NewInterstitialListener listener) {
        listener.onVideoComplete(ids);
        listener.onAdClose(ids, new RewardInfo(true, "", "0"));
    }
}
