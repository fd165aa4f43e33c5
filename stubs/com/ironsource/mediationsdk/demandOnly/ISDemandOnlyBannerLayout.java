// Stand-in for the ironSource (LevelPlay) SDK demand-only banner layout: the view a banner loads
// into. The shown event follows once a loaded layout is attached to a window.
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    // The listener, placement and state methods below are the stand-in's own, used by IronSource.
    private ISDemandOnlyBannerListener listener;
    private String placementName = "";
    private boolean loaded = false;
    private boolean shownSent = false;
    private boolean destroyed = false;

    public ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() {
        return listener;
    }

    /** The instance id of the last load. */
    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void markLoaded() {
        loaded = true;
        shownSent = false;
        sendShownIfAttached();
    }

    public void markDestroyed() {
        destroyed = true;
        loaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendShownIfAttached();
    }

    private void sendShownIfAttached() {
        if (!loaded || shownSent || destroyed || listener == null || !isAttachedToWindow()) {
            return;
        }
        shownSent = true;
        listener.onBannerAdShown(placementName);
    }
}
