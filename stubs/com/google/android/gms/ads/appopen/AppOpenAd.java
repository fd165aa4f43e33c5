// Stand-in for the Google Mobile Ads app open ad.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

public class AppOpenAd extends StandInFullScreenAd {
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private AppOpenAd(String adUnitId, double cpm) {
        super(adUnitId, cpm, 5_000L);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        loadInternal(adUnitId, request, AppOpenAd::new, callback);
    }

    public void show(Activity activity) {
        showInternal(null, null);
    }
}
