// Stand-in for the Chartboost SDK rewarded ad (see Ad); its callback is told the reward.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.RewardedCallback;

public class Rewarded extends Ad {
    public Rewarded(String location, RewardedCallback callback) {
        super(location, callback);
    }
}
