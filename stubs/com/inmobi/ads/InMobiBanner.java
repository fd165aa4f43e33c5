// Stand-in for InMobi's banner view (see StandInBannerView): it fills at no reported bid, or fails
// with no fill.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import standin.StandInBannerView;

public class InMobiBanner extends StandInBannerView<BannerAdEventListener> {
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        bannerListener = listener;
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setBannerSize(int widthDp, int heightDp) {
    }

    public void load() {
        startLoad();
    }

    @Override
    protected boolean canFill() {
        return InMobiSdk.isSDKInitialized();
    }

    @Override
    protected void notifyLoadFailed(BannerAdEventListener listener) {
        listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill"));
    }

    @Override
    protected void notifyLoaded(BannerAdEventListener listener) {
        listener.onAdLoadSucceeded(this, new AdMetaInfo(0.0, null));
    }

    @Override
    protected void notifyImpression(BannerAdEventListener listener) {
        listener.onAdImpression(this);
    }
}
