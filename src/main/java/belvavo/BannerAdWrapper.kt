package belvavo

import ad.util.Logger2 as Logger
import addata.AdData
import admob.SharedBannerContainer
import ads.mediation.max.MaxAdsManager
import ads.mediation.max.MaxSdkManager
import adunit.AdUnit
import android.view.ViewGroup
import app.admon2.ActivityHolder
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView

/**
 * The MAX banner of one ad unit name: its MaxAdView, loaded with the unit's floor, and put into the
 * shared banner container (the one the AdMob banners use) when shown. The view's events go to the
 * banner manager by unit name; its revenue goes to maxAds through MaxSdkManager's revenue listener.
 * All view work runs on the UI thread of the held activity.
 */
class BannerAdWrapper(
    private val bannerManager: BelvaVoBannerManager,
    private val maxAds: MaxAdsManager,
    private val adUnitName: String
) {
    @Volatile
    private var adView: MaxAdView? = null

    @Volatile
    private var bannerLoaded: Boolean = false

    @Volatile
    private var lastAdData: AdData = AdData()

    @Volatile
    private var lastRevenue: Double = 0.0

    /** The impression of the current load has been counted (a load is counted once, however often shown). */
    @Volatile
    private var impressionCounted: Boolean = false

    private val listener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            Logger.d("BelvaVo:", "max: banner: onAdLoaded: $adUnitName")
            bannerLoaded = true
            impressionCounted = false
            lastAdData = MaxSdkManager.getAdInfoFromAdObj(ad)
            lastRevenue = ad.revenue
            bannerManager.onAdLoaded(adUnitName, lastAdData, ad.revenue)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Logger.d("BelvaVo:", "max: banner: onAdLoadFailed: $adUnitName error: ${error.message}")
            // A failed refresh keeps the banner that is already loaded.
            bannerManager.onAdFailedToLoad(adUnitName, error.message)
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdClicked(ad: MaxAd) {
            bannerManager.onAdClicked(adUnitName)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            bannerManager.onAdDisplayFailed(adUnitName, error.message)
        }

        override fun onAdExpanded(ad: MaxAd) {
            bannerManager.onAdOpened(adUnitName, MaxSdkManager.getAdInfoFromAdObj(ad))
        }

        override fun onAdCollapsed(ad: MaxAd) {
            bannerManager.onAdClosed(adUnitName)
        }
    }

    fun isBannerLoaded(): Boolean = bannerLoaded && adView != null

    /** True once the load is posted; the view is made on first use (anew when the unit's id changed). */
    fun loadBannerAd(adUnit: AdUnit): Boolean {
        return try {
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            activity.runOnUiThread {
                try {
                    var view = adView
                    if (view == null || view.adUnitId != adUnit.adUnitId) {
                        view?.let { destroyView(it) }
                        bannerLoaded = false
                        view = MaxAdView(adUnit.adUnitId, activity)
                        view.setListener(listener)
                        view.setRevenueListener(MaxSdkManager.getRevenueListener(maxAds))
                        view.setPlacement(adUnitName)
                        adView = view
                    }
                    // The floor goes out as an extra parameter unless it is exactly "0.0".
                    view.setExtraParameter("jC7Fp", if (adUnit.cpmFloor != "0.0") adUnit.cpmFloor else null)
                    view.loadAd()
                } catch (e: Exception) {
                    Logger.e("BelvaVo:", "Exception occurred", e)
                    bannerManager.onAdFailedToLoad(adUnitName, e.message ?: "load_exception")
                }
            }
            true
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    /**
     * Puts the loaded banner into the shared container (in place of what is there) and counts the
     * impression of its load; autoRefresh keeps the view refreshing while it is on screen.
     */
    fun showBannerAd(autoRefresh: Boolean): Boolean {
        val view = adView
        if (view == null || !bannerLoaded) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        activity.runOnUiThread {
            try {
                if (!SharedBannerContainer.show(view)) return@runOnUiThread
                if (autoRefresh) view.startAutoRefresh() else view.stopAutoRefresh()
            } catch (e: Exception) {
                Logger.e("BelvaVo:", "Exception occurred", e)
            }
        }
        if (!impressionCounted) {
            impressionCounted = true
            bannerManager.onAdImpression(adUnitName, lastAdData, lastRevenue)
        }
        return true
    }

    /** Takes the banner off the screen; the container hides when nothing is left in it. */
    fun hideBannerAd() {
        val view = adView ?: return
        val activity = ActivityHolder.getInstance().getActivity() ?: return
        activity.runOnUiThread {
            view.stopAutoRefresh()
            SharedBannerContainer.remove(view)
        }
    }

    private fun destroyView(view: MaxAdView) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.setListener(null)
        view.setRevenueListener(null)
        view.destroy()
    }
}
