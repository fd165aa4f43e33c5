// Stand-in for the AppLovin MAX app open ad object.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;

public class MaxAppOpenAd extends StandInFullscreenAd {
    public MaxAppOpenAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.APP_OPEN, 10_000L);
    }
}
