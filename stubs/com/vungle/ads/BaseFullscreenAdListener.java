// Stand-in for the Vungle SDK full-screen ad listener.
package com.vungle.ads;

public interface BaseFullscreenAdListener {
    void onAdLoaded(BaseAd baseAd);

    void onAdFailedToLoad(BaseAd baseAd, VungleError adError);

    void onAdImpression(BaseAd baseAd);

    void onAdClicked(BaseAd baseAd);

    void onAdEnd(BaseAd baseAd);

    void onAdFailedToPlay(BaseAd baseAd, VungleError adError);
}
