// Stand-in for the BidMachine interstitial ad.
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.FullScreenAd;

public class InterstitialAd extends FullScreenAd<InterstitialAd, InterstitialRequest, InterstitialListener> {
    public InterstitialAd(Context context) {
        super(context, 5_000L);
    }
}
