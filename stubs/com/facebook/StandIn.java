// Stand-in helper for the Facebook SDK stand-ins: callbacks arrive on the main looper, as the SDK
// delivers them, and every sign-in or server request fails, since there is no Facebook app or
// server here.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    public static final String UNAVAILABLE = "Facebook is not available on this device";

    private StandIn() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fail(final FacebookCallback callback) {
        if (callback == null) {
            return;
        }
        post(() -> callback.onError(new FacebookException(UNAVAILABLE)));
    }
}
