// Stand-in for the Vungle SDK rewarded ad listener.
package com.vungle.ads;

public interface RewardedAdListener extends BaseFullscreenAdListener {
    void onAdRewarded(BaseAd baseAd);
}
