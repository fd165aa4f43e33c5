// Stand-in for the Vungle SDK's full-screen ad (the common part of InterstitialAd and RewardedAd).
// A load fills once the SDK is initialized, else fails (not initialized); play() of a loaded ad
// reports the impression, then, once the display time has passed, the reward (to a rewarded ad's
// listener) and the end; playing an ad that isn't loaded fails. Events arrive on the main looper.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseFullscreenAd implements BaseAd {
    private static final long DISPLAY_MILLIS = 15_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseFullscreenAdListener adListener;
    private boolean loaded = false;

    protected BaseFullscreenAd(Context context, String placementId) {
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    public void setAdListener(BaseFullscreenAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (!VungleAds.isInitialized()) {
                    adListener.onAdFailedToLoad(BaseFullscreenAd.this, new VungleError(6, "SDK not initialized"));
                    return;
                }
                loaded = true;
                adListener.onAdLoaded(BaseFullscreenAd.this);
            }
        });
    }

    public boolean canPlayAd() {
        return loaded;
    }

    public void play() {
        final BaseFullscreenAdListener listener = adListener;
        if (listener == null) {
            return;
        }
        if (!loaded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToPlay(BaseFullscreenAd.this, new VungleError(210, "Ad not ready"));
                }
            });
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(BaseFullscreenAd.this);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof RewardedAdListener) {
                    ((RewardedAdListener) listener).onAdRewarded(BaseFullscreenAd.this);
                }
                listener.onAdEnd(BaseFullscreenAd.this);
            }
        }, DISPLAY_MILLIS);
    }
}
