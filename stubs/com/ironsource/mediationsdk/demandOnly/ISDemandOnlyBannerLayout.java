// Stand-in for the ironSource (LevelPlay) SDK demand-only banner layout: the view a banner loads
// into (see StandInBannerView). IronSource loads it by instance id; without IronSourceAds
// initialized the load fails with 508 (not initialized).
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.IronSourceAds;

import standin.StandInBannerView;

public class ISDemandOnlyBannerLayout extends StandInBannerView<ISDemandOnlyBannerListener> {
    private String placementName = "";

    public ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        bannerListener = listener;
    }

    /** The instance id of the last load. */
    public String getPlacementName() {
        return placementName;
    }

    /** The stand-in's own load, which IronSource.loadISDemandOnlyBanner calls. */
    public void load(String instanceId) {
        placementName = instanceId;
        startLoad();
    }

    @Override
    protected boolean canFill() {
        return IronSourceAds.isInitialized();
    }

    @Override
    protected void notifyLoadFailed(ISDemandOnlyBannerListener listener) {
        listener.onBannerAdLoadFailed(placementName, new IronSourceError(508, "Init failed or not called"));
    }

    @Override
    protected void notifyLoaded(ISDemandOnlyBannerListener listener) {
        listener.onBannerAdLoaded(placementName);
    }

    @Override
    protected void notifyImpression(ISDemandOnlyBannerListener listener) {
        listener.onBannerAdShown(placementName);
    }
}
