/*
 * Bridges the BidMachine SDK into a custom mediation layer for banner, interstitial and rewarded
 * ads. The companion starts the SDK once, on the UI thread of the current activity, and its flag
 * gates every load and show call. Each load call checks its listener, the flag, the placement id
 * and an activity, then posts ad creation and a request with an optional price floor to the UI
 * thread, returning true before any result arrives. Inner listener classes turn SDK callbacks into
 * calls on the external adapters and store the loaded ad, load time and creative id that later
 * show, CPM and extra-info calls read. Destroy calls null the listener at once and post the ad
 * teardown to the UI thread.
 */
package adapter.bidmachine

import app.mediation.model.PlacementInfo
import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import ad.util.Utils
import android.app.Activity
import android.os.Bundle
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance holds at most one ad of each format; a new load overwrites the field for that
 * format, while the timing fields and not-shown counter stay readable by the mediation layer.
 */
class BidMachineAdapter(private val sourceId: Int) : AdNetworkAdapter {

    private var bannerView: BannerView? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var loadRequestTime: Long = 0L
    private var loadSuccessTime: Long = 0L
    private var notShownCount = 0
    /**
     * Copied from the constructor argument and passed back in every loaded and load-failed
     * callback.
     */
    private val mediationId: Int = sourceId

    /**
     * Volatile so a null written by destroyBanner on one thread is seen by callbacks running on
     * the UI thread; once null, loadAdViewAd returns false and banner events are dropped.
     */
    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()

    @Volatile
    private var interstitialListener: ExternalInterstitialAdapter? = ExternalInterstitialAdapter.getInstance()

    @Volatile
    private var rewardedListener: ExternalRewardedAdapter? = ExternalRewardedAdapter.getInstance()

    /**
     * Set by onAdRewarded and consumed in onAdClosed, so the reward is reported once per close and
     * just before the hidden event.
     */
    private var userRewarded = false
    /**
     * Holds only a creative_id entry; shared by all three formats and replaced only when a load
     * yields a valid creative id, so otherwise it keeps the last one stored.
     */
    private var creativeBundle: Bundle? = null

    companion object SdkInitializer {
        /**
         * Shared by all instances; true from the moment one call claims initialization, and reset
         * only when the app-id config or source id is missing, so a later call can retry.
         */
        private val initStarted = AtomicBoolean()

        fun initialize() {
            try {
                // With no current activity nothing is claimed, so a later call can still start the
                // SDK.
                val activity = ActivityHolder.getInstance().getActivity() ?: return

                // compareAndSet lets exactly one concurrent caller proceed; every other caller
                // returns without doing anything.
                if (initStarted.compareAndSet(false, true)) {
                    val appIdCache = CustomAdapterManager.instance.getCustomAdapterAppIdConfig()
                    if (appIdCache == null) {
                        initStarted.set(false)
                        return
                    }
                    val sourceId = appIdCache.getBidMachineSourceId()
                    // A null or empty id is tracked as an init failure with reason no_source_id
                    // before the flag is released.
                    if (sourceId.isNullOrEmpty()) {
                        AnalyticsTracker.sendCustomAdapterTracking(
                            "",
                            "init_callback",
                            "bidmachine",
                            "fail",
                            "no_source_id",
                            ""
                        )
                        initStarted.set(false)
                        return
                    }

                    // Initialization is posted to the UI thread, so this method returns before the
                    // SDK starts.
                    activity.runOnUiThread {
                        initSdk(activity, sourceId)
                    }
                }
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        private fun initSdk(activity: Activity, sourceId: String) {
            // Global SDK settings applied just before each initialize call: logging on, test mode
            // off.
            BidMachine.setLoggingEnabled(true)
            BidMachine.setTestMode(false)
            BidMachine.initialize(activity.applicationContext, sourceId, SdkInitCallback())
        }

        class SdkInitCallback : InitializationCallback {
            override fun onInitialized() {
                Logger2.instance.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: BidMachine: init success"
                )
                AnalyticsTracker.sendCustomAdapterTracking(
                    "",
                    "init_callback",
                    "bidmachine",
                    "success",
                    "",
                    ""
                )
                // The flag is already true from compareAndSet; this only reasserts it.
                initStarted.set(true)
            }
        }
    }

    /**
     * Overwritten by every load, so the time passed in callbacks belongs to the latest request.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = Utils.instance.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = Utils.instance.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    /**
     * Only changed here and never reset by this class.
     */
    override fun incrementNotShownCount() {
        notShownCount++
    }

    override fun getNotShowCount(): Int = notShownCount

    /**
     * Keeps only entries whose value is a String, so with the current bundle this is either empty
     * or one creative_id pair; a null bundle yields an empty map.
     */
    override fun getExtraInfo(): Map<String, String> {
        return creativeBundle?.let { bundle ->
            bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { value -> key to value } }.toMap()
        } ?: emptyMap()
    }

    // Ad formats: 1 = interstitial, 2 = banner, 3 = rewarded
    override fun getActualShownCpm(adFormat: Int): Double {
        // Returns the price the SDK reports for the winning bid, or -1.0 when the ad for that
        // format is null, has no auction result, or the format is unknown.
        return when (adFormat) {
            2 -> bannerView?.getAuctionResult()?.getPrice() ?: -1.0
            1 -> interstitialAd?.getAuctionResult()?.getPrice() ?: -1.0
            3 -> rewardedAd?.getAuctionResult()?.getPrice() ?: -1.0
            else -> -1.0
        }
    }

    /**
     * Returns true once the request is posted, not when the ad loads; the outcome arrives through
     * BannerEventListener.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (initStarted.get().not()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false

        Logger2.instance.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external banner: BidMachine: loading banner ad for placement: ${placementInfo.placementId}"
        )

        activity.runOnUiThread {
            // Tablets get 728x90 and other devices 320x50.
            val adSize = if (DeviceInfo.instance.isTablet()) BannerSize.Size_728x90 else BannerSize.Size_320x50
            // A new view is built for every load and the field is overwritten with it.
            bannerView = BannerView(activity.applicationContext)
            bannerView?.setListener(BannerEventListener(placementInfo.placementId))
            // Unlike the other formats, the request time is stamped here on the UI thread, just
            // before the request is built.
            setLoadRequestTime()
            val bannerRequest = buildBannerRequest(adSize, placementInfo)
            bannerView?.load(bannerRequest)
        }

        return true
    }

    override fun getBannerView(): Any? = bannerView

    /**
     * Same checks as the banner path, but the activity is resolved before the placement id is
     * checked, and the request time is stamped before posting to the UI thread.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialListener == null) return false
        if (initStarted.get().not()) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        if (placementInfo.placementId.isEmpty()) return false

        Logger2.instance.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: BidMachine: loading interstitial ad for placement: ${placementInfo.placementId}"
        )
        setLoadRequestTime()

        activity.runOnUiThread {
            interstitialAd = InterstitialAd(activity.applicationContext)
            interstitialAd?.setListener(InterstitialEventListener(placementInfo.placementId))
            val interstitialRequest = buildInterstitialRequest(placementInfo)
            interstitialAd?.load(interstitialRequest)
        }

        return true
    }

    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedListener == null) return false
        if (initStarted.get().not()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false

        Logger2.instance.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: BidMachine: loading rewarded ad for placement: ${placementInfo.placementId}"
        )
        setLoadRequestTime()

        activity.runOnUiThread {
            rewardedAd = RewardedAd(activity.applicationContext)
            rewardedAd?.setListener(RewardedEventListener(placementInfo.placementId))
            val rewardedRequest = buildRewardedRequest(placementInfo)
            rewardedAd?.load(rewardedRequest)
        }

        return true
    }

    override fun showInterstitialAd(placementId: String) {
        if (interstitialListener == null) return

        // An unstarted SDK reports -5603 and a missing activity -5001; otherwise showInterstitial
        // runs on the UI thread.
        if (!initStarted.get()) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val activity = ActivityHolder.getInstance().getActivity()
        if (activity == null) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        activity.runOnUiThread {
            showInterstitial()
        }
    }

    /**
     * Mirrors showInterstitialAd using the rewarded listener and ad.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedListener == null) return

        if (!initStarted.get()) {
            rewardedListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity = ActivityHolder.getInstance().getActivity()
        if (activity == null) {
            rewardedListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        activity.runOnUiThread {
            showRewarded()
        }
    }

    /**
     * The listener is nulled right away while the view teardown waits for the UI thread; with no
     * activity the view is not cleared, but the null listener still blocks new loads and silences
     * callbacks.
     */
    override fun destroyBanner() {
        try {
            val activity = ActivityHolder.getInstance().getActivity()
            activity?.runOnUiThread {
                clearBanner()
            }
            bannerListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
    }

    override fun destroyInterstitial() {
        try {
            val activity = ActivityHolder.getInstance().getActivity()
            activity?.runOnUiThread {
                clearInterstitial()
            }
            interstitialListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
    }

    override fun destroyRewarded() {
        try {
            val activity = ActivityHolder.getInstance().getActivity()
            activity?.runOnUiThread {
                clearRewarded()
            }
            rewardedListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
    }

    private fun extractCreativeId(auctionResult: AuctionResult?): String? {
        return auctionResult?.getCreativeId()
    }

    private fun buildBannerRequest(size: BannerSize, placementInfo: PlacementInfo): BannerRequest {
        val requestBuilder = BannerRequest.Builder()
        requestBuilder.setSize(size)
        // A positive CPM adds a floor one cent above it, e.g. cpm 1.50 gives a floor of 1.51, plus
        // a mediation_mode custom param; a zero or negative CPM sends neither.
        if (placementInfo.cpm > 0.0) {
            requestBuilder.setPriceFloorParams(
                PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01)
            )
            requestBuilder.setCustomParams(
                CustomParams().addParam("mediation_mode", "exampleCustomMediation")
            )
        }
        // Consent and US privacy are set globally on BidMachine rather than on the request, so
        // they are refreshed before each build.
        applyPrivacySettings()
        return requestBuilder.build()
    }

    /**
     * Same floor rule as the banner request, without a size.
     */
    private fun buildInterstitialRequest(placementInfo: PlacementInfo): InterstitialRequest {
        val requestBuilder = InterstitialRequest.Builder()
        if (placementInfo.cpm > 0.0) {
            requestBuilder.setPriceFloorParams(
                PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01)
            )
            requestBuilder.setCustomParams(
                CustomParams().addParam("mediation_mode", "exampleCustomMediation")
            )
        }
        applyPrivacySettings()
        return requestBuilder.build()
    }

    private fun buildRewardedRequest(placementInfo: PlacementInfo): RewardedRequest {
        val requestBuilder = RewardedRequest.Builder()
        if (placementInfo.cpm > 0.0) {
            requestBuilder.setPriceFloorParams(
                PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01)
            )
            requestBuilder.setCustomParams(
                CustomParams().addParam("mediation_mode", "exampleCustomMediation")
            )
        }
        applyPrivacySettings()
        return requestBuilder.build()
    }

    /**
     * Detaches the listener, destroys the view and drops the reference, so getBannerView and
     * getActualShownCpm then see null.
     */
    private fun clearBanner() {
        bannerView?.setListener(null)
        bannerView?.destroy()
        bannerView = null
    }

    private fun clearInterstitial() {
        interstitialAd?.setListener(null)
        interstitialAd?.destroy()
        interstitialAd = null
    }

    private fun clearRewarded() {
        rewardedAd?.setListener(null)
        rewardedAd?.destroy()
        rewardedAd = null
    }

    /**
     * An expired ad reports -5602; a missing ad or one that canShow rejects reports -5603; only
     * the remaining case calls show, whose outcome arrives through InterstitialEventListener.
     */
    private fun showInterstitial() {
        val ad = interstitialAd
        if (ad != null) {
            when {
                ad.isExpired() -> {
                    interstitialListener?.onInterstitialAdDisplayFailed(-5602)
                }
                ad.canShow().not() -> {
                    interstitialListener?.onInterstitialAdDisplayFailed(-5603)
                }
                else -> {
                    ad.show()
                }
            }
        } else {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Same decision order and codes as showInterstitial, reported to the rewarded listener.
     */
    private fun showRewarded() {
        val ad = rewardedAd
        if (ad != null) {
            when {
                ad.isExpired() -> {
                    rewardedListener?.onRewardedAdDisplayFailed(-5602)
                }
                ad.canShow().not() -> {
                    rewardedListener?.onRewardedAdDisplayFailed(-5603)
                }
                else -> {
                    ad.show()
                }
            }
        } else {
            rewardedListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    // Maps BidMachine error codes to readable error types
    private fun mapErrorMessage(error: BMError): String {
        // For example, code 103 with message m returns "NO_FILL (103: m)", and any unlisted code
        // such as 104 becomes UNSPECIFIED.
        val errorType = when (error.code) {
            107 -> "AD_EXPIRED"
            110 -> "BAD_REQUEST"
            101, 106, 108 -> "INTERNAL_ERROR"
            100 -> "NO_CONNECTION"
            103 -> "NO_FILL"
            109, 200 -> "SERVER_ERROR"
            102 -> "TIMEOUT"
            else -> "UNSPECIFIED"
        }
        return "$errorType (${error.code}: ${error.message})"
    }

    /**
     * Reads the current consent and do-not-sell flags from CustomAdapterManager on every call, so
     * a change between loads takes effect on the next request.
     */
    private fun applyPrivacySettings() {
        val customAdapterManager = CustomAdapterManager.instance
        BidMachine.setConsentConfig(customAdapterManager.getUserConsentStatus(), null)
        // IAB US privacy string: opted out of sale or not
        BidMachine.setUSPrivacyString(
            if (customAdapterManager.getDoNotSellStatus()) {
                "1YY-"
            } else {
                "1YN-"
            }
        )
    }

    /**
     * Each instance keeps the placement id of the load that created it, so its callbacks report
     * that id even after a newer load has started.
     */
    private inner class BannerEventListener(private val placementId: String) : BannerListener {
        override fun onAdImpression(bannerView: BannerView) {
            bannerListener?.onAdViewAdDisplayed()
        }

        override fun onAdLoaded(bannerView: BannerView) {
            try {
                setLoadSuccessTime()
                // The view passed to the callback replaces the field, and its auction result
                // supplies the creative id.
                this@BidMachineAdapter.bannerView = bannerView
                val creativeId = extractCreativeId(this@BidMachineAdapter.bannerView?.getAuctionResult())
                // A creative id that fails isValidString leaves creativeBundle unchanged.
                if (Utils.instance.isValidString(creativeId)) {
                    creativeBundle = Bundle(1).apply {
                        putString("creative_id", creativeId)
                    }
                }
                bannerListener?.onAdViewAdLoaded(placementId, mediationId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onAdClicked(bannerView: BannerView) {
            bannerListener?.onAdViewAdClicked()
        }

        override fun onAdExpired(bannerView: BannerView) {
            // Not reported to the listener
        }

        override fun onAdLoadFailed(bannerView: BannerView, error: BMError) {
            bannerListener?.onAdViewAdLoadFailed(placementId, mediationId, loadRequestTime, mapErrorMessage(error))
        }

        /**
         * Show failures go through the load-failed callback, with the same mapped message.
         */
        override fun onAdShowFailed(bannerView: BannerView, error: BMError) {
            bannerListener?.onAdViewAdLoadFailed(placementId, mediationId, loadRequestTime, mapErrorMessage(error))
        }
    }

    private inner class InterstitialEventListener(private val placementId: String) : InterstitialListener {
        override fun onAdImpression(interstitialAd: InterstitialAd) {
            // Extras are built from creativeBundle at impression time, so they reflect whichever
            // load last stored a creative id, and are null when none has.
            val eventExtras = creativeBundle?.let {
                it.keySet().associateWith { key -> it.getString(key) ?: "" }
            }
            interstitialListener?.onInterstitialAdDisplayed(eventExtras)
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            try {
                setLoadSuccessTime()
                this@BidMachineAdapter.interstitialAd = interstitialAd
                val creativeId = extractCreativeId(interstitialAd.getAuctionResult())
                if (Utils.instance.isValidString(creativeId)) {
                    creativeBundle = Bundle(1).apply {
                        putString("creative_id", creativeId)
                    }
                }
                interstitialListener?.onInterstitialAdLoaded(placementId, mediationId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
            interstitialListener?.onInterstitialAdHidden()
        }

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            interstitialListener?.onInterstitialAdClicked()
        }

        override fun onAdExpired(interstitialAd: InterstitialAd) {
            // Not reported to the listener
        }

        override fun onAdLoadFailed(interstitialAd: InterstitialAd, error: BMError) {
            interstitialListener?.onInterstitialAdLoadFailed(placementId, mediationId, loadRequestTime, mapErrorMessage(error))
        }

        /**
         * Passes the raw BMError code, unlike load failures, which get the mapped message.
         */
        override fun onAdShowFailed(interstitialAd: InterstitialAd, error: BMError) {
            interstitialListener?.onInterstitialAdDisplayFailed(error.code)
        }
    }

    /**
     * Same flow as the interstitial listener, plus reward tracking through userRewarded.
     */
    private inner class RewardedEventListener(private val placementId: String) : RewardedListener {
        override fun onAdImpression(rewardedAd: RewardedAd) {
            val eventExtras = creativeBundle?.let {
                it.keySet().associateWith { key -> it.getString(key) ?: "" }
            }
            rewardedListener?.onRewardedAdDisplayed(eventExtras)
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            try {
                setLoadSuccessTime()
                this@BidMachineAdapter.rewardedAd = rewardedAd
                val creativeId = extractCreativeId(rewardedAd.getAuctionResult())
                if (Utils.instance.isValidString(creativeId)) {
                    creativeBundle = Bundle(1).apply {
                        putString("creative_id", creativeId)
                    }
                }
                rewardedListener?.onRewardedAdLoaded(placementId, mediationId, loadRequestTime)
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
            // The reward is reported before the hidden event only if onAdRewarded ran, whatever
            // the finished flag says; the reset keeps it from carrying into the next show.
            if (userRewarded) {
                userRewarded = false
                rewardedListener?.onUserRewarded()
            }
            rewardedListener?.onRewardedAdHidden()
        }

        override fun onAdClicked(rewardedAd: RewardedAd) {
            rewardedListener?.onRewardedAdClicked()
        }

        override fun onAdExpired(rewardedAd: RewardedAd) {
            // Not reported to the listener
        }

        override fun onAdLoadFailed(rewardedAd: RewardedAd, error: BMError) {
            rewardedListener?.onRewardedAdLoadFailed(placementId, mediationId, loadRequestTime, mapErrorMessage(error))
        }

        /**
         * Only records the reward; delivery waits until the ad closes.
         */
        override fun onAdRewarded(rewardedAd: RewardedAd) {
            userRewarded = true
        }

        override fun onAdShowFailed(rewardedAd: RewardedAd, error: BMError) {
            rewardedListener?.onRewardedAdDisplayFailed(error.code)
        }
    }
}
