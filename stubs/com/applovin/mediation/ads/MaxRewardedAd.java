// Stand-in for the AppLovin MAX rewarded ad object (one per ad unit id); it grants the reward when
// the video has played to its end.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends StandInFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED, 30_000L);
    }

    /** One object per ad unit id; a destroyed object is replaced by a new one. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return getInstance(adUnitId);
    }

    private static MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null || ad.destroyedFlag) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    private boolean destroyedFlag = false;

    public void setListener(MaxRewardedAdListener listener) {
        super.setListener(listener);
    }

    public void showAd(String placement, Activity activity) {
        showInternal(placement);
    }

    @Override
    void onDisplayFinished(StandInMaxAd ad) {
        MaxAdListener listener = getListener();
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, StandInMaxAd.reward());
        }
    }

    @Override
    public void destroy() {
        destroyedFlag = true;
        super.destroy();
    }
}
