/*
 * Keeps one RewardedModel per ad unit name and relays that model's ad events to AdmobAdsManager.
 * Load and show calls are routed by adUnit.name, and each on* callback passes the unit name on
 * unchanged. A show finds a model only after a load was requested for that name.
 */
package ads.admob.rewarded

import adunit.AdUnit
import addata.AdData
import admob.AdmobAdsManager
import ad.util.Logger2 as Logger

/**
 * Used as the tag of every log call in both classes of this package.
 */
internal const val LOG_TAG = "BelvaVo:"

class RewardedController(private val admobAds: AdmobAdsManager) {
    /**
     * A model created for a name stays here and is reused, so the load and show calls for one unit
     * reach the same instance.
     */
    private val rewardedModels: MutableMap<String, RewardedModel?> = LinkedHashMap()

    /**
     * True means the load was posted to the UI thread, not that an ad arrived; the outcome comes
     * later through onAdLoaded or onAdFailedToLoad.
     */
    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        Logger.d(LOG_TAG, "admob: rewarded: sending load call: " + adUnit.name)
        try {
            var rewardedModel: RewardedModel? = rewardedModels[adUnit.name]
            if (rewardedModel == null) {
                rewardedModel = RewardedModel(this, adUnit.name)
            }
            rewardedModels[adUnit.name] = rewardedModel

            return rewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "Exception occurred", e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d(LOG_TAG, "admobRewardedController: rewarded: onAdLoaded")
        admobAds.onAdLoaded(adUnitName,adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    /**
     * The Int amount is widened for the manager, e.g. 10 becomes 10.0.
     */
    fun onUserEarnedReward(adUnitName: String, amount: Int, rewardType: String) {
        admobAds.onUserEarnedReward(adUnitName, amount.toDouble(), rewardType)
    }

    /**
     * Returns false when no load was ever requested for this name or the last load has not
     * succeeded.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        val tag = "admob: rewardedController: "+ "showAd: " + adUnit.name
        Logger.d(LOG_TAG, tag)
        try {
            val rewardedModel = rewardedModels[adUnit.name]
            if (rewardedModel == null) return false
            if (rewardedModel.isRewardedAdLoaded) {
                Logger.d(LOG_TAG, "admob: rewardedController: sending show call to rewardedModel")
                val shown: Boolean = rewardedModel.showRewardedAd()
                Logger.d(LOG_TAG, "admob: rewardedController: showAd: " + shown + ", " + adUnit.name)
                return shown
            }
        } catch (e: java.lang.Exception) {
            Logger.e(LOG_TAG, "Exception occurred", e)
        }
        return false
    }
}
