// Stand-in for the Verve HyBid SDK banner view. A load fills once HyBid is initialized, else fails;
// the impression follows once a loaded banner is attached to a window. Events arrive on the main
// looper.
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.models.AdSize;

public class HyBidAdView extends FrameLayout {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean loaded = false;
    private boolean impressionSent = false;
    private boolean destroyed = false;

    public HyBidAdView(Context context, AdSize adSize) {
        super(context);
    }

    public void load(final String zoneId, final Listener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!HyBid.isInitialized()) {
                    listener.onAdLoadFailed(new Exception("HyBid not initialized"));
                    return;
                }
                loaded = true;
                impressionSent = false;
                listener.onAdLoaded();
                sendImpressionIfShown();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendImpressionIfShown();
    }

    private void sendImpressionIfShown() {
        if (!loaded || impressionSent || destroyed || listener == null || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        listener.onAdImpression();
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
