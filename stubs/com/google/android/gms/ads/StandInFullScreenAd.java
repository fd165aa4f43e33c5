// Stand-in for the common part of the Google Mobile Ads full-screen ads (interstitial, rewarded):
// load through a callback, full-screen and paid-event callbacks, show. An ad fills at the request's
// floor once MobileAds is initialized and the ad unit id is not blank, else the load fails with no
// fill. Callbacks arrive on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class StandInFullScreenAd {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    protected interface Factory<AdT> {
        AdT create(String adUnitId, double cpm);
    }

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final double cpm;
    private final long displayMillis;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown = false;

    protected StandInFullScreenAd(String adUnitId, double cpm, long displayMillis) {
        this.adUnitId = adUnitId;
        this.cpm = cpm;
        this.displayMillis = displayMillis;
        this.responseInfo = ResponseInfo.forAdUnit(adUnitId);
    }

    protected static <AdT> void loadInternal(final String adUnitId, final AdRequest request,
                                             final Factory<AdT> factory, final AdLoadCallback<AdT> callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAds.isInitialized() || adUnitId == null || adUnitId.trim().isEmpty()) {
                    callback.onAdFailedToLoad(LoadAdError.noFill("No fill."));
                    return;
                }
                double cpm = request == null ? 0.0 : request.getFloorCpm();
                callback.onAdLoaded(factory.create(adUnitId, cpm));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /**
     * Shown, impression and paid event at once; then the reward (rewarded ads) and the dismissal
     * once the display time has passed. A second show of one ad fails.
     */
    protected void showInternal(final OnUserEarnedRewardListener rewardListener, final RewardItemFactory reward) {
        if (shown) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (fullScreenContentCallback != null) {
                        fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                                new AdError(1, "The ad has already been shown.", LoadAdError.SDK_DOMAIN));
                    }
                }
            });
            return;
        }
        shown = true;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                    fullScreenContentCallback.onAdImpression();
                }
                if (onPaidEventListener != null) {
                    onPaidEventListener.onPaidEvent(AdValue.forCpm(cpm));
                }
            }
        });
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rewardListener != null && reward != null) {
                    rewardListener.onUserEarnedReward(reward.create());
                }
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        }, displayMillis);
    }

    /** A click on the ad that is on screen (for a run that wants one). */
    public void performClick() {
        if (shown && fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdClicked();
        }
    }

    protected interface RewardItemFactory {
        com.google.android.gms.ads.rewarded.RewardItem create();
    }
}
