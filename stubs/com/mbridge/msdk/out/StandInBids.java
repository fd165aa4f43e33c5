// Stand-in helper for the Mintegral SDK: the bid tokens it hands out, and its main-looper handler.
// A token is good for one load; a load from another token fails.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class StandInBids {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, Double> tokens = new HashMap<>();
    private static int counter = 0;

    private StandInBids() {
    }

    public static synchronized String issue(double price) {
        String token = "mb-bid-" + (++counter);
        tokens.put(token, price);
        return token;
    }

    /** Whether the token was handed out and not used yet; it is used up by this call. */
    public static synchronized boolean redeem(Object token) {
        return token instanceof String && tokens.remove(token) != null;
    }
}
