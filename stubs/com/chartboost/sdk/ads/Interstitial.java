// Stand-in for the Chartboost SDK interstitial ad (see Ad).
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends Ad {
    public Interstitial(String location, InterstitialCallback callback) {
        super(location, callback);
    }
}
