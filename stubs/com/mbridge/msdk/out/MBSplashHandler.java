// Stand-in for the Mintegral SDK splash (app open) handler: a pre-load from a bid token it handed
// out fills once the SDK is initialized, else fails; a show of that token puts the ad into the
// container, reports the show, then the dismissal once the display time has passed. Callbacks
// arrive on the main looper.
package com.mbridge.msdk.out;

import android.view.View;
import android.view.ViewGroup;

public class MBSplashHandler {
    private static final long DISPLAY_MILLIS = 5_000L;
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private String readyToken;

    public MBSplashHandler(String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        this.loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        this.showListener = listener;
    }

    public void preLoadByToken(final String token) {
        final boolean good = MBridgeSDK.isInitialized() && StandInBids.redeem(token);
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (good) {
                    readyToken = token;
                }
                if (loadListener == null) {
                    return;
                }
                if (good) {
                    loadListener.onLoadSuccessed(ids, 1);
                } else {
                    loadListener.onLoadFailed(ids, "no fill", 1);
                }
            }
        });
    }

    public void show(final ViewGroup container, String token) {
        final MBSplashShowListener current = showListener;
        final boolean good = token != null && token.equals(readyToken);
        readyToken = null;
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (current == null) {
                    return;
                }
                if (!good) {
                    current.onShowFailed(ids, "ad not ready");
                    return;
                }
                container.addView(new View(container.getContext()));
                current.onShowSuccessed(ids);
            }
        });
        if (good) {
            StandInBids.HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current != null) {
                        current.onDismiss(ids, 1);
                    }
                }
            }, DISPLAY_MILLIS);
        }
    }
}
