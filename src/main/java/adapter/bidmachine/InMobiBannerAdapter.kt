package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import android.app.Activity
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

/**
 * InMobi banners, interstitials and rewarded ads for the external waterfall (InMobi placement ids
 * are numbers; one full-screen ad type serves interstitial and rewarded placements).
 */
class InMobiBannerAdapter(adUnitId: Int) : BaseNetworkAdapter(adUnitId, "InMobi") {

    private var banner: InMobiBanner? = null
    private var fullScreenAd: InMobiInterstitial? = null

    companion object {
        private val sdk = BannerNetworkSdk("inmobi", "InMobi")

        /**
         * Does nothing without an activity or app-id config, or once the SDK is initialized or its
         * start is under way; a missing account id is tracked. A failed start may be retried.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                if (InMobiSdk.isSDKInitialized()) {
                    return
                }
                val appIdConfig = CustomAdapterManager.getInstance().customAdapterAppIdConfig ?: return
                val accountId = appIdConfig.inMobiAccountId
                if (accountId.isNullOrEmpty()) {
                    sdk.trackNoAppId()
                    return
                }
                if (!sdk.beginStart()) {
                    return
                }
                updatePrivacySettings()
                InMobiSdk.init(activity, accountId, consentObject()) { error ->
                    if (error == null) sdk.onStartSucceeded() else sdk.onStartFailed(error.message)
                }
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        private fun consentObject(): JSONObject {
            return JSONObject().put("gdpr_consent_available", CustomAdapterManager.getInstance().getUserConsentStatus())
        }

        /**
         * Runs before initialization and before every load, so each request carries the consent
         * state of that moment.
         */
        private fun updatePrivacySettings() = sdk.updatePrivacy {
            InMobiSdk.setPartnerGDPRConsent(consentObject())
            InMobiPrivacyCompliance.setDoNotSell(CustomAdapterManager.getInstance().getDoNotSellStatus())
        }
    }

    override fun isSdkReady(): Boolean = InMobiSdk.isSDKInitialized()

    override fun isValidPlacement(placementId: String): Boolean = placementId.toLongOrNull() != null

    override fun beforeLoad() = updatePrivacySettings()

    override fun loadBanner(activity: Activity, placementId: String) {
        val inMobiBanner = InMobiBanner(activity, placementId.toLong())
        inMobiBanner.setEnableAutoRefresh(false)
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        if (DeviceInfo.isTablet) inMobiBanner.setBannerSize(728, 90) else inMobiBanner.setBannerSize(320, 50)
        inMobiBanner.setListener(BannerListener2())
        banner = inMobiBanner
        inMobiBanner.load()
    }

    override fun releaseBanner() {
        banner?.destroy()
        banner = null
    }

    override fun loadFullScreen(activity: Activity, placementId: String, rewarded: Boolean) {
        val ad = InMobiInterstitial(activity, placementId.toLong(), FullScreenListener())
        fullScreenAd = ad
        ad.load()
    }

    override fun showFullScreen(activity: Activity): Boolean {
        val ad = fullScreenAd?.takeIf { it.isReady() } ?: return false
        ad.show()
        return true
    }

    override fun releaseFullScreen() {
        fullScreenAd = null
    }

    // "NO_FILL (No fill)"; any other status is an internal error with its message.
    private fun describeError(status: InMobiAdRequestStatus): String {
        val message = status.message ?: ""
        val reason = when {
            message.lowercase().contains("fill") -> "NO_FILL"
            message.lowercase().contains("network") -> "NO_CONNECTION"
            message.lowercase().contains("timeout") -> "TIMEOUT"
            else -> "INTERNAL_ERROR"
        }
        return "$reason ($message)"
    }

    private inner class BannerListener2 : BannerAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            onBannerLoaded("onAdLoadSucceeded", ad, info.creativeID)
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            onBannerLoadFailed(describeError(status))
        }

        override fun onAdImpression(ad: InMobiBanner) {
            onBannerDisplayed()
        }

        override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {
            onBannerClicked()
        }
    }

    private inner class FullScreenListener : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) = onFullScreenLoaded(info.creativeID)

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) = onFullScreenLoadFailed(describeError(status))

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) = onFullScreenDisplayed()

        override fun onAdDisplayFailed(ad: InMobiInterstitial) = onFullScreenDisplayFailed(-5603)

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>) = onFullScreenClicked()

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) = onFullScreenRewarded()

        override fun onAdDismissed(ad: InMobiInterstitial) = onFullScreenHidden()
    }
}
