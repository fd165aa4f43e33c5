/*
 * Manages banner ads per ad unit name by keeping one BannerAdWrapper for each name and forwarding
 * its lifecycle callbacks to MaxAdsManager. loadBannerAd creates the wrapper on first use and
 * stores it, so hideBannerAd and showAd only work for names that have been loaded at least once.
 * When a load finishes, onAdLoaded can show the banner at once if auto refresh is on and that unit
 * is in view. Exceptions in load, show and hide are logged and turned into a false result.
 */
package belvavo

import adapter.bidmachine.ExternalFlowManager
import ad.util.Logger2 as Logger
import ads.mediation.max.MaxAdsManager
import adunit.AdUnit
import decision.DecisionMaker
import addata.AdData

class BelvaVoBannerManager(private val maxAds: MaxAdsManager, private val decisionMaker: DecisionMaker) {

    /**
     * Keyed by AdUnit.name, not adUnitId; no entry is ever removed here, so a wrapper is reused
     * for every later load of the same name.
     */
    private val bannerControllers = mutableMapOf<String, BannerAdWrapper>()

    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            val maxBannerController = bannerControllers[adUnitName] ?: return false
            maxBannerController.hideBannerAd()
            return true
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exeption occurred", e)
            return false
        }
    }

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("BelvaVo:", "max: banner: sending load call: ${adUnit.name}")
        try {
            var maxBannerController = bannerControllers[adUnit.name]
            if (maxBannerController == null) {
                maxBannerController = BannerAdWrapper(this, maxAds, adUnit.name)
            }
            // Runs before the wrapper's load, so the external flow is told of the load even when
            // loadBannerAd later returns false.
            ExternalFlowManager.getInstance().processLoadAdEvent(adUnit.adUnitId, 2)
            bannerControllers[adUnit.name] = maxBannerController
            return maxBannerController.loadBannerAd(adUnit)
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exeption occurred", e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, error: String) {
        maxAds.onAdDisplayFailed(adUnitName, error)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdLoaded(adUnitName, adData, revenue)
        // A banner loaded for a unit not currently in view stays loaded until showAd is called for
        // it.
        if (decisionMaker.bannerAdModel.shouldAutoRefreshBanners()) {
            if (decisionMaker.bannerController.adUnitNameInView == adUnitName) {
                // A name the decision maker cannot resolve ends here quietly, after the load was
                // already forwarded.
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
                showAd(adUnit)
            }
        }
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        // Only the name is forwarded; adData is not used.
        maxAds.onAdOpened(adUnitName)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("BelvaVo:", "max: banner: showAd: ${adUnit.name}")
            val banner = bannerControllers[adUnit.name] ?: return false
            // A stored but unloaded banner returns false without asking the wrapper to show.
            if (banner.isBannerLoaded()) {
                // Banners served through the custom adapter also report the show to the external flow
                if (adUnit.loadedNetwork.lowercase().contains("psmaxcustomadapter")) {
                    ExternalFlowManager.getInstance().sendBannerShowCall()
                }
                val showAdSuccessful =
                    banner.showBannerAd(decisionMaker.bannerAdModel.shouldAutoRefreshBanners())
                Logger.d(
                    "BelvaVo:",
                    "banner: maxBannerController: showAdStatus: ${showAdSuccessful}, ${adUnit.name}"
                )
                return showAdSuccessful
            }
            return false
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exeption occurred", e)
            return false
        }
    }
}
