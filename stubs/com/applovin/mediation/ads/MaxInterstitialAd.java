// Stand-in for the AppLovin MAX interstitial ad object.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends StandInFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL, 10_000L);
    }

    public void showAd(String placement, Activity activity) {
        showInternal(placement);
    }
}
