/*
 * Wraps the Inneractive ad SDK as a mediation adapter for banner, interstitial and rewarded ads,
 * and forwards each SDK event to the matching External*Adapter singleton. The companion's
 * initialize must run first. While InneractiveAdManager.wasInitialized() is false, every load
 * method returns false and every show method reports a display failure. Each load refreshes the
 * privacy values, creates a fresh ad spot with a unit controller, installs a request listener,
 * stamps loadRequestTime and fires the request. That listener later stamps loadSuccessTime and
 * reports success or failure. Showing a fullscreen ad attaches an events listener that forwards
 * impressions with any creative id, clicks, display errors and dismissal, and the destroy methods
 * release a spot and null its listener.
 */
package adapter.bidmachine

import ad.util.Utils as AdUtils
import ad.util.Logger2
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.model.PlacementInfo
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * One instance holds at most one spot per format. Loading a format again overwrites that format's
 * spot field, so the shared timestamps and impressionExtras reflect whichever format ran last.
 */
class FyberAdapter(
    private val adUnitId: Int
) : AdNetworkAdapter {

    /**
     * Both timestamps stay 0 until the first load. They are written only through
     * setLoadRequestTime and setLoadSuccessTime.
     */
    private var loadRequestTime: Long = 0L
    private var loadSuccessTime: Long = 0L

    /**
     * A copy of the constructor argument, passed as the ad unit index in every load success or
     * failure callback.
     */
    private val adUnitIndex: Int = adUnitId
    /**
     * Changed only by incrementNotShownCount and never reset inside this class.
     */
    private var notShownCount: Int = 0

    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    @Volatile
    private var interstitialListener: ExternalInterstitialAdapter? =
        ExternalInterstitialAdapter.getInstance()

    @Volatile
    private var rewardedListener: ExternalRewardedAdapter? = ExternalRewardedAdapter.getInstance()

    /**
     * Each spot is created by its load method and read by its show method (fullscreen) or by the
     * banner request callback. A destroy method sets it back to null.
     */
    private var bannerSpot: InneractiveAdSpot? = null
    private var interstitialSpot: InneractiveAdSpot? = null
    private var rewardedSpot: InneractiveAdSpot? = null
    private var bannerView: ViewGroup? = null
    /**
     * Shared by all three formats. It is replaced only when an impression carries a non-empty
     * creative id, so an earlier id survives an impression that has none.
     */
    private var impressionExtras: Bundle? = null
    /**
     * Set by markRewarded when the SDK grants a reward. It is consumed and cleared by the rewarded
     * onAdDismissed.
     */
    private var rewardGranted: Boolean = false

    companion object {
        /**
         * Returns quietly when there is no current activity, when the SDK is already initialized,
         * or when no app id config exists. Only an empty app id is tracked before returning.
         */
        fun initialize() {
            // Any exception from the steps below is logged through admonConfig rather than thrown
            // to the caller.
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                // This guard makes repeated calls harmless. Privacy values for later requests are
                // refreshed by each load method instead.
                if (InneractiveAdManager.wasInitialized()) {
                    return
                }
                val appIdConfig = CustomAdapterManager.getInstance().customAdapterAppIdConfig
                    ?: return
                val appId = appIdConfig.fyberAppId
                // Both null and "" count as missing. Either case sends a no_app_id tracking event
                // and skips initialization.
                if (appId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "fyber",
                        "no_app_id",
                        "",
                        "",
                        ""
                    )
                    return
                }
                // Applied before initialize so the SDK starts with the current consent and
                // do-not-sell state.
                updatePrivacySettings()
                InneractiveAdManager.setMediationName("acmeCustomMediation")
                InneractiveAdManager.setMediationVersion("1.0.0")
                // Initialization completes asynchronously. Until the callback reports success,
                // wasInitialized() can still be false, so loads issued meanwhile return false.
                InneractiveAdManager.initialize(
                    activity,
                    appId
                ) { status ->
                    handleInitResult(status)
                }
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Called from initialize and at the start of every load, so each request carries the
         * consent values CustomAdapterManager holds at that moment.
         */
        private fun updatePrivacySettings() {
            try {
                // Clearing first means each call starts from an empty state before the current
                // values are set.
                InneractiveAdManager.clearGdprConsentData()
                InneractiveAdManager.clearUSPrivacyString()
                InneractiveAdManager.setGdprConsent(CustomAdapterManager.getInstance().userConsentStatus)
                // Picks one of two fixed strings depending only on doNotSellStatus.
                val userPrivacyString = if (CustomAdapterManager.getInstance().doNotSellStatus) {
                    "1YY-"
                } else {
                    "1YN-"
                }
                InneractiveAdManager.setUSPrivacyString(userPrivacyString)
            } catch (e: Exception) {
                // A failure here is only logged. The calling load still continues and issues its
                // request.
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external fyber: failed to update privacy settings: $e"
                )
            }
        }

        /**
         * The status is nullable. Anything other than SUCCESSFULLY, null included, is logged and
         * tracked as "fail".
         */
        private fun handleInitResult(status: OnFyberMarketplaceInitializedListener.FyberInitStatus?) {
            if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: Fyber: init success"
                )
                ExternalFlowManager.sendCustomAdapterTracking(
                    "",
                    "init_callback",
                    "fyber",
                    "success",
                    "",
                    ""
                )
            } else {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: Fyber: init fail: $status"
                )
                ExternalFlowManager.sendCustomAdapterTracking(
                    "",
                    "init_callback",
                    "fyber",
                    "fail",
                    "",
                    ""
                )
            }
        }

        /**
         * Sets the flag that the next rewarded onAdDismissed turns into onUserRewarded. The reward
         * therefore reaches the listener at dismissal, not at the moment the SDK grants it.
         */
        private fun markRewarded(adapter: FyberAdapter, spot: InneractiveAdSpot?) {
            adapter.rewardGranted = true
        }
    }

    /**
     * A new listener is built for each banner load. Only the impression, click and display-error
     * events are forwarded; expand, collapse, resize and browser events are ignored.
     */
    private fun createBannerEventsListener(): InneractiveAdViewEventsListenerWithImpressionData {
        return object : InneractiveAdViewEventsListenerWithImpressionData {
            override fun onAdImpression(ad: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    val creativeId = impressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        // Bundle(1) holds the single creative_id entry. getExtraInfo reads it
                        // later because the banner display callback takes no extras.
                        impressionExtras = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    bannerListener?.onAdViewAdDisplayed()
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            /**
             * The SDK calls both overloads; only the one with ImpressionData does the reporting.
             */
            override fun onAdImpression(ad: InneractiveAdSpot) {}

            override fun onAdClicked(spot: InneractiveAdSpot) {
                bannerListener?.onAdViewAdClicked()
            }

            override fun onAdCollapsed(spot: InneractiveAdSpot) {}

            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                error: InneractiveUnitController.AdDisplayError
            ) {
                // Every display error, whatever its AdDisplayError value, is reported with the
                // same fixed code.
                bannerListener?.onAdViewAdDisplayFailed(-5603)
            }

            override fun onAdExpanded(spot: InneractiveAdSpot) {}

            override fun onAdResized(spot: InneractiveAdSpot) {}

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {}

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {}
        }
    }

    /**
     * Built at show time rather than at load time, so it only receives events from the spot that
     * is being shown.
     */
    private fun createInterstitialEventsListener():
        InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(ad: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    val creativeId = impressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        impressionExtras = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    // Turns the bundle into a map and replaces a null value with "". For example,
                    // a creative id "abc" yields {creative_id=abc}. The result is null when no
                    // creative id has been seen by any format.
                    val extras = impressionExtras?.let { bundle ->
                        bundle.keySet().associateWith { key ->
                            bundle.getString(key).orEmpty()
                        }
                    }
                    interstitialListener?.onInterstitialAdDisplayed(extras)
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            override fun onAdImpression(ad: InneractiveAdSpot) {}

            override fun onAdClicked(spot: InneractiveAdSpot) {
                interstitialListener?.onInterstitialAdClicked()
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {}

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {}

            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                error: InneractiveUnitController.AdDisplayError
            ) {
                interstitialListener?.onInterstitialAdDisplayFailed(-5603)
            }

            /**
             * Dismissal maps directly to onInterstitialAdHidden. No reward state is involved for
             * this format.
             */
            override fun onAdDismissed(spot: InneractiveAdSpot) {
                interstitialListener?.onInterstitialAdHidden()
            }
        }
    }

    /**
     * Matches the interstitial listener except for onAdDismissed, which also settles the reward
     * flag.
     */
    private fun createRewardedEventsListener():
        InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(ad: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    val creativeId = impressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        impressionExtras = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    val extras = impressionExtras?.let { bundle ->
                        bundle.keySet().associateWith { key ->
                            bundle.getString(key).orEmpty()
                        }
                    }
                    rewardedListener?.onRewardedAdDisplayed(extras)
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            override fun onAdImpression(ad: InneractiveAdSpot) {}

            override fun onAdClicked(spot: InneractiveAdSpot) {
                rewardedListener?.onRewardedAdClicked()
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {}

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {}

            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                error: InneractiveUnitController.AdDisplayError
            ) {
                rewardedListener?.onRewardedAdDisplayFailed(-5603)
            }

            /**
             * The order is reward first, then hidden. If the SDK granted a reward during playback,
             * the listener sees onUserRewarded followed by onRewardedAdHidden. Clearing the flag
             * keeps a later ad from reusing the reward.
             */
            override fun onAdDismissed(spot: InneractiveAdSpot) {
                if (rewardGranted) {
                    rewardGranted = false
                    rewardedListener?.onUserRewarded()
                }
                rewardedListener?.onRewardedAdHidden()
            }
        }
    }

    /**
     * Collapses SDK error codes into a coarse reason and keeps the original name. For example,
     * LOAD_TIMEOUT gives "TIMEOUT (LOAD_TIMEOUT)", and an unlisted code gives "INTERNAL_ERROR
     * (<name>)".
     */
    private fun toErrorReason(code: InneractiveErrorCode): String {
        val reason = when (code) {
            InneractiveErrorCode.NO_FILL -> "NO_FILL"
            InneractiveErrorCode.SERVER_INTERNAL_ERROR -> "SERVER_ERROR"
            InneractiveErrorCode.SERVER_INVALID_RESPONSE -> "BAD_REQUEST"
            InneractiveErrorCode.CONNECTION_TIMEOUT,
            InneractiveErrorCode.LOAD_TIMEOUT,
            InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> "TIMEOUT"
            InneractiveErrorCode.CONNECTION_ERROR -> "NO_CONNECTION"
            InneractiveErrorCode.SDK_NOT_INITIALIZED,
            InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> "NOT_INITIALIZED"
            else -> "INTERNAL_ERROR"
        }
        return "$reason (${code.name})"
    }

    /**
     * Returns the RelativeLayout created by the last loadAdViewAd. It is null before any banner
     * load and after destroyBanner.
     */
    override fun getBannerView(): Any? {
        return bannerView
    }

    /**
     * Unlike the fullscreen display callbacks, this drops keys whose value is null instead of
     * mapping them to "". It returns an empty map when no impression has recorded a creative id.
     */
    override fun getExtraInfo(): Map<String, String> {
        val extras = impressionExtras ?: return emptyMap()
        return extras.keySet()
            .mapNotNull { key ->
                extras.getString(key)?.let { key to it }
            }
            .toMap()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    /**
     * Also called from each load just before requestAd, so every load overwrites the previous
     * request time.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = AdUtils.currentTimestamp
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * Called from the success callbacks only; failures leave the previous value in place.
     */
    override fun setLoadSuccessTime() {
        loadSuccessTime = AdUtils.currentTimestamp
    }

    override fun getNotShowCount(): Int {
        return notShownCount
    }

    override fun incrementNotShownCount() {
        notShownCount += 1
    }

    /**
     * A true result only means a request was sent. The real outcome arrives later through
     * onAdViewAdLoaded or onAdViewAdLoadFailed. A false result sends no callback at all.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        val activity = ActivityHolder.getInstance().activity ?: return false
        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external banner: Fyber: loading banner ad for placement: ${placementInfo.placementId}"
        )

        // Update privacy settings before loading
        updatePrivacySettings()

        // A new controller and container are created for each load, and the success callback
        // captures this controller to bind the view.
        val controller = InneractiveAdViewUnitController()
        controller.setEventsListener(createBannerEventsListener())
        // The container is created before the request so getBannerView has a view to return as
        // soon as the load succeeds.
        bannerView = RelativeLayout(activity)

        bannerSpot = InneractiveAdSpotManager.get().createSpot()
        bannerSpot?.addUnitController(controller)

        bannerSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                try {
                    // Returns silently if destroyBanner ran while the request was in flight.
                    val listener = bannerListener ?: return
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: banner: Fyber: banner onAdLoaded"
                    )
                    setLoadSuccessTime()
                    // Reads the bannerSpot field, not the callback's spot. If the field was
                    // cleared or replaced, the callback reports "Invalid load state" instead of
                    // binding.
                    if (bannerSpot?.isReady == true && bannerView != null) {
                        controller.bindView(bannerView)
                        // loadRequestTime is read when the callback runs, so a newer load of any
                        // format in between changes the reported value.
                        listener.onAdViewAdLoaded(spot.requestedSpotId, adUnitIndex, loadRequestTime)
                    } else {
                        listener.onAdViewAdLoadFailed(
                            spot.requestedSpotId,
                            adUnitIndex,
                            loadRequestTime,
                            "Invalid load state"
                        )
                    }
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot,
                error: InneractiveErrorCode
            ) {
                try {
                    bannerListener?.onAdViewAdLoadFailed(
                        spot.requestedSpotId,
                        adUnitIndex,
                        loadRequestTime,
                        toErrorReason(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }
        })

        // Stamped immediately before requestAd so the time is already set when a callback reads
        // it.
        setLoadRequestTime()
        val request = InneractiveAdRequest(placementInfo.placementId)
        bannerSpot?.requestAd(request)
        return true
    }

    /**
     * Follows the same contract as loadAdViewAd. The activity is only checked for presence here,
     * because it is needed later by showInterstitialAd.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }
        ActivityHolder.getInstance().activity ?: return false

        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: Fyber: loading interstitial ad for placement: ${placementInfo.placementId}"
        )

        // Update privacy settings before loading
        updatePrivacySettings()

        interstitialSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        // Adds video content support to the fullscreen controller. The events listener is attached
        // later, in showInterstitialAd.
        controller.addContentController(InneractiveFullscreenVideoContentController())
        interstitialSpot?.addUnitController(controller)

        interstitialSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                try {
                    val listener = interstitialListener ?: return
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: interstitial: Fyber: interstitial onAdLoaded"
                    )
                    setLoadSuccessTime()
                    // Only the stored spot reaches the show path; no view binding or readiness
                    // check happens at load time.
                    listener.onInterstitialAdLoaded(
                        spot.requestedSpotId,
                        adUnitIndex,
                        loadRequestTime
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot,
                error: InneractiveErrorCode
            ) {
                try {
                    interstitialListener?.onInterstitialAdLoadFailed(
                        spot.requestedSpotId,
                        adUnitIndex,
                        loadRequestTime,
                        toErrorReason(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }
        })

        setLoadRequestTime()
        val request = InneractiveAdRequest(placementInfo.placementId)
        interstitialSpot?.requestAd(request)
        return true
    }

    /**
     * Mirrors loadInterstitialAd. The only differences are the check order (placement id before
     * activity) and the rewarded listener callbacks.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: Fyber: loading rewarded ad for placement: ${placementInfo.placementId}"
        )

        // Update privacy settings before loading
        updatePrivacySettings()

        // Overwrites any earlier rewarded spot reference. showRewardedAd always uses the newest
        // one.
        rewardedSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        controller.addContentController(InneractiveFullscreenVideoContentController())
        rewardedSpot?.addUnitController(controller)

        rewardedSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                try {
                    val listener = rewardedListener ?: return
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: rewarded: Fyber: onAdLoaded"
                    )
                    setLoadSuccessTime()
                    listener.onRewardedAdLoaded(spot.requestedSpotId, adUnitIndex, loadRequestTime)
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot,
                error: InneractiveErrorCode
            ) {
                try {
                    rewardedListener?.onRewardedAdLoadFailed(
                        spot.requestedSpotId,
                        adUnitIndex,
                        loadRequestTime,
                        toErrorReason(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(e)
                }
            }
        })

        setLoadRequestTime()
        val request = InneractiveAdRequest(placementInfo.placementId)
        rewardedSpot?.requestAd(request)
        return true
    }

    /**
     * Passes -5603 when the SDK is not initialized or no ready spot exists, and -5001 when there
     * is no activity. With a null listener it returns without any callback.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        val activity = ActivityHolder.getInstance().activity ?: run {
            interstitialListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        // The local copy lets the null and isReady checks smart-cast even though the field is
        // mutable.
        val spot = interstitialSpot
        if (spot == null || !spot.isReady) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        // If the selected controller is not an InneractiveFullscreenUnitController, the cast
        // yields null and nothing is shown or reported.
        val controller = spot.selectedUnitController as? InneractiveFullscreenUnitController
        // The events listener is installed just before show, so impression, click and dismissal
        // events come from this presentation.
        controller?.setEventsListener(createInterstitialEventsListener())
        controller?.show(activity)
    }

    /**
     * Uses the same failure codes and checks as showInterstitialAd, and additionally wires reward
     * tracking.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            rewardedListener?.onRewardedAdDisplayFailed(-5603)
            return
        }
        val activity = ActivityHolder.getInstance().activity ?: run {
            rewardedListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        val spot = rewardedSpot
        if (spot == null || !spot.isReady) {
            rewardedListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val controller = spot.selectedUnitController as? InneractiveFullscreenUnitController
        controller?.setEventsListener(createRewardedEventsListener())
        // The SDK's reward callback only raises rewardGranted. onUserRewarded is delivered later,
        // from onAdDismissed.
        controller?.setRewardedListener { rewarded -> markRewarded(this, rewarded) }
        controller?.show(activity)
    }

    /**
     * The listener is assigned only at construction, so nulling it here makes loadAdViewAd return
     * false for the rest of this instance's life. An exception from destroy skips the remaining
     * resets.
     */
    override fun destroyBanner() {
        try {
            bannerSpot?.destroy()
            bannerSpot = null
            bannerView = null
            bannerListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Releases the interstitial spot and nulls the listener, so later interstitial loads return
     * false and shows return without a callback.
     */
    override fun destroyInterstitial() {
        try {
            interstitialSpot?.destroy()
            interstitialSpot = null
            interstitialListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Same as destroyInterstitial for the rewarded format. rewardGranted is left as it is.
     */
    override fun destroyRewarded() {
        try {
            rewardedSpot?.destroy()
            rewardedSpot = null
            rewardedListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }
}
