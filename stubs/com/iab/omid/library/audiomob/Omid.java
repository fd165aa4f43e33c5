// Stand-in for the IAB Open Measurement SDK (partner build "audiomob"): activation.
package com.iab.omid.library.audiomob;

import android.content.Context;

public final class Omid {
    private static boolean active = false;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
