/*
 * Keeps one MaxRewardedAdWrapper per ad unit name and routes load and show requests to it. Each
 * wrapper receives this manager when it builds its ad listener through MaxSdkManager. Every on*
 * callback is passed on to MaxAdsManager. Close, display failure and load failure first destroy
 * that unit's current ad. Wrappers are created on the first load of a name and stay in the map
 * afterwards, even after their ad is destroyed.
 */
package app.ads.max

import adunit.AdUnit
import addata.AdData
import adapter.bidmachine.ExternalFlowManager
import ads.mediation.max.MaxAdsManager
import ad.util.Logger2 as Logger

/**
 * Manages rewarded ads for MAX ad format
 */
class RewardedAdManager(
    private val maxAds: MaxAdsManager
) {
    /**
     * Keyed by AdUnit.name, not adUnitId. Entries are never removed, so a stored wrapper outlives
     * each ad it loads.
     */
    private val rewardedControllersByAdUnit = mutableMapOf<String, MaxRewardedAdWrapper?>()

    /**
     * Destroys only the wrapper's current ad and leaves the wrapper in the map for reuse. An
     * unknown name does nothing.
     */
    private fun destroyRewardedAd(adUnitName: String) {
        try {
            val controller = rewardedControllersByAdUnit[adUnitName]
            controller?.destroyRewardedAd()
            Logger.d("BelvaVo:", "max: rewardedController: destroyed rewarded ad: $adUnitName")
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "interstitial: max", ex)
        }
    }

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("BelvaVo:", "max: rewarded: sending load call: ${adUnit.name}")
            // Reuses the wrapper for this name, so a repeated load replaces its ad instead of
            // creating a second wrapper.
            var controller = rewardedControllersByAdUnit[adUnit.name]
            if(controller==null)
            {
                controller = MaxRewardedAdWrapper(this, maxAds, adUnit.name)
            }
            rewardedControllersByAdUnit[adUnit.name]=controller
            
            // Notify external flow manager about ad load
            ExternalFlowManager.getInstance().processLoadAdEvent(adUnit.adUnitId, 3)
            
            // True means the wrapper posted the load, not that an ad is ready to show.
            return controller.loadRewardedAd(adUnit)
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", ex)
            return false
        }
    }

    public fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    public fun onAdClosed(adUnitName: String) {
        // The spent ad is destroyed, so the unit must be loaded again before showAd can return
        // true.
        destroyRewardedAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }

    public fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyRewardedAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }

    public fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        destroyRewardedAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    public fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    public fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("BelvaVo:", "maxRewardedController: rewarded: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    public fun onUserEarnedReward(adUnitName: String) {
        maxAds.onUserEarnedReward(adUnitName)
    }

    /**
     * Returns false when the name was never loaded, when its ad is not ready, or when showing
     * throws. Otherwise it returns the wrapper's result, which is true once the show is posted.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("BelvaVo:", "max: rewarded: showAd: ${adUnit.name}")
            val controller = rewardedControllersByAdUnit[adUnit.name] ?: return false
            if (controller.isRewardedAdLoaded) {
                Logger.d("BelvaVo:", "admob: rewardedController: sending show call to rewardedModel")
                val shown = controller.showRewardedAd()
                Logger.d("BelvaVo:", "admob: rewardedController: showAd: $shown, ${adUnit.name}")
                return shown
            }
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", ex)
        }
        return false
    }
}
