package ads.logo

import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import odeeo.OdeeoLogoHelper

/**
 * Odeeo logo (audio-icon) ads for the audio platform: starts the Odeeo SDK and keeps one logo ad
 * through LogoAdManager. The channel id is the game whose logo positions apply; a variant picks
 * one of them (OdeeoLogoHelper).
 */
object OdeeoAdapter {
    private const val TAG = "Audio:"
    private val logoAdManager = LogoAdManager()
    private var channelId = 0
    private var variant = 0

    val isAdAvailable: Boolean
        get() = logoAdManager.isAdAvailable()

    private val listener = object : AdListener {
        override fun onAvailabilityChanged(status: Boolean, adData: AdData) {
            Logger2.d(TAG, "Odeeo: logo availability = $status")
            if (status) audio().trackAdWithNetwork("odeeo", "logo_loaded", adData.getECPM().toString())
        }

        override fun onClick() {
            audio().trackAdWithNetwork("odeeo", "logo_clicked", "")
        }

        override fun onClose(adResultData: AdUnit.CloseReason) {
            audio().trackAdWithNetwork("odeeo", "logo_closed", adResultData.name)
        }

        override fun onImpression(data: ImpressionData) {
            audio().trackILRDWithNetwork("odeeo", "logo", "audio", "", data.getPayableAmount() / 1000)
        }

        override fun onMute(isMuted: Boolean) {
            Logger2.d(TAG, "Odeeo: logo muted = $isMuted")
        }

        override fun onPause(reason: AdUnit.StateChangeReason) {
            Logger2.d(TAG, "Odeeo: logo paused: $reason")
        }

        override fun onResume(reason: AdUnit.StateChangeReason) {
            Logger2.d(TAG, "Odeeo: logo resumed: $reason")
        }

        override fun onReward(value: Float) {
            Logger2.d(TAG, "Odeeo: logo reward $value")
        }

        override fun onRewardedPopupAppear() {
            Logger2.d(TAG, "Odeeo: logo rewarded popup appeared")
        }

        override fun onRewardedPopupClosed(reason: AdUnit.CloseReason) {
            Logger2.d(TAG, "Odeeo: logo rewarded popup closed: $reason")
        }

        override fun onShow() {
            audio().trackAdWithNetwork("odeeo", "logo_view", variant.toString())
        }

        override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, error: String?) {
            audio().trackAdWithNetwork("odeeo", "logo_view_failed", reason.name)
        }
    }

    private fun audio() = AdmonSdk.instance.audioMediation

    /**
     * Starts the SDK when needed, then creates the logo ad at the current variant's position.
     * Does nothing once the logo ad exists or while no activity is held.
     */
    fun initialize(key: String, channelId: Int) {
        if (logoAdManager.isInitialized) return
        this.channelId = channelId
        val activity = ActivityHolder.instance.activity ?: return
        if (OdeeoSDK.isInitialized()) {
            createLogoAd()
            return
        }
        OdeeoSDK.setInitializationListener(object : OdeeoSDK.InitializationListener {
            override fun onInitializationSucceed() {
                createLogoAd()
            }

            override fun onInitializationFailed(errorParam: Int, error: String) {
                Logger2.d(TAG, "Odeeo: logo SDK initialization failed: $errorParam $error")
            }
        })
        OdeeoSDK.initialize(activity, key)
    }

    private fun createLogoAd() {
        val activity = ActivityHolder.instance.activity ?: return
        val (x, y) = OdeeoLogoHelper.getLogoPosition(channelId, variant)
        activity.runOnUiThread {
            try {
                logoAdManager.initLogoAds(listener, x, y)
            } catch (e: Exception) {
                Logger2.e(TAG, "Odeeo: could not create the logo ad", e)
            }
        }
    }

    fun show() {
        logoAdManager.showAd()
    }

    fun pauseAd() {
        OdeeoSDK.onPause()
    }

    fun resumeAd() {
        OdeeoSDK.onResume()
    }

    fun forceCloseAd() {
        if (!logoAdManager.isInitialized) return
        logoAdManager.forceCloseAd()
    }

    /**
     * Kept for the next logo ad too; moves the current one at once.
     */
    fun updateLogoAds(variant: Int) {
        this.variant = variant
        if (!logoAdManager.isInitialized) return
        val (x, y) = OdeeoLogoHelper.getLogoPosition(channelId, variant)
        logoAdManager.updateLogoAds(x, y)
    }

    /**
     * With destroy true the logo ad is removed and released (true when that worked); with false
     * nothing happens and false is returned.
     */
    fun destroy(destroy: Boolean): Boolean {
        if (!destroy) return false
        return logoAdManager.destroyAd()
    }

    fun grantConsent() {
        OdeeoSDK.setConsent(true)
    }

    fun revokeConsent() {
        OdeeoSDK.setConsent(false)
    }
}
