// Stand-in for the Vungle SDK rewarded ad (see BaseFullscreenAd); its listener is told the reward.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseFullscreenAd {
    public RewardedAd(Context context, String placementId) {
        super(context, placementId);
    }
}
