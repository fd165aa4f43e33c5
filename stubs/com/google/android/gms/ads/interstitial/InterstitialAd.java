// Stand-in for the Google Mobile Ads interstitial ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    private InterstitialAd(String adUnitId, double cpm) {
        super(adUnitId, cpm, 5_000L);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        loadInternal(adUnitId, request, InterstitialAd::new, callback);
    }

    public void show(Activity activity) {
        showInternal(null, null);
    }
}
