// Stand-in for the BidMachine interstitial listener.
package io.bidmachine.interstitial;

import io.bidmachine.AdFullscreenListener;

public interface InterstitialListener extends AdFullscreenListener<InterstitialAd> {
}
