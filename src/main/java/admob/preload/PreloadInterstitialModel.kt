package admob.preload

import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.Utils as AdUtils
import admob.AdmobFunctionality
import admob.interstitial.AdmobInterstitialController
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import decision.DecisionMaker

/**
 * The interstitial model of a preload ad unit ("PRE" in its name). It works like InterstitialModel
 * (at most one loaded ad, every event reported to the controller by ad unit name), but it is asked
 * to load by reason only: it finds its ad unit (id and floor) through the decision maker, holds the
 * request back while a full-screen ad is on screen, and waits until enough memory is free before
 * loading. A request held back leaves initialLoadRequestSent false, so the controller sends the
 * "initial_request" again when the next ad closes.
 */
class PreloadInterstitialModel(
    private val interstitialController: AdmobInterstitialController,
    private val adUnitName: String
) {
    @Volatile
    private var interstitialAd: InterstitialAd? = null

    @Volatile
    private var adLoaded: Boolean = false

    /** Set once a load request has gone out for this unit. */
    @Volatile
    var initialLoadRequestSent: Boolean = false

    fun isInterstitialLoaded(): Boolean = adLoaded && interstitialAd != null

    private val loadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            Logger2.d(TAG, "admob: preload interstitial: onAdLoaded: $adUnitName")
            interstitialAd = ad
            adLoaded = true
            ad.fullScreenContentCallback = fullScreenCallback
            ad.onPaidEventListener = paidEventListener
            interstitialController.onAdLoaded(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(ad.responseInfo))
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Logger2.d(TAG, "admob: preload interstitial: onAdFailedToLoad: $adUnitName error: ${loadAdError.message}")
            clearAd()
            interstitialController.onAdFailedToLoad(adUnitName, loadAdError.message)
        }
    }

    private val fullScreenCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            interstitialController.onAdOpened(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo))
        }

        override fun onAdImpression() {
            interstitialController.onAdImpression(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo))
        }

        override fun onAdClicked() {
            interstitialController.onAdClicked(adUnitName)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Logger2.d(TAG, "admob: preload interstitial: onAdFailedToShowFullScreenContent: ${adError.message}")
            clearAd()
            interstitialController.onAdDisplayFailed(adUnitName, adError.message)
        }

        override fun onAdDismissedFullScreenContent() {
            // Like InterstitialModel, the close is reported from a coroutine; the controller may
            // then send the initial requests of other preload models.
            CoroutineLauncher.launchDefault {
                clearAd()
                interstitialController.onAdClosed(adUnitName)
            }
        }
    }

    private val paidEventListener = OnPaidEventListener { adValue ->
        val adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
        // Micros of the currency unit: 1,500,000 becomes 1.5.
        interstitialController.onRevenuePaid(adUnitName, adValue.valueMicros.toDouble() / 1000000, adData)
    }

    private fun clearAd() {
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd?.onPaidEventListener = null
        interstitialAd = null
        adLoaded = false
    }

    /**
     * Sends a load for the unit; false when nothing was sent (no activity, unknown unit, a
     * full-screen ad on screen). The outcome arrives through the load callback.
     */
    suspend fun loadInterstitialAd(reason: String): Boolean {
        try {
            Logger2.d(TAG, "admob: preload interstitial: load $adUnitName, reason: $reason")
            val adUnit = DecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitName) ?: run {
                Logger2.d(TAG, "admob: preload interstitial: unknown ad unit $adUnitName, returning")
                return false
            }
            if (AdmonSdk.getInstance().mediation.isAnyFullScreenAdPlaying()) {
                Logger2.d(TAG, "admob: preload interstitial: an ad is on screen, holding $adUnitName back")
                return false
            }
            // Suspends (5 s steps) while the device is short of memory.
            AdUtils.waitForMinMemoryAvailable(5)
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            initialLoadRequestSent = true
            activity.runOnUiThread {
                try {
                    val adRequest =
                        AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                    // A new load drops the ad held so far.
                    clearAd()
                    InterstitialAd.load(activity, adUnit.adUnitId, adRequest, loadCallback)
                } catch (e: Exception) {
                    Logger2.e(TAG, "admob: preload interstitial: load failed for $adUnitName", e)
                    interstitialController.onAdFailedToLoad(adUnitName, e.message ?: "load_exception")
                }
            }
            return true
        } catch (e: Exception) {
            Logger2.e(TAG, "admob: preload interstitial: error", e)
            return false
        }
    }

    /** True once the show is posted; a failure comes back through onAdDisplayFailed. */
    fun showAd(): Boolean {
        Logger2.d(TAG, "admob: preload interstitial: show $adUnitName")
        val ad = interstitialAd
        if (ad == null || !adLoaded) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        // The loaded flag drops at once, so the ad is not offered a second time.
        adLoaded = false
        activity.runOnUiThread {
            try {
                ad.show(activity)
            } catch (e: Exception) {
                Logger2.e(TAG, "admob: preload interstitial: show failed", e)
                clearAd()
                interstitialController.onAdDisplayFailed(adUnitName, e.message ?: "show_exception")
            }
        }
        return true
    }

    private companion object {
        const val TAG = "BelvaVo:"
    }
}
