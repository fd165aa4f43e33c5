// Stand-in for the ironSource (LevelPlay) SDK demand-only banner listener (events by instance id).
package com.ironsource.mediationsdk.demandOnly;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyBannerListener {
    void onBannerAdLoaded(String instanceId);

    void onBannerAdLoadFailed(String instanceId, IronSourceError error);

    void onBannerAdClicked(String instanceId);

    void onBannerAdLeftApplication(String instanceId);

    void onBannerAdShown(String instanceId);
}
