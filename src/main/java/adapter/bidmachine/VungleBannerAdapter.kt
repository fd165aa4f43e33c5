package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import android.app.Activity
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

/**
 * Vungle (Liftoff Monetize) banners, interstitials and rewarded ads for the external waterfall.
 */
class VungleBannerAdapter(adUnitId: Int) : BaseNetworkAdapter(adUnitId, "Vungle") {

    private var banner: VungleBannerView? = null
    private var fullScreenAd: BaseFullscreenAd? = null

    companion object {
        private val sdk = BannerNetworkSdk("vungle", "Vungle")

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
                    sdk.trackNoAppId()
                    return
                }
                if (!sdk.beginStart()) {
                    return
                }
                updatePrivacySettings()
                VungleAds.init(activity.applicationContext, appId, object : InitializationListener {
                    override fun onSuccess() = sdk.onStartSucceeded()

                    override fun onError(vungleError: VungleError) = sdk.onStartFailed(vungleError.errorMessage)
                })
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Runs before initialization and before every load, so each request carries the consent
         * state of that moment.
         */
        private fun updatePrivacySettings() = sdk.updatePrivacy {
            VunglePrivacySettings.setGDPRStatus(CustomAdapterManager.getInstance().getUserConsentStatus(), "1.0.0")
            VunglePrivacySettings.setCCPAStatus(!CustomAdapterManager.getInstance().getDoNotSellStatus())
        }
    }

    override fun isSdkReady(): Boolean = VungleAds.isInitialized()

    override fun beforeLoad() = updatePrivacySettings()

    override fun loadBanner(activity: Activity, placementId: String) {
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        val size = if (DeviceInfo.isTablet) VungleAdSize.BANNER_LEADERBOARD else VungleAdSize.BANNER
        val vungleBanner = VungleBannerView(activity, placementId, size)
        vungleBanner.setAdListener(BannerListener2())
        banner = vungleBanner
        vungleBanner.load(null)
    }

    override fun releaseBanner() {
        banner?.finishAd()
        banner = null
    }

    override fun loadFullScreen(activity: Activity, placementId: String, rewarded: Boolean) {
        val ad = if (rewarded) RewardedAd(activity, placementId) else InterstitialAd(activity, placementId)
        ad.setAdListener(FullScreenListener())
        fullScreenAd = ad
        ad.load(null)
    }

    override fun showFullScreen(activity: Activity): Boolean {
        val ad = fullScreenAd?.takeIf { it.canPlayAd() } ?: return false
        ad.play()
        return true
    }

    override fun releaseFullScreen() {
        fullScreenAd = null
    }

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
            onBannerLoaded("onAdLoaded", banner, baseAd.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            onBannerLoadFailed(describeError(adError))
        }

        override fun onAdImpression(baseAd: BaseAd) {
            onBannerDisplayed()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            onBannerClicked()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            onBannerDisplayFailed(-5603)
        }
    }

    private inner class FullScreenListener : RewardedAdListener {
        override fun onAdLoaded(baseAd: BaseAd) = onFullScreenLoaded(baseAd.creativeId)

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) = onFullScreenLoadFailed(describeError(adError))

        override fun onAdImpression(baseAd: BaseAd) = onFullScreenDisplayed()

        override fun onAdClicked(baseAd: BaseAd) = onFullScreenClicked()

        override fun onAdRewarded(baseAd: BaseAd) = onFullScreenRewarded()

        override fun onAdEnd(baseAd: BaseAd) = onFullScreenHidden()

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) = onFullScreenDisplayFailed(-5603)
    }
}
