// Stand-in for the Google Mobile Ads rewarded interstitial ad; it grants the reward when the video
// has played to its end.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd extends StandInFullScreenAd {
    private RewardedInterstitialAd(String adUnitId, double cpm) {
        super(adUnitId, cpm, 30_000L);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        loadInternal(adUnitId, request, RewardedInterstitialAd::new, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showInternal(listener, () -> RewardItem.DEFAULT_REWARD);
    }
}
