// Stand-in for the Google Mobile Ads rewarded ad; it grants the reward when the video has played to its end.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {
    private RewardedAd(String adUnitId, double cpm) {
        super(adUnitId, cpm, 30_000L);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        loadInternal(adUnitId, request, RewardedAd::new, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showInternal(listener, () -> RewardItem.DEFAULT_REWARD);
    }
}
