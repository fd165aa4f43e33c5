// Stand-in for the Vungle SDK banner view. A load fills once the SDK is initialized, else fails
// (not initialized); the impression follows once a loaded banner is attached to a window. Events
// arrive on the main looper.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class VungleBannerView extends FrameLayout implements BaseAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdListener adListener;
    private String creativeId;
    private boolean loaded = false;
    private boolean impressionSent = false;
    private boolean finished = false;

    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished || adListener == null) {
                    return;
                }
                if (!VungleAds.isInitialized()) {
                    adListener.onAdFailedToLoad(VungleBannerView.this, new VungleError(6, "SDK not initialized"));
                    return;
                }
                loaded = true;
                impressionSent = false;
                adListener.onAdLoaded(VungleBannerView.this);
                sendImpressionIfShown();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendImpressionIfShown();
    }

    private void sendImpressionIfShown() {
        if (!loaded || impressionSent || finished || adListener == null || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        adListener.onAdImpression(this);
    }

    public void finishAd() {
        finished = true;
        loaded = false;
        adListener = null;
    }
}
