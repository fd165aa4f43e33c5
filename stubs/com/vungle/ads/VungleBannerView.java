// Stand-in for the Vungle SDK banner view (see StandInBannerView): without the SDK initialized a
// load fails (not initialized). It has no creative id.
package com.vungle.ads;

import android.content.Context;

import standin.StandInBannerView;

public class VungleBannerView extends StandInBannerView<BannerAdListener> implements BaseAd {
    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    public void setAdListener(BannerAdListener adListener) {
        bannerListener = adListener;
    }

    public void load(String adMarkup) {
        startLoad();
    }

    public void finishAd() {
        destroy();
    }

    @Override
    protected boolean canFill() {
        return VungleAds.isInitialized();
    }

    @Override
    protected void notifyLoadFailed(BannerAdListener listener) {
        listener.onAdFailedToLoad(this, new VungleError(6, "SDK not initialized"));
    }

    @Override
    protected void notifyLoaded(BannerAdListener listener) {
        listener.onAdLoaded(this);
    }

    @Override
    protected void notifyImpression(BannerAdListener listener) {
        listener.onAdImpression(this);
    }
}
