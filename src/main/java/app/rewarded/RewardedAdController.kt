/*
 * Routes rewarded audio ad requests, keyed by ad unit name, to one RewardedAdModel per name, and
 * passes that model's SDK callbacks back to the mediation adapter. loadRewardedAd must run first
 * for a name: it creates or reuses the model, and every other query or command returns false or
 * 0.0 when no model exists for that name. Each public entry point rejects a null unit and turns
 * any exception into a logged failure result, so callers get a value instead of a throw. The on*
 * methods are called by the model's listener and forward unchanged to the adapter.
 */
package app.rewarded

import adunit.AdUnit2
import ad.util.Logger2
import app.admon2.AdmonSdk
import adapter.MediationSource2Adapter

class RewardedAdController(
    private val ads: MediationSource2Adapter
) {

    /**
     * Holds one model per ad unit name. Entries are added by loadRewardedAd and never removed
     * here, so a later load of the same name reuses the model.
     */
    val models = mutableMapOf<String, RewardedAdModel>()

    /**
     * Returns true only when a model exists and its forceCloseAd did not throw. A model whose SDK
     * unit was never created throws, which lands in the catch and yields false.
     */
    fun forceCloseAd(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "OdeeoRewardedController: forceCloseAd: adUnit is null")
            return false
        }
        return try {
            val model = models[adUnit.name] ?: return false
            model.forceCloseAd()
            true
        } catch (e: Exception) {
            admonConfig().logException(e)
            false
        }
    }

    /**
     * Reports the eCPM cached from the last availability callback, or 0.0 when the unit is null,
     * the name is unknown, or an exception occurs.
     */
    fun getExpectedCPM(adUnit: AdUnit2?): Double {
        if (adUnit == null) {
            Logger2.d(TAG, "OdeeoRewardedController: getExpectedCPM: adUnit is null")
            return 0.0
        }
        return try {
            val model = models[adUnit.name] ?: return 0.0
            model.getExpectedCPM()
        } catch (e: Exception) {
            admonConfig().logException(e)
            0.0
        }
    }

    /**
     * The model throws when it holds no SDK unit yet, so this path also returns false through the
     * catch.
     */
    fun getIsAdAvailable(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "OdeeoRewardedController: getIsAdAvailable: adUnit is null")
            return false
        }
        return try {
            val model = models[adUnit.name] ?: return false
            model.isAudioAdAvailable()
        } catch (e: Exception) {
            admonConfig().logException(e)
            false
        }
    }

    /**
     * A true result only means the SDK unit was built. Whether an ad actually loaded is reported
     * later through onAdLoaded or onAdLoadFailed.
     */
    fun loadRewardedAd(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "OdeeoRewardedController: loadRewardedAd: adUnit is null")
            return false
        }
        Logger2.d(TAG, " OdeeoRewardedController: loadRewardedAd adUnitName = ${adUnit.name}")
        return try {
            // Reusing an existing model keeps its listener across reloads.
            var model = models[adUnit.name]
            model = model ?: RewardedAdModel(this, ads, adUnit.name)
            models[adUnit.name] = model
            model.loadAudioAd(adUnit)
        } catch (e: Exception) {
            admonConfig().logException(e)
            false
        }
    }

    /**
     * Each of these relays is invoked from the model's listener with the model's ad unit name,
     * which is passed straight to the adapter.
     */
    fun onAdClicked(adUnitName: String) {
        ads.onAdClicked(adUnitName)

    }

    fun onAdClosed(adUnitName: String) {
        ads.onAdClosed(adUnitName)
    }

    fun onAdLoadFailed(adUnitName: String) {
        ads.onAdLoadFailed(adUnitName)
    }

    fun onAdLoaded(adUnitName: String, cpm: Double) {
        ads.onAdLoaded(adUnitName, cpm)
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        ads.onAdPaused(adUnitName, pauseReason)
    }

    fun onAdRevenuePaid(adUnitName: String, cpm: Double) {
        ads.onAdRevenuePaid(adUnitName, cpm)
    }

    fun onAdStarted(adUnitName: String) {
        ads.onAdStarted(adUnitName)
    }

    fun onAdViewFailed(adUnitName: String) {
        ads.onAdViewFailed(adUnitName)
    }

    /**
     * Shows only when the model reports an ad available. The view request is tracked before the
     * show call, and uiVariant is handed to the model, which uses it as the logo position.
     */
    fun showAd(adUnit: AdUnit2?, uiVariant: Int): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "OdeeoRewardedController: showAd: adUnit is null")
            return false
        }
        return try {
            Logger2.d(
                TAG,
                " OdeeoRewardedController: showAd adUnitName = ${adUnit.name} uiVariant = $uiVariant"
            )
            val model = models[adUnit.name] ?: return false
            if (model.isAudioAdAvailable()) {
                admonController().featureController.unifiedTracking.viewRequest(adUnit)
                return model.showAudioAd(uiVariant)
            }
            false
        } catch (e: Exception) {
            admonConfig().logException(e)
            false
        }
    }

    /**
     * Both helpers read the SDK singleton on each call rather than caching it.
     */
    private fun admonConfig() = AdmonSdk.SdkSingleton.instance.admonConfig
    private fun admonController() = AdmonSdk.SdkSingleton.instance

    companion object {
        private const val TAG = "Audio: Caching"
    }
}
