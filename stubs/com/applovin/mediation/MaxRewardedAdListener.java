// Stand-in for the AppLovin MAX listener MaxRewardedAdListener.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
