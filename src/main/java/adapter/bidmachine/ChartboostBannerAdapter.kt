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
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Chartboost banners for the external waterfall (the placement id is the Chartboost location). A
 * Chartboost banner is cached first and goes on screen only when told: the banner show call, which
 * MAX's banner show forwards here. Only banners are bought from Chartboost here: interstitial and
 * rewarded loads are refused.
 */
class ChartboostBannerAdapter(private val adUnitId: Int) : AdNetworkAdapter {

    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0
    private var banner: Banner? = null
    private var bannerView: View? = null

    /**
     * The placement of this adapter's load, which the banner callbacks report.
     */
    private var requestedPlacementId = ""

    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    companion object {
        private val initStarted = AtomicBoolean(false)

        /**
         * Does nothing without an activity or app-id config, or once the SDK started or its start
         * is under way; a missing app id or signature is tracked. A failed start may be retried.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                if (Chartboost.isSdkStarted()) {
                    return
                }
                val appIdConfig = CustomAdapterManager.getInstance().customAdapterAppIdConfig ?: return
                val appId = appIdConfig.chartboostAppId
                val appSignature = appIdConfig.chartboostAppSignature
                if (appId.isNullOrEmpty() || appSignature.isNullOrEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "chartboost", "no_app_id", "", "", "")
                    return
                }
                if (!initStarted.compareAndSet(false, true)) {
                    return
                }
                updatePrivacySettings()
                Chartboost.startWithAppId(activity.applicationContext, appId, appSignature) { startError ->
                    if (startError == null) {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Chartboost: init success")
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "chartboost", "success", "", "")
                    } else {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Chartboost: init fail: $startError")
                        initStarted.set(false)
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "chartboost", "fail", "", "")
                    }
                }
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Runs before the start and before every load, so each request carries the consent state
         * of that moment.
         */
        private fun updatePrivacySettings() {
            try {
                val context = ActivityHolder.getInstance().activity?.applicationContext ?: return
                Chartboost.addDataUseConsent(
                    context,
                    GDPR(if (CustomAdapterManager.getInstance().getUserConsentStatus()) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL)
                )
                Chartboost.addDataUseConsent(
                    context,
                    CCPA(if (CustomAdapterManager.getInstance().getDoNotSellStatus()) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE)
                )
            } catch (e: Exception) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: Chartboost: failed to update privacy settings: $e")
            }
        }
    }

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!Chartboost.isSdkStarted()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: Chartboost: loading banner ad for placement: ${placementInfo.placementId}"
        )
        updatePrivacySettings()

        requestedPlacementId = placementInfo.placementId
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        val size = if (DeviceInfo.isTablet) Banner.BannerSize.LEADERBOARD else Banner.BannerSize.STANDARD
        val chartboostBanner = Banner(activity, placementInfo.placementId, size, BannerListener2())
        banner = chartboostBanner
        setLoadRequestTime()
        chartboostBanner.cache()
        // true means only that the request went out; the result arrives through the callback.
        return true
    }

    /**
     * Puts the cached banner on screen; called when MAX shows the banner this adapter handed out.
     */
    override fun sendBannerShowCall() {
        try {
            val cachedBanner = banner ?: return
            if (cachedBanner.isCached()) {
                cachedBanner.show()
            }
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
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
            banner?.detach()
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

    override fun getExtraInfo(): Map<String, String> = emptyMap()

    override fun getBannerView(): Any? = bannerView

    private fun describeError(error: CacheError): String {
        val reason = when (error.code) {
            CacheError.Code.NO_AD_FOUND -> "NO_FILL"
            CacheError.Code.NETWORK_FAILURE -> "NO_CONNECTION"
            CacheError.Code.SESSION_NOT_STARTED -> "NOT_INITIALIZED"
            else -> "INTERNAL_ERROR"
        }
        return "$reason (${error.code})"
    }

    private inner class BannerListener2 : BannerCallback {
        override fun onAdLoaded(cacheEvent: CacheEvent, cacheError: CacheError?) {
            try {
                val listener = bannerListener ?: return
                if (cacheError != null) {
                    listener.onAdViewAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, describeError(cacheError))
                    return
                }
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: Chartboost: banner cached")
                setLoadSuccessTime()
                // Published before the listener is told, so the banner can be handed out at once.
                bannerView = banner
                listener.onAdViewAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {
            bannerListener?.onAdViewAdDisplayed()
        }

        override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) {
            if (clickError == null) {
                bannerListener?.onAdViewAdClicked()
            }
        }
    }
}
