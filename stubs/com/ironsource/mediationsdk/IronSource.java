// Stand-in for the ironSource (LevelPlay) SDK's demand-only API: consent and metadata, and
// interstitial, rewarded and banner loads and shows by instance id. A load fills once
// IronSourceAds is initialized, else fails with 508 (not initialized); a show of a ready instance
// reports opened, then (rewarded) the reward and closed once the display time has passed; an
// instance that is not ready fails with 509. Events arrive on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.IronSourceAds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final long DISPLAY_TIME_MS = 30_000L;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewardedVideos = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new HashMap<>();

    public static void setConsent(boolean value) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    private static IronSourceError notInitialized() {
        return new IronSourceError(508, "Init failed or not called");
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, final String instanceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener listener = interstitialListener;
                if (listener == null) {
                    return;
                }
                if (!IronSourceAds.isInitialized()) {
                    listener.onInterstitialAdLoadFailed(instanceId, notInitialized());
                    return;
                }
                readyInterstitials.add(instanceId);
                listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (listener == null) {
            return;
        }
        final boolean ready = readyInterstitials.remove(instanceId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                listener.onInterstitialAdOpened(instanceId);
            }
        });
        if (ready) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialAdClosed(instanceId);
                }
            }, DISPLAY_TIME_MS);
        }
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, final String instanceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
                if (listener == null) {
                    return;
                }
                if (!IronSourceAds.isInitialized()) {
                    listener.onRewardedVideoAdLoadFailed(instanceId, notInitialized());
                    return;
                }
                readyRewardedVideos.add(instanceId);
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        final boolean ready = readyRewardedVideos.remove(instanceId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                listener.onRewardedVideoAdOpened(instanceId);
            }
        });
        if (ready) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAdRewarded(instanceId);
                    listener.onRewardedVideoAdClosed(instanceId);
                }
            }, DISPLAY_TIME_MS);
        }
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity);
    }

    public static void loadISDemandOnlyBanner(Activity activity, final ISDemandOnlyBannerLayout layout, final String instanceId) {
        if (layout == null) {
            return;
        }
        banners.put(instanceId, layout);
        layout.load(instanceId);
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) {
            layout.destroy();
        }
    }
}
