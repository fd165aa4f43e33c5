// Stand-in for the Verve HyBid SDK banner view (see StandInBannerView): without HyBid initialized
// a load fails.
package net.pubnative.lite.sdk.views;

import android.content.Context;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.models.AdSize;

import standin.StandInBannerView;

public class HyBidAdView extends StandInBannerView<HyBidAdView.Listener> {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    public HyBidAdView(Context context, AdSize adSize) {
        super(context);
    }

    public void load(String zoneId, Listener listener) {
        bannerListener = listener;
        startLoad();
    }

    @Override
    protected boolean canFill() {
        return HyBid.isInitialized();
    }

    @Override
    protected void notifyLoadFailed(Listener listener) {
        listener.onAdLoadFailed(new Exception("HyBid not initialized"));
    }

    @Override
    protected void notifyLoaded(Listener listener) {
        listener.onAdLoaded();
    }

    @Override
    protected void notifyImpression(Listener listener) {
        listener.onAdImpression();
    }
}
