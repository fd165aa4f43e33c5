package banner

import ad.util.Logger2
import admob.AdmobAdsManager
import admob.AdmobFunctionality
import admob.SharedBannerContainer
import adunit.AdUnit
import android.view.ViewGroup
import app.admon2.ActivityHolder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/**
 * The AdMob banner of one ad unit name (multi mediation): its AdView, loaded with the unit's floor
 * and put into the shared banner container when shown. Its events go to the AdMob ads manager by
 * unit name. All view work runs on the UI thread of the held activity.
 */
class AdmobBannerModel(private val admobAds: AdmobAdsManager, private val adUnitName: String) {
    @Volatile
    private var adView: AdView? = null

    @Volatile
    private var bannerLoaded: Boolean = false

    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            Logger2.d(TAG, "admob: banner: onAdLoaded: $adUnitName")
            bannerLoaded = true
            admobAds.onAdLoaded(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(adView?.responseInfo))
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Logger2.d(TAG, "admob: banner: onAdFailedToLoad: $adUnitName error: ${loadAdError.message}")
            // A failed refresh keeps the banner that is already loaded.
            admobAds.onAdFailedToLoad(adUnitName, loadAdError.message)
        }

        override fun onAdImpression() {
            admobAds.onAdImpression(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(adView?.responseInfo))
        }

        override fun onAdClicked() {
            admobAds.onAdClicked(adUnitName)
        }

        override fun onAdOpened() {
            admobAds.onAdOpened(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(adView?.responseInfo))
        }
    }

    private val paidEventListener = OnPaidEventListener { adValue ->
        // Micros of the currency unit: 2500 becomes 0.0025.
        admobAds.onRevenuePaid(
            adUnitName, adValue.valueMicros.toDouble() / 1000000,
            AdmobFunctionality.getAdInfoFromAdObj(adView?.responseInfo)
        )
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
                        view = AdView(activity)
                        view.adUnitId = adUnit.adUnitId
                        view.setAdSize(AdSize.BANNER)
                        view.adListener = adListener
                        view.onPaidEventListener = paidEventListener
                        adView = view
                    }
                    view.loadAd(AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build())
                } catch (e: Exception) {
                    Logger2.e(TAG, "admob: banner: load failed", e)
                    admobAds.onAdFailedToLoad(adUnitName, e.message ?: "load_exception")
                }
            }
            true
        } catch (e: Exception) {
            Logger2.e(TAG, "admob: banner: load failed", e)
            false
        }
    }

    /** Puts the loaded banner into the shared container, in place of what is there. */
    fun showBannerAd(): Boolean {
        val view = adView
        if (view == null || !bannerLoaded) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        activity.runOnUiThread {
            try {
                if (!SharedBannerContainer.show(view)) return@runOnUiThread
                view.resume()
            } catch (e: Exception) {
                Logger2.e(TAG, "admob: banner: show failed", e)
            }
        }
        return true
    }

    /** Takes the banner off the screen; the container hides when nothing is left in it. */
    fun hideBannerAd() {
        val view = adView ?: return
        val activity = ActivityHolder.getInstance().getActivity() ?: return
        activity.runOnUiThread {
            view.pause()
            SharedBannerContainer.remove(view)
        }
    }

    private fun destroyView(view: AdView) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    private companion object {
        const val TAG = "BelvaVo:"
    }
}
