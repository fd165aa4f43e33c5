// Stand-in for the Google Mobile Ads banner view base. A load fills at the request's floor once
// MobileAds is initialized and the ad unit id is not blank (else it fails with no fill); the
// impression and paid event follow once a loaded banner is attached to a window. Callbacks arrive
// on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private double cpm = 0.0;
    private boolean impressionSent = false;
    private boolean destroyed = false;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(final AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!MobileAds.isInitialized() || adUnitId == null || adUnitId.trim().isEmpty()) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(LoadAdError.noFill("No fill."));
                    }
                    return;
                }
                cpm = request == null ? 0.0 : request.getFloorCpm();
                responseInfo = ResponseInfo.forAdUnit(adUnitId);
                impressionSent = false;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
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
        if (responseInfo == null || impressionSent || destroyed || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(AdValue.forCpm(cpm));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        responseInfo = null;
        adListener = null;
        onPaidEventListener = null;
    }
}
