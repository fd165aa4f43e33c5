// Stand-in for the Verve HyBid SDK entry point: initialization with the app token and the user
// data (consent strings).
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class HyBid {
    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    private static volatile boolean initialized = false;
    private static final UserDataManager userDataManager = new UserDataManager();

    /**
     * As the SDK does, it counts as initialized once this returns; completion arrives on the main
     * looper. A blank app token fails.
     */
    public static void initialize(final String appToken, Application application, final InitialisationListener listener) {
        final boolean success = appToken != null && !appToken.trim().isEmpty();
        initialized = success;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitialisationFinished(success);
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static UserDataManager getUserDataManager() {
        return userDataManager;
    }
}
