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
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import `in`.mellavo.admon.util.tracking.TrackingManager
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * InMobi banners for the external waterfall (InMobi placement ids are numbers). Only banners are
 * bought from InMobi here: interstitial and rewarded loads are refused.
 */
class InMobiBannerAdapter(private val adUnitId: Int) : AdNetworkAdapter {

    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0
    private var banner: InMobiBanner? = null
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
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "inmobi", "no_app_id", "", "", "")
                    return
                }
                if (!initStarted.compareAndSet(false, true)) {
                    return
                }
                updatePrivacySettings()
                InMobiSdk.init(activity, accountId, consentObject()) { error ->
                    if (error == null) {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: InMobi: init success")
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "inmobi", "success", "", "")
                    } else {
                        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: InMobi: init fail: ${error.message}")
                        initStarted.set(false)
                        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "inmobi", "fail", "", "")
                    }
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
        private fun updatePrivacySettings() {
            try {
                InMobiSdk.setPartnerGDPRConsent(consentObject())
                InMobiPrivacyCompliance.setDoNotSell(CustomAdapterManager.getInstance().getDoNotSellStatus())
            } catch (e: Exception) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: InMobi: failed to update privacy settings: $e")
            }
        }
    }

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!InMobiSdk.isSDKInitialized()) return false
        val placementId = placementInfo.placementId.toLongOrNull() ?: return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: InMobi: loading banner ad for placement: ${placementInfo.placementId}"
        )
        updatePrivacySettings()

        requestedPlacementId = placementInfo.placementId
        val inMobiBanner = InMobiBanner(activity, placementId)
        inMobiBanner.setEnableAutoRefresh(false)
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        if (DeviceInfo.isTablet) inMobiBanner.setBannerSize(728, 90) else inMobiBanner.setBannerSize(320, 50)
        inMobiBanner.setListener(BannerListener2())
        banner = inMobiBanner
        setLoadRequestTime()
        inMobiBanner.load()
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
            banner?.destroy()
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
            try {
                val listener = bannerListener ?: return
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: InMobi: banner onAdLoadSucceeded")
                setLoadSuccessTime()
                creativeId = info.creativeID
                // Published before the listener is told, so the banner can be handed out at once.
                bannerView = ad
                listener.onAdViewAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            try {
                bannerListener?.onAdViewAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, describeError(status))
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdImpression(ad: InMobiBanner) {
            bannerListener?.onAdViewAdDisplayed()
        }

        override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {
            bannerListener?.onAdViewAdClicked()
        }
    }
}
