// Stand-in for the DT Exchange SDK full-screen unit controller (interstitial and rewarded). A show
// of a ready spot reports the impression, then the reward (when a rewarded listener is set) and
// the dismissal once the display time has passed; a spot that is not ready enters the error
// state. Events arrive on the main looper.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InneractiveFullscreenAdEventsListenerWithImpressionData eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController contentController) {
    }

    public InneractiveFullscreenAdEventsListenerWithImpressionData getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        this.eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        this.rewardedListener = listener;
    }

    public void show(Activity activity) {
        final InneractiveAdSpot spot = getAdSpot();
        final InneractiveFullscreenAdEventsListenerWithImpressionData listener = eventsListener;
        if (listener == null || spot == null) {
            return;
        }
        if (!spot.isReady()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdEnteredErrorState(spot, new AdDisplayError("Ad not ready"));
                }
            });
            return;
        }
        if (spot instanceof StandInAdSpot) {
            ((StandInAdSpot) spot).consume();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(spot, new ImpressionData(null));
                listener.onAdImpression(spot);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rewardedListener != null) {
                    rewardedListener.onAdRewarded(spot);
                }
                listener.onAdDismissed(spot);
            }
        }, 30_000L);
    }
}
