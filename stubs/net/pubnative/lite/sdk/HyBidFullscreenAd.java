// Stand-in for the common part of the Verve HyBid SDK full-screen ads (interstitial, rewarded): a
// load fills once HyBid is initialized, else fails; a show of a ready ad reports it opened, then
// its end once the display time has passed. Events arrive on the main looper.
package net.pubnative.lite.sdk;

import android.os.Handler;
import android.os.Looper;

public abstract class HyBidFullscreenAd<L> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private L listener;
    private boolean ready = false;

    protected HyBidFullscreenAd(L listener) {
        this.listener = listener;
    }

    protected abstract void notifyLoaded(L listener);

    protected abstract void notifyLoadFailed(L listener, Throwable error);

    protected abstract void notifyOpened(L listener);

    /** The display time has passed (the rewarded ad grants its reward here, before the close). */
    protected abstract void notifyFinished(L listener);

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!HyBid.isInitialized()) {
                    notifyLoadFailed(listener, new Exception("HyBid not initialized"));
                    return;
                }
                ready = true;
                notifyLoaded(listener);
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
        final L shownListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyOpened(shownListener);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyFinished(shownListener);
            }
        }, 30_000L);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
