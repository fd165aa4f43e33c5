// Stand-in for the Mintegral SDK banner view (see StandInBannerView): a load from a bid token it
// handed out fills once the SDK is initialized, else fails.
package com.mbridge.msdk.out;

import android.content.Context;

import standin.StandInBannerView;

public class MBBannerView extends StandInBannerView<BannerAdListener> {
    private MBridgeIds ids = new MBridgeIds("", "");
    private boolean good = false;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRefreshTime(int seconds) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerListener = listener;
    }

    public void loadFromBid(final String token) {
        good = MBridgeSDK.isInitialized() && StandInBids.redeem(token);
        startLoad();
    }

    public void release() {
        destroy();
    }

    @Override
    protected boolean canFill() {
        return good;
    }

    @Override
    protected void notifyLoadFailed(BannerAdListener listener) {
        listener.onLoadFailed(ids, "no fill");
    }

    @Override
    protected void notifyLoaded(BannerAdListener listener) {
        listener.onLoadSuccessed(ids);
    }

    @Override
    protected void notifyImpression(BannerAdListener listener) {
        listener.onLogImpression(ids);
    }
}
