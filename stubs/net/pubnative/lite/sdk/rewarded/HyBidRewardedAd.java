// Stand-in for the Verve HyBid SDK rewarded ad. A load fills once HyBid is initialized, else fails;
// a show of a ready ad reports it opened, then the reward and the close once the display time has
// passed. Events arrive on the main looper.
package net.pubnative.lite.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBid;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean ready = false;

    public HyBidRewardedAd(Activity activity, String zoneId, Listener listener) {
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
                    listener.onRewardedLoadFailed(new Exception("HyBid not initialized"));
                    return;
                }
                ready = true;
                listener.onRewardedLoaded();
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
                shownListener.onRewardedOpened();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shownListener.onReward();
                shownListener.onRewardedClosed();
            }
        }, 30_000L);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
