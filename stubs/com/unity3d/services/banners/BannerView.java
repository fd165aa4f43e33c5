// Stand-in for the Unity Ads banner view. A load fills once Unity Ads is initialized, else fails;
// the shown event follows once a loaded banner is attached to a window. Events arrive on the main
// looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private IListener listener;
    private boolean loaded = false;
    private boolean shownSent = false;
    private boolean destroyed = false;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!UnityAds.isInitialized()) {
                    listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("Unity Ads is not initialized"));
                    return;
                }
                loaded = true;
                shownSent = false;
                listener.onBannerLoaded(BannerView.this);
                sendShownIfAttached();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendShownIfAttached();
    }

    private void sendShownIfAttached() {
        if (!loaded || shownSent || destroyed || listener == null || !isAttachedToWindow()) {
            return;
        }
        shownSent = true;
        listener.onBannerShown(this);
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
