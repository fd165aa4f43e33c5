// Stand-in helper for the Mintegral SDK: the bid tokens it hands out, its main-looper handler, and
// the full-screen bid handlers' common part. A token is good for one load; a load from another
// token fails.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class StandInBids {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> tokens = new HashSet<>();
    private static int counter = 0;

    private StandInBids() {
    }

    public static synchronized String issue() {
        String token = "mb-bid-" + (++counter);
        tokens.add(token);
        return token;
    }

    /** Whether the token was handed out and not used yet; it is used up by this call. */
    public static synchronized boolean redeem(Object token) {
        return token instanceof String && tokens.remove(token);
    }

    /**
     * A full-screen ad loaded from a bid token: the load fills once the SDK is initialized, else
     * fails; a show of the loaded ad reports the show, then the close once the display time has
     * passed; a show of nothing fails. L is the handler's listener; the subclass tells it each
     * event.
     */
    public abstract static class FullScreenHandler<L> {
        private static final long DISPLAY_MILLIS = 5_000L;
        protected final MBridgeIds ids;
        protected L listener;
        private boolean ready = false;

        protected FullScreenHandler(String placementId, String unitId) {
            this.ids = new MBridgeIds(placementId, unitId);
        }

        protected abstract void loaded(L listener);

        protected abstract void loadFailed(L listener, String message);

        protected abstract void shown(L listener);

        protected abstract void showFailed(L listener, String message);

        protected abstract void closed(L listener);

        public void loadFromBid(String token) {
            final boolean good = MBridgeSDK.isInitialized() && redeem(token);
            HANDLER.post(() -> {
                ready = good;
                if (listener == null) {
                    return;
                }
                if (good) {
                    loaded(listener);
                } else {
                    loadFailed(listener, "no fill");
                }
            });
        }

        public void showFromBid() {
            final L current = listener;
            if (current == null) {
                return;
            }
            if (!ready) {
                HANDLER.post(() -> showFailed(current, "ad not ready"));
                return;
            }
            ready = false;
            HANDLER.post(() -> shown(current));
            HANDLER.postDelayed(() -> closed(current), DISPLAY_MILLIS);
        }

        public void clearVideoCache() {
            ready = false;
        }
    }
}
