package interstitial

import ad.util.Logger2 as Logger
import adapter.bidmachine.ExternalFlowManager
import addata.AdData
import ads.mediation.max.MaxAdsManager
import ads.mediation.max.MaxSdkManager
import adunit.AdUnit
import app.admon2.ActivityHolder
import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * The MAX interstitials of multi mediation: one MaxInterstitialAd per ad unit name, loaded with the
 * unit's floor and shown on the UI thread of the held activity. The SDK listener (MaxSdkManager's
 * interstitial listener) reports here by unit name, and every event goes on to maxAds; a closed,
 * failed or unshowable ad is dropped, so the unit's next load gets a fresh ad object.
 */
class InterstitialController(private val maxAds: MaxAdsManager) {
    private val interstitialAds = mutableMapOf<String, MaxInterstitialAd?>()

    private fun destroyInterstitialAd(adUnitName: String) {
        try {
            val ad = synchronized(interstitialAds) { interstitialAds.remove(adUnitName) } ?: return
            val destroy = {
                ad.setListener(null)
                ad.setRevenueListener(null)
                ad.destroy()
            }
            val activity = ActivityHolder.getInstance().getActivity()
            if (activity != null) activity.runOnUiThread(destroy) else destroy()
            Logger.d("BelvaVo:", "max: interstitialController: destroyed interstitial ad: $adUnitName")
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "interstitial: max", ex)
        }
    }

    /** True once the load is posted to the UI thread; onAdLoaded or onAdFailedToLoad follows. */
    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("BelvaVo:", "max: interstitial: sending load call: ${adUnit.name}")
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            ExternalFlowManager.getInstance().processLoadAdEvent(adUnit.adUnitId, 1)
            destroyInterstitialAd(adUnit.name)
            activity.runOnUiThread {
                try {
                    val ad = MaxInterstitialAd(adUnit.adUnitId, activity)
                    ad.setListener(MaxSdkManager.getInterstitialAdListener(this))
                    ad.setRevenueListener(MaxSdkManager.getRevenueListener(maxAds))
                    // The floor goes out as an extra parameter unless it is exactly "0.0".
                    if (adUnit.cpmFloor != "0.0") {
                        ad.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    synchronized(interstitialAds) { interstitialAds[adUnit.name] = ad }
                    ad.loadAd()
                } catch (e: Exception) {
                    Logger.e("BelvaVo:", "Exception occurred", e)
                    onAdFailedToLoad(adUnit.name, e.message ?: "load_exception")
                }
            }
            return true
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", ex)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("BelvaVo:", "maxInterstitialController: interstitial: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    /** Shows the unit's ad when it is ready; the adUnit name is the placement. */
    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("BelvaVo:", "max: interstitial: showAd: ${adUnit.name}")
            val ad = synchronized(interstitialAds) { interstitialAds[adUnit.name] } ?: return false
            if (!ad.isReady) return false
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            activity.runOnUiThread {
                try {
                    ad.showAd(adUnit.name, activity)
                } catch (e: Exception) {
                    Logger.e("BelvaVo:", "Exception occurred", e)
                    onAdDisplayFailed(adUnit.name, e.message ?: "show_exception")
                }
            }
            return true
        } catch (ex: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", ex)
        }
        return false
    }
}
