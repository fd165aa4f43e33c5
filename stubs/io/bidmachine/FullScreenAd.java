// Stand-in for the common part of BidMachine's interstitial and rewarded ads: load, show and
// destroy, answering through the listener on the main looper.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.models.AuctionResult;

public abstract class FullScreenAd<SelfT extends FullScreenAd<SelfT, RequestT, ListenerT>,
        RequestT extends AdRequest, ListenerT extends AdFullscreenListener<SelfT>> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long displayMillis;
    private ListenerT listener;
    private AuctionResult auctionResult;
    private boolean shown = false;
    private boolean destroyed = false;

    protected FullScreenAd(Context context, long displayMillis) {
        this.displayMillis = displayMillis;
    }

    @SuppressWarnings("unchecked")
    private SelfT self() {
        return (SelfT) this;
    }

    public SelfT setListener(ListenerT listener) {
        this.listener = listener;
        return self();
    }

    /** Fills at the request's floor (see StandInAuction); the outcome arrives on the main looper. */
    public SelfT load(final RequestT request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AuctionResult result = StandInAuction.run(request);
                if (result == null) {
                    if (listener != null) {
                        listener.onAdLoadFailed(self(), StandInAuction.noFill());
                    }
                    return;
                }
                auctionResult = result;
                shown = false;
                if (listener != null) {
                    listener.onAdLoaded(self());
                }
            }
        });
        return self();
    }

    public boolean canShow() {
        return !destroyed && auctionResult != null && !shown;
    }

    public boolean isExpired() {
        return false;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    /**
     * Impression at once, then (rewarded ads) the reward and the close once the display time has
     * passed. Without a loaded ad, show fails.
     */
    public void show() {
        if (!canShow()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShowFailed(self(), StandInAuction.notReady());
                    }
                }
            });
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdImpression(self());
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                onDisplayFinished(listener);
                listener.onAdClosed(self(), true);
            }
        }, displayMillis);
    }

    /** Called right before the close; the rewarded ad grants its reward here. */
    protected void onDisplayFinished(ListenerT listener) {
    }

    public void destroy() {
        destroyed = true;
        auctionResult = null;
        listener = null;
    }
}
