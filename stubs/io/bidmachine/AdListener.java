// Stand-in for the BidMachine ad listener events common to every format.
package io.bidmachine;

import io.bidmachine.utils.BMError;

public interface AdListener<AdT> {
    void onAdLoaded(AdT ad);

    void onAdLoadFailed(AdT ad, BMError error);

    void onAdImpression(AdT ad);

    void onAdClicked(AdT ad);

    void onAdExpired(AdT ad);

    void onAdShowFailed(AdT ad, BMError error);
}
