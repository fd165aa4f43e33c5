// Stand-in for InMobi's full-screen ad (interstitial and rewarded placements). It fills at the
// "floor_price" extra (CPM) once the SDK is initialized, else fails with no fill; a show reports
// displayed, then rewards unlocked and dismissed once the display time has passed. Events arrive
// on the main looper.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private final Map<String, String> extras = new HashMap<>();
    private AdMetaInfo loaded;
    private boolean shown = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public long getPlacementId() {
        return placementId;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!InMobiSdk.isSDKInitialized()) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("No fill"));
                    return;
                }
                double bid = 0.0;
                try {
                    String floor = extras.get("floor_price");
                    if (floor != null) {
                        bid = Double.parseDouble(floor);
                    }
                } catch (NumberFormatException ignored) {
                }
                loaded = new AdMetaInfo(bid, null);
                shown = false;
                listener.onAdLoadSucceeded(InMobiInterstitial.this, loaded);
            }
        });
    }

    public boolean isReady() {
        return loaded != null && !shown;
    }

    public void show() {
        final AdMetaInfo info = loaded;
        if (info == null || shown) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdDisplayFailed(InMobiInterstitial.this);
                }
            });
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(InMobiInterstitial.this, info);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onRewardsUnlocked(InMobiInterstitial.this, new HashMap<Object, Object>());
                loaded = null;
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        }, 30_000L);
    }
}
