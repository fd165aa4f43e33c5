// Stand-in for the BidMachine SDK entry point: initialization, privacy settings and logging flags.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {
    private static volatile boolean initialized = false;

    /** Initializes once; the callback arrives on the main looper (at once when already initialized). */
    public static void initialize(Context context, String sellerId, final InitializationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (callback != null) {
                    callback.onInitialized();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setConsentConfig(boolean hasConsent, String gdprConsentString) {
    }

    public static void setUSPrivacyString(String value) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setTestMode(boolean enabled) {
    }
}
