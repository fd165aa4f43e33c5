// Stand-in for the Verve HyBid SDK interstitial. A load fills once HyBid is initialized, else fails;
// a show of a ready ad reports the impression, then the dismissal once the display time has
// passed. Events arrive on the main looper.
package net.pubnative.lite.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBid;

public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed(Throwable error);

        void onInterstitialImpression();

        void onInterstitialClick();

        void onInterstitialDismissed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean ready = false;

    public HyBidInterstitialAd(Activity activity, String zoneId, Listener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!HyBid.isInitialized()) {
                    listener.onInterstitialLoadFailed(new Exception("HyBid not initialized"));
                    return;
                }
                ready = true;
                listener.onInterstitialLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready || listener == null) {
            return;
        }
        ready = false;
        final Listener shownListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                shownListener.onInterstitialImpression();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownListener.onInterstitialDismissed();
            }
        }, 30_000L);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
