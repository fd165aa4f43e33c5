// Stand-in for the AppLovin MAX listener MaxAdReviewListener.
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
