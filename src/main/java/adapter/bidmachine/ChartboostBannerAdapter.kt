package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import android.app.Activity
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR

/**
 * Chartboost banners, interstitials and rewarded ads for the external waterfall (the placement id
 * is the Chartboost location). A Chartboost banner is cached first and goes on screen only when
 * told: the banner show call, which MAX's banner show forwards here.
 */
class ChartboostBannerAdapter(adUnitId: Int) : BaseNetworkAdapter(adUnitId, "Chartboost") {

    private var banner: Banner? = null
    private var fullScreenAd: Ad? = null

    companion object {
        private val sdk = BannerNetworkSdk("chartboost", "Chartboost")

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
                    sdk.trackNoAppId()
                    return
                }
                if (!sdk.beginStart()) {
                    return
                }
                updatePrivacySettings()
                Chartboost.startWithAppId(activity.applicationContext, appId, appSignature) { startError ->
                    if (startError == null) sdk.onStartSucceeded() else sdk.onStartFailed(startError)
                }
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Runs before the start and before every load, so each request carries the consent state
         * of that moment.
         */
        private fun updatePrivacySettings() = sdk.updatePrivacy {
            val context = ActivityHolder.getInstance().activity?.applicationContext ?: return@updatePrivacy
            Chartboost.addDataUseConsent(
                context,
                GDPR(if (CustomAdapterManager.getInstance().getUserConsentStatus()) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL)
            )
            Chartboost.addDataUseConsent(
                context,
                CCPA(if (CustomAdapterManager.getInstance().getDoNotSellStatus()) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE)
            )
        }
    }

    override fun isSdkReady(): Boolean = Chartboost.isSdkStarted()

    override fun beforeLoad() = updatePrivacySettings()

    override fun loadBanner(activity: Activity, placementId: String) {
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        val size = if (DeviceInfo.isTablet) Banner.BannerSize.LEADERBOARD else Banner.BannerSize.STANDARD
        val chartboostBanner = Banner(activity, placementId, size, BannerListener2())
        banner = chartboostBanner
        // The result arrives through the cache callback.
        chartboostBanner.cache()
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

    override fun releaseBanner() {
        banner?.detach()
        banner = null
    }

    override fun loadFullScreen(activity: Activity, placementId: String, rewarded: Boolean) {
        val ad = if (rewarded) Rewarded(placementId, FullScreenListener()) else Interstitial(placementId, FullScreenListener())
        fullScreenAd = ad
        // The result arrives through the cache callback.
        ad.cache()
    }

    override fun showFullScreen(activity: Activity): Boolean {
        val ad = fullScreenAd?.takeIf { it.isCached() } ?: return false
        ad.show()
        return true
    }

    override fun releaseFullScreen() {
        fullScreenAd = null
    }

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
            if (cacheError != null) {
                onBannerLoadFailed(describeError(cacheError))
                return
            }
            onBannerLoaded("cached", banner)
        }

        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {
            onBannerDisplayed()
        }

        override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) {
            if (clickError == null) {
                onBannerClicked()
            }
        }
    }

    private inner class FullScreenListener : InterstitialCallback, RewardedCallback {
        override fun onAdLoaded(cacheEvent: CacheEvent, cacheError: CacheError?) {
            if (cacheError != null) onFullScreenLoadFailed(describeError(cacheError)) else onFullScreenLoaded(cacheEvent.adID)
        }

        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) = onFullScreenDisplayed()

        override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) {
            if (clickError == null) onFullScreenClicked()
        }

        override fun onRewardEarned(rewardEvent: RewardEvent) = onFullScreenRewarded()

        override fun onAdDismiss(dismissEvent: DismissEvent) = onFullScreenHidden()
    }
}
