// Stand-in for the AppLovin MAX reward handed to onUserRewarded.
package com.applovin.mediation;

public interface MaxReward {
    String DEFAULT_LABEL = "";
    int DEFAULT_AMOUNT = 0;

    String getLabel();

    int getAmount();
}
