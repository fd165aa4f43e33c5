// Stand-in for the BidMachine rewarded ad; it grants the reward when the video has played to its end.
package io.bidmachine.rewarded;

import android.content.Context;

import io.bidmachine.FullScreenAd;

public class RewardedAd extends FullScreenAd<RewardedAd, RewardedRequest, RewardedListener> {
    public RewardedAd(Context context) {
        super(context, 30_000L);
    }

    @Override
    protected void onDisplayFinished(RewardedListener listener) {
        listener.onAdRewarded(this);
    }
}
