// Stand-in for the common part of the AppLovin MAX full-screen ads (interstitial, rewarded, app open):
// listeners, extra parameters, load and show (in StandInAdActivity). Callbacks arrive on the main
// looper, as with the SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public abstract class StandInFullscreenAd {
    /** The key under which the code passes its floor CPM. */
    static final String FLOOR_PARAMETER = "jC7Fp";

    /** The ad whose activity has been started and not yet created. */
    private static StandInFullscreenAd waitingForActivity;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final long displayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();

    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;

    private StandInMaxAd loadedAd;
    private boolean loading = false;
    private boolean destroyed = false;
    private StandInMaxAd shownAd;
    private Activity adActivity;

    StandInFullscreenAd(String adUnitId, MaxAdFormat format, long displayMillis) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.displayMillis = displayMillis;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    MaxAdListener getListener() {
        return listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener adReviewListener) {
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    /** Fills when the SDK is initialized and the ad unit id is not blank, else fails with 204 (no fill). */
    public void loadAd() {
        if (destroyed || loading) {
            return;
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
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
                loadedAd = new StandInMaxAd(format, adUnitId,
                        StandInMaxAd.revenueFromFloor(extraParameters.get(FLOOR_PARAMETER)), null);
                if (listener != null) {
                    listener.onAdLoaded(loadedAd);
                }
            }
        });
    }

    public void showAd(String placement) {
        showInternal(placement);
    }

    /**
     * Shows the loaded ad in StandInAdActivity: displayed and revenue paid once the activity has come
     * to the front (displayed()), then rewarded (rewarded ads only) and hidden when the display time
     * has passed, or hidden when its activity ends first. Without a loaded ad, display fails (-23).
     */
    void showInternal(final String placement) {
        final StandInMaxAd ad = loadedAd;
        if (ad == null || destroyed) {
            final StandInMaxAd failed = new StandInMaxAd(format, adUnitId, 0.0, placement);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdDisplayFailed(failed, StandInMaxAd.error(-23, "Ad not ready to be shown", false));
                    }
                }
            });
            return;
        }
        loadedAd = null;
        ad.setPlacement(placement);
        shownAd = ad;
        Context context = AppLovinSdk.applicationContext();
        if (context != null) {
            waitingForActivity = this;
            context.startActivity(new Intent(context, StandInAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The shown ad's activity has come to the front: the ad is displayed and its display time starts. */
    void displayed() {
        final StandInMaxAd ad = shownAd;
        if (ad == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shownAd == ad) {
                    onDisplayFinished(ad);
                    hide();
                }
            }
        }, displayMillis);
    }

    /** The shown ad ends, once: its activity is finished and the listener hears it hidden. */
    private void hide() {
        StandInMaxAd ad = shownAd;
        shownAd = null;
        if (adActivity != null) {
            adActivity.finish();
            adActivity = null;
        }
        if (ad != null && listener != null) {
            listener.onAdHidden(ad);
        }
    }

    /** The ad that waits for its activity, now shown in it; null when none. */
    static StandInFullscreenAd attach(Activity activity) {
        StandInFullscreenAd ad = waitingForActivity;
        waitingForActivity = null;
        if (ad != null) {
            ad.adActivity = activity;
        }
        return ad;
    }

    void onActivityEnded(Activity activity) {
        if (adActivity == activity) {
            adActivity = null;
            hide();
        }
    }

    /** Called right before the hidden callback; the rewarded ad grants its reward here. */
    void onDisplayFinished(StandInMaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        revenueListener = null;
        requestListener = null;
    }
}
