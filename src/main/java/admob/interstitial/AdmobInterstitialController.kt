/*
 * Routes interstitial load and show requests to one model per ad unit name, and relays each
 * model's ad events back to the AdmobAdsManager. Units that the manager reports as preload units
 * get a PreloadInterstitialModel, whose load runs in a coroutine. Every other unit gets an
 * InterstitialModel, loaded directly. Models are created on first load and kept in two maps keyed
 * by unit name, so showAd returns false for a unit that was never loaded. Closing any ad also
 * starts the first load of each preload model that has not yet sent it.
 */
package admob.interstitial

import adunit.AdUnit2
import addata.AdData as AdData2
import ad.util.CoroutineLauncher
import ad.util.Logger2
import admob.AdmobAdsManager
import admob.preload.PreloadInterstitialModel

class AdmobInterstitialController(
    private val admobAds: AdmobAdsManager
) {
    /**
     * Holds one regular model per ad unit name, reused across loads; only loadInterstitialAd adds
     * entries.
     */
    private val interstitialModels = mutableMapOf<String, InterstitialModel>()

    /**
     * Holds one preload model per ad unit name, created on first load and kept for later shows and
     * close-triggered loads.
     */
    private val preloadModels = mutableMapOf<String, PreloadInterstitialModel>()

    /**
     * Returns true once the load has been handed off, not when an ad is ready; the outcome arrives
     * later through onAdLoaded or onAdFailedToLoad. False only reflects an exception thrown here;
     * the regular model's own Boolean result and anything inside the preload coroutine are not
     * passed back.
     */
    fun loadInterstitialAd(adUnit: AdUnit2, requestReason: String): Boolean {
        Logger2.d("BelvaVo:", "admob: interstitial: sending load call: ${adUnit.name}")
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                val model = preloadModels.getOrPut(
                    adUnit.name,
                    { PreloadInterstitialModel(this, adUnit.name) }
                )
                CoroutineLauncher.launchDefault { model.loadInterstitialAd(requestReason) }
                return true
            } else {
                val model = interstitialModels.getOrPut(
                    adUnit.name,
                    { InterstitialModel(interstitialController = this, adUnitName = adUnit.name) }
                )
                model.loadInterstitialAd(adUnit)
                return true
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    /**
     * After forwarding the close, starts an "initial_request" load in its own coroutine for every
     * preload model whose initialLoadRequestSent is false, whichever unit was closed. This lets
     * preload units that have not loaded yet begin after any ad is dismissed.
     */
    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
        preloadModels.keys.forEach { key ->
            val model = preloadModels[key]
            if (model != null && model.initialLoadRequestSent == false) {
                CoroutineLauncher.launchDefault {
                    model.loadInterstitialAd("initial_request")
                }
            }
        }
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData2) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData2) {
        Logger2.d("BelvaVo:", "admobInterController: interstitial: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData2) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData2) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    /**
     * Returns true only when a model has a loaded ad and its show call reports success. A preload
     * unit with no preload model yet returns false at once, without trying the regular model.
     */
    fun showAd(adUnit: AdUnit2): Boolean {
        Logger2.d("BelvaVo:", "admob: interstitialController: showAd: ${adUnit.name}")
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                val model = preloadModels[adUnit.name] ?: return false
                if (model.isInterstitialLoaded()) {
                    Logger2.d("BelvaVo:", "admob: interstitialController: sending show call to interstitialModel")
                    val showAd = model.showAd()
                    Logger2.d("BelvaVo:", "admob: interstitialController: showAd: $showAd, ${adUnit.name}")
                    return showAd
                }
            }
            // A preload unit that is not ready falls back to the regular model
            val model = interstitialModels[adUnit.name] ?: return false
            if (model.isInterstitialLoaded()) {
                Logger2.d("BelvaVo:", "admob: interstitialController: sending show call to interstitialModel")
                val showAd = model.showInterstitialAd()
                Logger2.d("BelvaVo:", "admob: interstitialController: showAd: $showAd, ${adUnit.name}")
                return showAd
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            return false
        }
        return false
    }
}
