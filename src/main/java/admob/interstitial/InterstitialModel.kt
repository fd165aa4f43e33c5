/*
 * Loads and shows one Google Mobile Ads interstitial for a single ad unit name and forwards its
 * events to the AdmobInterstitialController. loadInterstitialAd builds a request on the held
 * activity's UI thread and clears any previous ad. It then passes a load callback that stores the
 * new ad and attaches the full-screen and paid-event callbacks. adLoaded and adShown gate
 * showInterstitialAd, which posts the show to the UI thread. Dismissal, show failure and load
 * failure all end in destroyInterstitialAd, which drops the ad and cached callbacks and resets
 * both flags, so a new load is needed before another show.
 */
package admob.interstitial

import adunit.AdUnit2
import ad.util.CoroutineLauncher
import ad.util.Logger2
import admob.AdmobFunctionality
import app.admon2.ActivityHolder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialModel(
    private val interstitialController: AdmobInterstitialController,
    private val adUnitName: String
) {
    /**
     * Written from UI-thread blocks and SDK callbacks and read on the caller's thread in
     * showInterstitialAd, hence volatile; the flags below are not.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set only by a successful load and reset by destroyInterstitialAd.
     */
    private var adLoaded: Boolean = false
    /**
     * Marks an ad already handed to show, so the same ad is not shown twice.
     */
    private var adShown: Boolean = false
    /**
     * These three callbacks are built lazily and cached until destroyInterstitialAd clears them,
     * so each load after a destroy gets fresh instances.
     */
    private var loadCallback: InterstitialAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var paidEventListener: OnPaidEventListener? = null

    /**
     * Returns the cached load callback or builds and caches a new one. Because loadInterstitialAd
     * calls destroyInterstitialAd just before InterstitialAd.load, in practice a new callback is
     * built for each load.
     */
    private fun getLoadCallback(): InterstitialAdLoadCallback {
        return loadCallback ?: object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdLoaded")
                interstitialAd = ad
                adLoaded = true
                adShown = false
                // The full-screen and paid-event listeners are attached to the new ad here, before
                // any show. Without them, dismissal, impression, click and revenue events from
                // this ad would not reach the controller.
                interstitialAd?.fullScreenContentCallback = getFullScreenContentCallback()

                var adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                interstitialAd?.onPaidEventListener = getPaidEventListener()

                interstitialController.onAdLoaded(adUnitName, adData)
                System.gc()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdFailedToLoad: $adUnitName error: ${error.message}")
                // Clears any leftover ad and resets both flags before the failure is reported.
                destroyInterstitialAd()
                interstitialController.onAdFailedToLoad(adUnitName, error.message)
            }
        }.also { loadCallback = it }
    }

    private fun getFullScreenContentCallback(): FullScreenContentCallback {
        return fullScreenCallback ?: object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Cleanup and the close report run in a coroutine. The close report also lets the
                // controller start pending preload loads.
                CoroutineLauncher.launchDefault {
                    Logger2.d("BelvaVo:", "admob: interstitial: onAdDismissedFullScreenContent")
                    destroyInterstitialAd()
                    interstitialController.onAdClosed(adUnitName)
                }
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdFailedToShowFullScreenContent: ${error.message}")
                destroyInterstitialAd()
                interstitialController.onAdDisplayFailed(adUnitName, error.message)
            }

            override fun onAdShowedFullScreenContent() {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdShowedFullScreenContent")
                // Also set in showInterstitialAd before posting; setting it here keeps it true
                // once the SDK confirms display.
                adShown = true
                var adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                interstitialController.onAdOpened(adUnitName, adData)
            }

            override fun onAdImpression() {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdImpression")
                var adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                interstitialController.onAdImpression(adUnitName, adData)
            }

            override fun onAdClicked() {
                Logger2.d("BelvaVo:", "admob: interstitial: onAdClicked")
                interstitialController.onAdClicked(adUnitName)
            }
        }.also { fullScreenCallback = it }
    }

    private fun getPaidEventListener(): OnPaidEventListener {
        return paidEventListener ?: OnPaidEventListener { adValue ->
            Logger2.d("BelvaVo:", "adRevenueReceived for interstitial")
            val adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
            Logger2.d("BelvaVo:", "adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
            // Reports revenue in whole currency units by dividing valueMicros by one million, e.g.
            // 2500 micros becomes 0.0025.
            interstitialController.onRevenuePaid(adUnitName,  adValue.valueMicros.toDouble()/ 1000000, adData)
        }.also { paidEventListener = it }
    }

    /**
     * Posts the release of the ad object to the activity's UI thread. Called from the UI thread,
     * as in loadInterstitialAd, runOnUiThread runs it immediately; called from elsewhere, the ad
     * may still be set when this returns. The cached callbacks and both flags are reset at once
     * either way. With no activity the !! throws, and the fallback clears the ad on the current
     * thread.
     */
    fun destroyInterstitialAd() {
        Logger2.d("BelvaVo:", "admob: interstitial: destroyInterstitialAd")
        try {
            ActivityHolder.getInstance().activity!!.runOnUiThread {
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd?.onPaidEventListener = null
                interstitialAd = null
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "admob: interstitial: Error during destroy, forcing cleanup", e)
            // Fallback: ensure cleanup even if runOnUiThread fails
            try {
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd?.onPaidEventListener = null

                interstitialAd = null
            } catch (cleanupEx: Exception) {
                Logger2.d("BelvaVo:", "admob: interstitial: Critical cleanup error: ${cleanupEx.message}")
            }
        }

        // Clear all references and reset flags
        loadCallback = null
        fullScreenCallback = null
        paidEventListener = null
        adLoaded = false
        adShown = false
        System.gc()
    }

    fun isInterstitialLoaded() = adLoaded

    /**
     * Returns true once the load is posted to the UI thread, or false when there is no activity or
     * the unit is null; the result of the load itself arrives through the load callback. The
     * request is built from the unit's cpmFloor and this model's adUnitName, while adUnit.adUnitId
     * is the id sent to the SDK.
     */
    fun loadInterstitialAd(adUnit: AdUnit2?): Boolean {
        try {
            val activity= ActivityHolder.getInstance().activity ?: run {
                return false
            }
            if(adUnit == null){
                Logger2.d("BelvaVo:", "admob: interstitial: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            activity.runOnUiThread {
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                // Runs on the UI thread, so the previous ad and cached callbacks are cleared
                // synchronously before loading. The old ad can no longer be shown, and
                // getLoadCallback builds a new callback.
                destroyInterstitialAd()

                InterstitialAd.load(
                    activity,
                    adUnit.adUnitId,
                    adRequest,
                    getLoadCallback()
                )
            }
            return true
        } catch (e: Exception) {
            // An exception while posting the load resets the flags and drops any stored ad.
            destroyInterstitialAd()
            Logger2.d("BelvaVo:", "admob: interstitial: error - ${e.message}")
            return false
        }
    }

    fun showInterstitialAd(): Boolean {
        Logger2.d("BelvaVo:", "admob: interstitial: gotShowCall to interstitial: $adUnitName")
        // Checked on the calling thread before posting. The ad may still be cleared before the
        // posted block runs, and then the null check skips show. A second show before a reload is
        // refused once the first show has been posted.
        if (interstitialAd == null || !adLoaded || adShown) return false
        try {
            val activity=ActivityHolder.getInstance().activity ?: run {
                return false
            }

            adShown = true
            activity.runOnUiThread {
                try {
                    System.gc()
                    Logger2.d("BelvaVo:", "admob: interstitial: showing interstitial ad")
                    // An exception from show is caught here on the UI thread and only clears the
                    // ad; the caller has already been given true.
                    interstitialAd?.show(activity)
                    adShown = true
                } catch (e: Exception) {
                    Logger2.d("BelvaVo:", "admob: interstitial: gotShowCall to interstitial: exception: $e")
                    destroyInterstitialAd()
                }
            }

            // True means the show was posted, not that the ad appeared. Display or failure is
            // reported later through the full-screen callback.
            return true
        } catch (e: Exception) {
            Logger2.d("BelvaVo:", "admob: interstitial: gotShowCall to interstitial: exception $e")
            destroyInterstitialAd()
            return false
        }
    }
}
