package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import ad.util.Utils as AdUtils
import android.view.View
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.model.PlacementInfo
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Vungle (Liftoff Monetize) banners for the external waterfall. Only banners are bought from Vungle
 * here: interstitial and rewarded loads are refused.
 */
class VungleBannerAdapter(private val adUnitId: Int) : AdNetworkAdapter {

    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0
    private var banner: VungleBannerView? = null
    private var bannerView: View? = null
    private var creativeId: String? = null

    /**
     * The placement of this adapter's load, which the banner callbacks report.
     */
    private var requestedPlacementId = ""

    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    companion object {
        private val initStarted = AtomicBoolean(false)

        /**
         * Does nothing without an activity or app-id config, or once the SDK is initialized or its
         * start is under way; a missing app id is tracked. A failed start may be retried.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                if (VungleAds.isInitialized()) {
                    return
                }
                val appIdConfig = CustomAdapterManager.getInstance().customAdapterAppIdConfig ?: return
                val appId = appIdConfig.vungleAppId
                if (appId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "vungle", "no_app_id", "", "", "")
                    return
                }
                if (!initStarted.compareAndSet(false, true)) {
                    return
                }
                updatePrivacySettings()
                VungleAds.init(activity.applicationContext, appId, object : InitializationListener {
                    override fun onSuccess() {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Vungle: init success")
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "vungle", "success", "", "")
                    }

                    override fun onError(vungleError: VungleError) {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Vungle: init fail: ${vungleError.errorMessage}")
                        initStarted.set(false)
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "vungle", "fail", "", "")
                    }
                })
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Runs before initialization and before every load, so each request carries the consent
         * state of that moment.
         */
        private fun updatePrivacySettings() {
            try {
                VunglePrivacySettings.setGDPRStatus(CustomAdapterManager.getInstance().getUserConsentStatus(), "1.0.0")
                VunglePrivacySettings.setCCPAStatus(!CustomAdapterManager.getInstance().getDoNotSellStatus())
            } catch (e: Exception) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Vungle: failed to update privacy settings: $e")
            }
        }
    }

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!VungleAds.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: Vungle: loading banner ad for placement: ${placementInfo.placementId}"
        )
        updatePrivacySettings()

        requestedPlacementId = placementInfo.placementId
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        val size = if (DeviceInfo.isTablet) VungleAdSize.BANNER_LEADERBOARD else VungleAdSize.BANNER
        val vungleBanner = VungleBannerView(activity, placementInfo.placementId, size)
        vungleBanner.setAdListener(BannerListener2())
        banner = vungleBanner
        setLoadRequestTime()
        vungleBanner.load(null)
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
            banner?.finishAd()
            banner = null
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

    override fun getExtraInfo(): Map<String, String> {
        val id = creativeId
        return if (id.isNullOrEmpty()) emptyMap() else mapOf("creative_id" to id)
    }

    override fun getBannerView(): Any? = bannerView

    // Vungle error codes: "NO_FILL (10001: No ad)"; any other code is an internal error.
    private fun describeError(error: VungleError): String {
        val reason = when (error.code) {
            10001 -> "NO_FILL"
            6 -> "NOT_INITIALIZED"
            2 -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$reason (${error.code}: ${error.errorMessage})"
    }

    private inner class BannerListener2 : BannerAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                val listener = bannerListener ?: return
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: Vungle: banner onAdLoaded")
                setLoadSuccessTime()
                creativeId = baseAd.creativeId
                // Published before the listener is told, so the banner can be handed out at once.
                bannerView = banner
                listener.onAdViewAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            try {
                bannerListener?.onAdViewAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, describeError(adError))
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdImpression(baseAd: BaseAd) {
            bannerListener?.onAdViewAdDisplayed()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            bannerListener?.onAdViewAdClicked()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            bannerListener?.onAdViewAdDisplayFailed(-5603)
        }
    }
}
