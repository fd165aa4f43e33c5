// Stand-in for the Unity Ads banner view (see StandInBannerView): without Unity Ads initialized a
// load fails; the impression is the shown event.
package com.unity3d.services.banners;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import standin.StandInBannerView;

public class BannerView extends StandInBannerView<BannerView.IListener> {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);
    }

    private final String placementId;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public IListener getListener() {
        return bannerListener;
    }

    public void setListener(IListener listener) {
        bannerListener = listener;
    }

    public void load() {
        startLoad();
    }

    @Override
    protected boolean canFill() {
        return UnityAds.isInitialized();
    }

    @Override
    protected void notifyLoadFailed(IListener listener) {
        listener.onBannerFailedToLoad(this, new BannerErrorInfo("Unity Ads is not initialized"));
    }

    @Override
    protected void notifyLoaded(IListener listener) {
        listener.onBannerLoaded(this);
    }

    @Override
    protected void notifyImpression(IListener listener) {
        listener.onBannerShown(this);
    }
}
