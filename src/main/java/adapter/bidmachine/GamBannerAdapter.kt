package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import ad.util.Utils as AdUtils
import android.os.Bundle
import android.view.View
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.model.PlacementInfo
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google Ad Manager banners for the external waterfall, through the Google Mobile Ads SDK (the
 * placement id is the Ad Manager ad unit path). Only banners are bought from GAM here: interstitial
 * and rewarded loads are refused.
 */
class GamBannerAdapter(private val adUnitId: Int) : AdNetworkAdapter {

    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0
    private var bannerView: View? = null
    private var adView: AdView? = null

    /**
     * The placement of this adapter's load, which the banner callbacks report.
     */
    private var requestedPlacementId = ""

    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    companion object {
        private val initStarted = AtomicBoolean(false)
        private val initialized = AtomicBoolean(false)

        /**
         * Starts the Google Mobile Ads SDK once; GAM needs no app id from the config.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                if (!initStarted.compareAndSet(false, true)) {
                    return
                }
                MobileAds.initialize(activity.applicationContext) {
                    initialized.set(true)
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: GAM: init success")
                    AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "gam", "success", "", "")
                }
            } catch (e: Exception) {
                initStarted.set(false)
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * The consent state of this moment goes with every request: no consent asks for
         * non-personalized ads, and do-not-sell for restricted data processing.
         */
        private fun buildRequest(): AdRequest {
            val extras = Bundle()
            if (!CustomAdapterManager.getInstance().getUserConsentStatus()) {
                extras.putString("npa", "1")
            }
            if (CustomAdapterManager.getInstance().getDoNotSellStatus()) {
                extras.putInt("rdp", 1)
            }
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        }
    }

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!initialized.get()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: GAM: loading banner ad for placement: ${placementInfo.placementId}"
        )

        requestedPlacementId = placementInfo.placementId
        val view = AdView(activity)
        view.setAdUnitId(placementInfo.placementId)
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        view.setAdSize(if (DeviceInfo.isTablet) AdSize.LEADERBOARD else AdSize.BANNER)
        view.setAdListener(BannerListener2())
        adView = view
        setLoadRequestTime()
        view.loadAd(buildRequest())
        // true means only that the request went out; the result arrives through the listener.
        return true
    }

    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean = false

    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean = false

    override fun showInterstitialAd(placementId: String) {
        ExternalInterstitialAdapter.getInstance()?.onInterstitialAdDisplayFailed(-5603)
    }

    override fun showRewardedAd(placementId: String) {
        ExternalRewardedAdapter.getInstance()?.onRewardedAdDisplayFailed(-5603)
    }

    override fun destroyBanner() {
        try {
            adView?.destroy()
            adView = null
            bannerView = null
            // Later banner callbacks are dropped and loadAdViewAd returns false.
            bannerListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    override fun destroyInterstitial() {}

    override fun destroyRewarded() {}

    override fun setLoadRequestTime() {
        loadRequestTime = AdUtils.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = AdUtils.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    override fun incrementNotShownCount() {
        notShownCount++
    }

    override fun getNotShowCount(): Int = notShownCount

    override fun getExtraInfo(): Map<String, String> = emptyMap()

    override fun getBannerView(): Any? = bannerView

    // Maps the Google Mobile Ads error code: "NO_FILL (3: No fill.)".
    private fun describeError(error: LoadAdError): String {
        val reason = when (error.code) {
            AdRequest.ERROR_CODE_NO_FILL -> "NO_FILL"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "NO_CONNECTION"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$reason (${error.code}: ${error.message})"
    }

    private inner class BannerListener2 : AdListener() {
        override fun onAdLoaded() {
            try {
                val listener = bannerListener ?: return
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: GAM: banner onAdLoaded")
                setLoadSuccessTime()
                // Published before the listener is told, so the banner can be handed out at once.
                bannerView = adView
                listener.onAdViewAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            try {
                bannerListener?.onAdViewAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, describeError(loadAdError))
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdImpression() {
            bannerListener?.onAdViewAdDisplayed()
        }

        override fun onAdClicked() {
            bannerListener?.onAdViewAdClicked()
        }
    }
}
