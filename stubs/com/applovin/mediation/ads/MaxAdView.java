// Stand-in for the AppLovin MAX banner view: a plain FrameLayout that loads through the listeners
// the code gave it (loaded, then revenue paid for the impression).
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private String placement;
    private boolean destroyed = false;
    private StandInMaxAd loadedAd;

    /** Uses the context of the SDK instance (AppLovinSdk.getInstance must have run). */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        this(adUnitId, AppLovinSdk.applicationContext());
    }

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener adReviewListener) {
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    /** Fills when the SDK is initialized and the ad unit id is not blank, else fails with 204 (no fill). */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (requestListener != null) {
                    requestListener.onAdRequestStarted(adUnitId);
                }
                if (!AppLovinSdk.isSdkInitialized() || adUnitId == null || adUnitId.trim().isEmpty()) {
                    if (listener != null) {
                        listener.onAdLoadFailed(adUnitId, StandInMaxAd.error(204, "No Fill", true));
                    }
                    return;
                }
                loadedAd = new StandInMaxAd(MaxAdFormat.BANNER, adUnitId,
                        StandInMaxAd.revenueFromFloor(extraParameters.get(StandInFullscreenAd.FLOOR_PARAMETER)), placement);
                if (listener != null) {
                    listener.onAdLoaded(loadedAd);
                }
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(loadedAd);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        requestListener = null;
    }
}
