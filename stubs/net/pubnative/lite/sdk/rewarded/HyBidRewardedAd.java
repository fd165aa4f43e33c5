// Stand-in for the Verve HyBid SDK rewarded ad. A load fills once HyBid is initialized, else fails;
// a show of a ready ad reports it opened, then the reward and the close once the display time has
// passed. Events arrive on the main looper.
package net.pubnative.lite.sdk.rewarded;

import android.app.Activity;

import net.pubnative.lite.sdk.HyBidFullscreenAd;

public class HyBidRewardedAd extends HyBidFullscreenAd<HyBidRewardedAd.Listener> {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();
    }

    public HyBidRewardedAd(Activity activity, String zoneId, Listener listener) {
        super(listener);
    }

    @Override
    protected void notifyLoaded(Listener listener) {
        listener.onRewardedLoaded();
    }

    @Override
    protected void notifyLoadFailed(Listener listener, Throwable error) {
        listener.onRewardedLoadFailed(error);
    }

    @Override
    protected void notifyOpened(Listener listener) {
        listener.onRewardedOpened();
    }

    @Override
    protected void notifyFinished(Listener listener) {
        listener.onReward();
        listener.onRewardedClosed();
    }
}
