/*
 * Bridges the HyBid SDK into the mediation layer's custom-adapter callbacks for banner,
 * interstitial and rewarded ads. The companion's initialize has to have started HyBid before any
 * load can succeed, because every load and show method checks HyBid.isInitialized. A load syncs
 * consent, stamps the shared request time, creates a HyBid ad object kept in a field, and gives
 * HyBid an inner listener bound to the placement id. That listener forwards load, impression,
 * click and close events to the matching External*Adapter held in a volatile field. Show methods
 * use the stored ad object; destroy methods release it and null the listener, after which that
 * format's loads fail and its callbacks do nothing.
 */
package adapter.bidmachine

import ad.util.Utils as AdUtils
import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.model.PlacementInfo
import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import `in`.mellavo.admon.util.tracking.TrackingManager
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd
import net.pubnative.lite.sdk.views.HyBidAdView

/**
 * Verve (HyBid) adapter implementing [AdNetworkAdapter].
 * Uses Verve HyBid SDK for banner, interstitial, and rewarded ads.
 */
class VerveAdapter(private val customAdapterId: Int) : AdNetworkAdapter {

    /**
     * Holds the same value as customAdapterId and is reported with every load success and load
     * failure callback.
     */
    private val adRequestId: Int = customAdapterId

    /**
     * Holds one live ad object per format; each load replaces the reference, and show and destroy
     * act only on the latest one.
     */
    private var hyBidBannerAd: HyBidAdView? = null
    private var hyBidInterstitialAd: HyBidInterstitialAd? = null
    private var hyBidRewardedAd: HyBidRewardedAd? = null

    /**
     * Stays null until a banner load succeeds, when BannerListener2.onAdLoaded points it at the
     * HyBidAdView; destroyBanner clears it again.
     */
    private var bannerView: View? = null
    /**
     * All three formats share these timestamps. A load of any format overwrites loadRequestTime,
     * and each load callback reports the value held when the callback runs, not necessarily the
     * time of its own request.
     */
    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    /**
     * Counts calls to incrementNotShownCount; nothing in this class resets it.
     */
    private var notShownCount = 0

    /**
     * Set by onReward and consumed in onRewardedClosed, so a reward is reported at most once per
     * close.
     */
    private var rewardEarned = false

    /**
     * Starts as the shared singleton. Load, show and callback code read it on each use, so once a
     * destroy method sets it to null they all return early. Volatile makes that null visible to
     * SDK callbacks running on another thread.
     */
    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    @Volatile
    private var interstitialListener: ExternalInterstitialAdapter? = ExternalInterstitialAdapter.getInstance()

    @Volatile
    private var rewardedListener: ExternalRewardedAdapter? = ExternalRewardedAdapter.getInstance()

    companion object {

        // Only logs and sends an init_callback tracking event marked "success" or "fail"; it
        // changes no adapter state and does not retry.
        private fun onSdkInit(success: Boolean) {
            if (success) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: verve: HyBid init success")
                AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "verve", "success", "", "")
            } else {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: verve: HyBid init fail")
                AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "verve", "fail", "", "")
            }
        }

        /**
         * Gets application context from Activity
         */
        private fun getAppContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Sets up the HyBid consent strings from the user's consent status.
         * Called from [initialize] and before [loadAdViewAd] / [loadInterstitialAd] / [loadRewardedAd].
         */
        private fun syncConsentStrings(context: Context) {
            // When HyBid returns no user data manager, both blocks below are skipped and consent
            // is left untouched.
            val currentConsent = HyBid.getUserDataManager()
            val hasConsent = CustomAdapterManager.getInstance().getUserConsentStatus()

            currentConsent?.let { hybidConsent ->
                val existingGdpr = hybidConsent.iabgdprConsentString

                // Without consent the GDPR string is always forced to "0". With consent it becomes
                // "1" only when it is null, empty or "0"; any other existing string is kept.
                // Example: consent granted and stored "0" gives "1", and consent granted with a
                // longer stored string leaves it unchanged.
                if (!hasConsent) {
                    hybidConsent.iabgdprConsentString = "0"
                } else if (existingGdpr.isNullOrEmpty() || existingGdpr == "0") {
                    hybidConsent.iabgdprConsentString =
                        "1"
                }
            }

            // The US privacy string is written only while it is empty and consent is missing. An
            // existing value is never overwritten here, and this code does not clear it when
            // consent is granted later.
            currentConsent?.let { uspConsent ->
                if (uspConsent.iabusPrivacyString.isNullOrEmpty() && !hasConsent) {
                    uspConsent.iabusPrivacyString =
                        "1NYN"
                }
            }
        }

        /**
         * Initialize Verve HyBid SDK
         */
        fun initialize() {
            try {
                // Each guard returns silently, so calling initialize before an activity exists, or
                // again after HyBid is up, does nothing.
                val activity = ActivityHolder.getInstance().getActivity() ?: return
                if (HyBid.isInitialized()) {
                    return
                }

                val configHolder = CustomAdapterManager.getInstance()
                val appIdConfig = configHolder.getCustomAdapterAppIdConfig()
                if (appIdConfig == null) {
                    return
                }

                val appId = appIdConfig.getVerveAppId()
                // A missing or empty app id is reported through a dev tracking event rather than
                // an exception, and the SDK stays uninitialized.
                if (appId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "verve",
                        "no_app_id", "", "", ""
                    )
                    return
                }

                val context = getAppContext(activity)
                // Consent is pushed into HyBid before initialize, so the SDK starts with the
                // current values.
                syncConsentStrings(context)

                // The result arrives later through onSdkInit. If the application context is not an
                // Application, the safe cast passes null.
                HyBid.initialize(appId, context.applicationContext as? Application) { success ->
                    onSdkInit(success)
                }
            } catch (e: Exception) {
                // Exceptions from any step above are logged and not rethrown, so the caller gets
                // no signal that initialization failed.
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }
    }

    /**
     * Returns true only when a HyBid load was started; a false return means no callback will
     * follow. It checks the listener, SDK state, placement id and activity, in that order.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) {
            return false
        }
        if (!HyBid.isInitialized()) {
            return false
        }
        if (placementInfo.getPlacementId().isEmpty()) {
            return false
        }

        val activity = ActivityHolder.getInstance().getActivity() ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: verve: loading banner ad for placement: ${placementInfo.getPlacementId()}"
        )

        // Consent is synced again on every load, so a status change made after init reaches HyBid
        // before this request.
        syncConsentStrings(getAppContext(activity))

        // Stamped before the request; the listener callbacks read it back through
        // getLoadRequestTime.
        setLoadRequestTime()

        // DeviceInfo.isTablet picks 728x90 on tablets and 320x50 on everything else.
        val verveBannerSize = when {
            DeviceInfo.isTablet() -> AdSize.SIZE_728x90
            else -> AdSize.SIZE_320x50
        }

        val bannerAd = HyBidAdView(activity, verveBannerSize)
        // Stored before load starts, so destroyBanner can release the view even while a request is
        // in flight.
        hyBidBannerAd = bannerAd
        // A new listener instance per load; its callbacks report the placement captured here and
        // read the adapter's current fields for the rest.
        bannerAd.load(placementInfo.getPlacementId(), BannerListener2(placementInfo.getPlacementId()))
        return true
    }

    /**
     * Uses the same guards as the banner path, except that the activity is fetched before the
     * placement id is checked.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialListener == null) {
            return false
        }
        if (!HyBid.isInitialized()) {
            return false
        }

        val activity = ActivityHolder.getInstance().getActivity() ?: return false

        if (placementInfo.getPlacementId().isEmpty()) {
            return false
        }

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: verve: loading interstitial ad for placement: ${placementInfo.getPlacementId()}"
        )

        syncConsentStrings(getAppContext(activity))

        setLoadRequestTime()
        // The listener captures this placement id, so its callbacks report it even if a different
        // placement is loaded afterwards.
        val hyBidInterstitialAd = HyBidInterstitialAd(activity, placementInfo.getPlacementId(), InterstitialListener2(placementInfo.getPlacementId()))
        this.hyBidInterstitialAd = hyBidInterstitialAd
        hyBidInterstitialAd.load()
        return true
    }

    /**
     * Follows the interstitial flow: guards, consent sync, request time, then a new
     * HyBidRewardedAd stored in the field and loaded.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {

        if (rewardedListener == null) {
            return false
        }

        if (!HyBid.isInitialized()) {
            return false
        }
        if (placementInfo.getPlacementId().isEmpty()) {
            return false
        }

        val activity = ActivityHolder.getInstance().getActivity() ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: rewarded: verve: loading rewarded ad for placement: ${placementInfo.getPlacementId()}"
        )

        syncConsentStrings(getAppContext(activity))
        setLoadRequestTime()
        val placementId = placementInfo.getPlacementId()
        val hyBidRewardedAd = HyBidRewardedAd(activity, placementId, RewardedListener2(placementId))
        this.hyBidRewardedAd = hyBidRewardedAd
        hyBidRewardedAd.load()
        return true
    }

    /**
     * Picks a category from the first keyword found in the lowercased message, checking in the
     * listed order, then appends the original text. Example: "Network timeout" matches "network"
     * before "timeout" and gives "NO_CONNECTION (Network timeout)". A null message gives
     * "INTERNAL_ERROR ()". In this class only the banner failure path uses it.
     */
    fun formatError(error: Throwable): String {
        val errorMessage = error.message ?: ""
        val errorType = when {
            errorMessage.lowercase().contains("no fill") -> "NO_FILL"
            errorMessage.lowercase().contains("no ad") -> "NO_FILL"
            errorMessage.lowercase().contains("network") -> "NO_CONNECTION"
            errorMessage.lowercase().contains("connection") -> "NO_CONNECTION"
            errorMessage.lowercase().contains("timeout") -> "TIMEOUT"
            errorMessage.lowercase().contains("not initialized") -> "NOT_INITIALIZED"
            errorMessage.lowercase().contains("invalid") -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$errorType ($errorMessage)"
    }

    override fun getNotShowCount(): Int = notShownCount

    override fun setLoadRequestTime() {
        loadRequestTime = AdUtils.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = AdUtils.getCurrentTimestamp()
    }

    override fun incrementNotShownCount() {
        notShownCount++
    }

    /**
     * Destroys the HyBid view and drops the listener, so later loadAdViewAd calls on this instance
     * return false and pending banner callbacks are ignored.
     */
    override fun destroyBanner() {
        hyBidBannerAd?.destroy()
        hyBidBannerAd = null
        bannerView = null
        bannerListener = null
    }

    override fun getBannerView(): Any? = bannerView

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    /**
     * Reports no extra key-value data for this network.
     */
    override fun getExtraInfo(): Map<String, String> = emptyMap()

    /**
     * Returns without a callback when the listener is gone. It reports -5603 when HyBid is not
     * initialized or no ready interstitial is stored, and -5001 when there is no current activity.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialListener == null) {
            return
        }
        if (!HyBid.isInitialized()) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)//send error call back
            return
        }

         // The activity is only checked for presence; show() is called without it.
         val activity = ActivityHolder.getInstance().getActivity()
        if (activity == null) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }
        val interstitial = hyBidInterstitialAd
        // isReady stops a show before the stored ad has finished loading; that case gets the same
        // -5603 code as an uninitialized SDK.
        if (interstitial != null && interstitial.isReady()) {
            interstitial.show()
        }
        else
        {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
        }

    }

    /**
     * Uses the same order of checks and the same failure codes as showInterstitialAd, but reports
     * through the rewarded listener.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedListener == null) {
            return
        }


            if (!HyBid.isInitialized()) {
                rewardedListener?.onRewardedAdDisplayFailed(-5603)//send error call back
                return
            }

            val activity = ActivityHolder.getInstance().getActivity()
            if (activity == null) {
                rewardedListener?.onRewardedAdDisplayFailed(-5001)
                return
            }

            val rewarded = hyBidRewardedAd
            if (rewarded != null && rewarded.isReady()) {
                rewarded.show()
            }
            else
            {
                rewardedListener?.onRewardedAdDisplayFailed(-5603)
            }
    }

    /**
     * After this, loadInterstitialAd returns false and interstitial callbacks are dropped for this
     * instance.
     */
    override fun destroyInterstitial() {
        hyBidInterstitialAd?.destroy()
        hyBidInterstitialAd = null
        interstitialListener = null
    }

    /**
     * After this, loadRewardedAd returns false and rewarded callbacks, including any pending
     * reward, are no longer forwarded.
     */
    override fun destroyRewarded() {
        hyBidRewardedAd?.destroy()
        hyBidRewardedAd = null
        rewardedListener = null
    }


    /**
     * Banner listener class
     */
    private inner class BannerListener2(private val placementId: String) : HyBidAdView.Listener {

        /**
         * The success time is recorded before the mediation listener is told, so it is current if
         * the listener reads it during the callback.
         */
        override fun onAdLoaded() {
            try{
            // Returning on a null listener drops a load that finishes after destroyBanner.
            val listener = bannerListener ?: return

            Logger2.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: banner: verve: banner onAdLoaded via HyBid"
            )
            setLoadSuccessTime()
            listener.onAdViewAdLoaded(placementId, adRequestId, getLoadRequestTime())
                // getBannerView returns the HyBid view only from this point on; it is assigned
                // after the listener call returns.
                bannerView = hyBidBannerAd
            }
            catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onAdLoadFailed(error: Throwable) {
            try{
                val listener = bannerListener ?: return

                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: banner: verve: banner onAdLoadFailed: ${error.message}"
                )
                // The failure reason passed on is a formatError category string, not the raw SDK
                // message.
                listener.onAdViewAdLoadFailed(placementId, adRequestId, getLoadRequestTime(), formatError(error))
            }
            catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }

        }

        override fun onAdClick() {
            // Clicks and impressions are forwarded without logging; the null-safe call drops them
            // after destroyBanner.
            bannerListener?.onAdViewAdClicked()
        }

        override fun onAdImpression() {
            bannerListener?.onAdViewAdDisplayed()
        }

    }

    /**
     * Interstitial listener class
     */
    private inner class InterstitialListener2(private val placementId: String) : HyBidInterstitialAd.Listener {
        override fun onInterstitialLoaded() {

            try{
                val listener = interstitialListener ?: return

            Logger2.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: interstitial: verve: interstitial onInterstitialLoaded via HyBid"
            )
            setLoadSuccessTime()
            // Reports the request time of the most recent load of any format, read when this
            // callback runs.
            listener.onInterstitialAdLoaded(placementId, adRequestId, getLoadRequestTime())
        } catch (e: Exception) {
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
        }

        override fun onInterstitialLoadFailed(error: Throwable) {
            try {
                val listener = interstitialListener ?: return

                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: interstitial: verve: interstitial onInterstitialLoadFailed: ${error.message}"
                )
                // Passes the raw SDK message, or "Unknown error" when it is null, rather than a
                // formatError category.
                listener.onInterstitialAdLoadFailed(
                    placementId,
                    adRequestId,
                    getLoadRequestTime(),
                    error.message ?: "Unknown error"
                )
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onInterstitialImpression() {
            // The impression maps to a display event with null passed as its argument.
            interstitialListener?.onInterstitialAdDisplayed(null)
        }

        override fun onInterstitialClick() {
            interstitialListener?.onInterstitialAdClicked()
        }

        override fun onInterstitialDismissed() {
            // A dismissal is reported as the ad being hidden.
            interstitialListener?.onInterstitialAdHidden()
        }
    }

    /**
     * Rewarded listener class
     */
    private inner class RewardedListener2(private val placementId: String) : HyBidRewardedAd.Listener {
        override fun onRewardedLoaded() {
            try {
                val listener = rewardedListener ?: return

                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: rewarded: verve: rewarded onRewardedLoaded via HyBid"
                )
                setLoadSuccessTime()
                // Records the success time before notifying, in the same way as the other formats.
                listener.onRewardedAdLoaded(placementId, adRequestId, getLoadRequestTime())
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onRewardedLoadFailed(error: Throwable) {
            try {
                val listener = rewardedListener ?: return

                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: rewarded: verve: rewarded onRewardedLoadFailed: ${error.message}"
                )
                // Like the interstitial path, this sends the raw message or "Unknown error" when
                // the message is null.
                listener.onRewardedAdLoadFailed(
                    placementId,
                    adRequestId,
                    getLoadRequestTime(),
                    error.message ?: "Unknown error"
                )

            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onRewardedOpened() {
            // An opened ad is reported as displayed, with null as its argument.
            rewardedListener?.onRewardedAdDisplayed(null)
        }

        override fun onRewardedClosed() {
                // onUserRewarded goes out before onRewardedAdHidden, and only if onReward fired
                // since the last close. Resetting the flag keeps a later close without a reward
                // from reporting one.
                if (rewardEarned) {
                    rewardEarned = false
                    rewardedListener?.onUserRewarded()
                }
                rewardedListener?.onRewardedAdHidden()
            }

        override fun onRewardedClick() {
            rewardedListener?.onRewardedAdClicked()
        }

        override fun onReward() {
            // Only records the reward here; reporting waits for the close, so the listener sees
            // the reward before the hidden event.
            rewardEarned = true
        }
    }
}
