// Stand-in for the BidMachine banner view: it loads at the request's floor and reports its
// impression once it is loaded and attached to a window.
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import io.bidmachine.BidMachine;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;
    private AuctionResult auctionResult;
    private boolean impressionSent = false;
    private boolean destroyed = false;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView setListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    public BannerView load(final BannerRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!BidMachine.isInitialized() || request == null) {
                    if (listener != null) {
                        listener.onAdLoadFailed(BannerView.this, new BMError(103, "No fill"));
                    }
                    return;
                }
                auctionResult = new AuctionResult(request.getPriceFloorParams() == null
                        ? 0.0 : request.getPriceFloorParams().getHighestFloor(), null);
                impressionSent = false;
                if (listener != null) {
                    listener.onAdLoaded(BannerView.this);
                }
                sendImpressionIfShown();
            }
        });
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendImpressionIfShown();
    }

    private void sendImpressionIfShown() {
        if (auctionResult != null && !impressionSent && !destroyed && isAttachedToWindow()) {
            impressionSent = true;
            if (listener != null) {
                listener.onAdImpression(this);
            }
        }
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public void destroy() {
        destroyed = true;
        auctionResult = null;
        listener = null;
    }
}
