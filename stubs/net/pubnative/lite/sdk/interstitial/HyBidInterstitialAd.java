// Stand-in for the Verve HyBid SDK interstitial. A load fills once HyBid is initialized, else fails;
// a show of a ready ad reports the impression, then the dismissal once the display time has
// passed. Events arrive on the main looper.
package net.pubnative.lite.sdk.interstitial;

import android.app.Activity;

import net.pubnative.lite.sdk.HyBidFullscreenAd;

public class HyBidInterstitialAd extends HyBidFullscreenAd<HyBidInterstitialAd.Listener> {
    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed(Throwable error);

        void onInterstitialImpression();

        void onInterstitialClick();

        void onInterstitialDismissed();
    }

    public HyBidInterstitialAd(Activity activity, String zoneId, Listener listener) {
        super(listener);
    }

    @Override
    protected void notifyLoaded(Listener listener) {
        listener.onInterstitialLoaded();
    }

    @Override
    protected void notifyLoadFailed(Listener listener, Throwable error) {
        listener.onInterstitialLoadFailed(error);
    }

    @Override
    protected void notifyOpened(Listener listener) {
        listener.onInterstitialImpression();
    }

    @Override
    protected void notifyFinished(Listener listener) {
        listener.onInterstitialDismissed();
    }
}
