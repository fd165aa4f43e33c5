// Stand-in for the Unity Ads SDK: initialization, and full-screen loads and shows by placement id.
// A load fills once the SDK is initialized, else fails with INITIALIZE_FAILED; a show of a loaded
// placement reports start, then completion once the display time has passed; a placement that is
// not loaded fails with NOT_READY. Events arrive on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED,
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final long DISPLAY_TIME_MS = 30_000L;
    private static final Set<String> loadedPlacements = new HashSet<>();
    private static volatile boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gameId == null || gameId.trim().isEmpty()) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Invalid game id");
                    return;
                }
                initialized = true;
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
                    return;
                }
                loadedPlacements.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        final boolean ready = loadedPlacements.remove(placementId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
                    return;
                }
                if (!ready) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement is not loaded");
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
            }
        });
        if (ready) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                }
            }, DISPLAY_TIME_MS);
        }
    }
}
