// Stand-in for the DT Exchange SDK banner unit controller: binding the loaded spot to a container
// puts the banner in it; the impression follows once the container is attached to a window.
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListenerWithImpressionData eventsListener;
    private boolean impressionSent = false;

    public InneractiveAdViewEventsListenerWithImpressionData getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveAdViewEventsListenerWithImpressionData listener) {
        this.eventsListener = listener;
    }

    public void bindView(ViewGroup container) {
        if (container == null) {
            return;
        }
        final View banner = new View(container.getContext());
        banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                sendImpression();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        container.addView(banner);
        if (banner.isAttachedToWindow()) {
            sendImpression();
        }
    }

    private void sendImpression() {
        InneractiveAdSpot spot = getAdSpot();
        if (impressionSent || eventsListener == null || spot == null || !spot.isReady()) {
            return;
        }
        impressionSent = true;
        eventsListener.onAdImpression(spot, new ImpressionData(null));
        eventsListener.onAdImpression(spot);
    }
}
