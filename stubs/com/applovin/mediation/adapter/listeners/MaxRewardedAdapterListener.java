// Stand-in for the AppLovin MAX custom-adapter API: what a custom adapter reports about a rewarded ad.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxRewardedAdapterListener {
    void onRewardedAdLoaded(Bundle extraInfo);

    void onRewardedAdLoadFailed(MaxAdapterError error);

    void onRewardedAdDisplayed(Bundle extraInfo);

    void onRewardedAdDisplayFailed(MaxAdapterError error);

    void onRewardedAdClicked();

    void onRewardedAdHidden();

    void onUserRewarded(MaxReward reward);
}
