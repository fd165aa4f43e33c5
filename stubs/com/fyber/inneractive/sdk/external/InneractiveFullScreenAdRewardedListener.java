// Stand-in for the DT Exchange SDK rewarded listener.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot spot);
}
