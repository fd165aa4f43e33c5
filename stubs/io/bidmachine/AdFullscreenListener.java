// Stand-in for the BidMachine full-screen ad listener (interstitial and rewarded).
package io.bidmachine;

public interface AdFullscreenListener<AdT> extends AdListener<AdT> {
    void onAdClosed(AdT ad, boolean finished);
}
