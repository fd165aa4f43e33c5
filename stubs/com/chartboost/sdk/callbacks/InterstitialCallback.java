// Stand-in for the Chartboost SDK interstitial callback.
package com.chartboost.sdk.callbacks;

public interface InterstitialCallback extends DismissibleAdCallback {
}
