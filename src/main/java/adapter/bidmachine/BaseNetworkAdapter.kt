package adapter.bidmachine

import ad.util.Logger2
import ad.util.Utils as AdUtils
import android.app.Activity
import android.view.View
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.model.PlacementInfo
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The shared part of the external waterfall's InMobi, Vungle, GAM and Chartboost adapters. An
 * adapter loads one ad (a banner, an interstitial or a rewarded ad) and its results go to that
 * format's listener of the adapter's creation until the ad is destroyed. A network supplies its SDK
 * check, its banner's load and release and its full-screen ad's load, show and release; its
 * callbacks report through the onBanner* and onFullScreen* members.
 */
abstract class BaseNetworkAdapter(
    private val adUnitId: Int,
    /** The network's name in the log lines, e.g. "InMobi". */
    private val logName: String
) : AdNetworkAdapter {

    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0
    private var bannerView: View? = null
    private var creativeId: String? = null

    /**
     * The placement of this adapter's load, which the callbacks report.
     */
    private var requestedPlacementId = ""

    @Volatile
    private var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()
    @Volatile
    private var interstitialListener: ExternalInterstitialAdapter? = ExternalInterstitialAdapter.getInstance()
    @Volatile
    private var rewardedListener: ExternalRewardedAdapter? = ExternalRewardedAdapter.getInstance()

    /** Whether this adapter's full-screen ad is a rewarded one (else an interstitial). */
    private var rewarded = false

    /** Whether the network's SDK is ready for a load. */
    protected abstract fun isSdkReady(): Boolean

    /** Whether [placementId] can be a placement of the network; a load of any other is refused. */
    protected open fun isValidPlacement(placementId: String): Boolean = placementId.isNotEmpty()

    /** Runs before every load (e.g. to pass on the consent state of that moment). */
    protected open fun beforeLoad() {}

    /** Makes and keeps the banner for [placementId], with its callbacks wired to this adapter, and loads it. */
    protected abstract fun loadBanner(activity: Activity, placementId: String)

    /** Destroys and drops the banner. */
    protected abstract fun releaseBanner()

    /** Makes and keeps the interstitial or [rewarded] ad for [placementId], with its callbacks wired to this adapter, and loads it. */
    protected abstract fun loadFullScreen(activity: Activity, placementId: String, rewarded: Boolean)

    /** Shows the loaded full-screen ad; false when none is ready. */
    protected abstract fun showFullScreen(activity: Activity): Boolean

    /** Drops the full-screen ad. */
    protected abstract fun releaseFullScreen()

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) return false
        if (!isSdkReady()) return false
        if (!isValidPlacement(placementInfo.placementId)) return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: $logName: loading banner ad for placement: ${placementInfo.placementId}"
        )
        beforeLoad()

        requestedPlacementId = placementInfo.placementId
        setLoadRequestTime()
        loadBanner(activity, placementInfo.placementId)
        // true means only that the request went out; the result arrives through the listener.
        return true
    }

    /**
     * The banner [view] loaded ([event] names the callback in the log). The view is published
     * before the listener is told, so the banner can be handed out at once.
     */
    protected fun onBannerLoaded(event: String, view: View?, creativeId: String? = null) {
        try {
            val listener = bannerListener ?: return
            Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: $logName: banner $event")
            setLoadSuccessTime()
            this.creativeId = creativeId
            bannerView = view
            listener.onAdViewAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /** The banner load failed for [reason], e.g. "NO_FILL (No fill)". */
    protected fun onBannerLoadFailed(reason: String) {
        try {
            bannerListener?.onAdViewAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, reason)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    protected fun onBannerDisplayed() {
        bannerListener?.onAdViewAdDisplayed()
    }

    protected fun onBannerClicked() {
        bannerListener?.onAdViewAdClicked()
    }

    protected fun onBannerDisplayFailed(errorCode: Int) {
        bannerListener?.onAdViewAdDisplayFailed(errorCode)
    }

    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean = loadFullScreenAd(placementInfo, false)

    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean = loadFullScreenAd(placementInfo, true)

    private fun loadFullScreenAd(placementInfo: PlacementInfo, rewarded: Boolean): Boolean {
        if ((if (rewarded) rewardedListener else interstitialListener) == null) return false
        if (!isSdkReady()) return false
        if (!isValidPlacement(placementInfo.placementId)) return false
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: ${if (rewarded) "rewarded" else "interstitial"}: $logName: loading ad for placement: ${placementInfo.placementId}"
        )
        beforeLoad()

        this.rewarded = rewarded
        requestedPlacementId = placementInfo.placementId
        setLoadRequestTime()
        loadFullScreen(activity, placementInfo.placementId, rewarded)
        return true
    }

    /** No activity fails the show with -5001, no ready ad with -5603. */
    override fun showInterstitialAd(placementId: String) = showFullScreenAd()

    override fun showRewardedAd(placementId: String) = showFullScreenAd()

    private fun showFullScreenAd() {
        try {
            val activity = ActivityHolder.getInstance().activity ?: return onFullScreenDisplayFailed(-5001)
            if (!showFullScreen(activity)) onFullScreenDisplayFailed(-5603)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /** The full-screen ad loaded ([creativeId] when the network reports one). */
    protected fun onFullScreenLoaded(creativeId: String? = null) {
        try {
            setLoadSuccessTime()
            this.creativeId = creativeId
            if (rewarded) rewardedListener?.onRewardedAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
            else interstitialListener?.onInterstitialAdLoaded(requestedPlacementId, adUnitId, loadRequestTime)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /** The full-screen ad's load failed for [reason], e.g. "NO_FILL (No fill)". */
    protected fun onFullScreenLoadFailed(reason: String) {
        try {
            if (rewarded) rewardedListener?.onRewardedAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, reason)
            else interstitialListener?.onInterstitialAdLoadFailed(requestedPlacementId, adUnitId, loadRequestTime, reason)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    protected fun onFullScreenDisplayed() {
        if (rewarded) rewardedListener?.onRewardedAdDisplayed() else interstitialListener?.onInterstitialAdDisplayed()
    }

    protected fun onFullScreenDisplayFailed(errorCode: Int) {
        if (rewarded) rewardedListener?.onRewardedAdDisplayFailed(errorCode)
        else interstitialListener?.onInterstitialAdDisplayFailed(errorCode)
    }

    protected fun onFullScreenClicked() {
        if (rewarded) rewardedListener?.onRewardedAdClicked() else interstitialListener?.onInterstitialAdClicked()
    }

    /** The user earned the rewarded ad's reward; it comes before the ad is hidden. */
    protected fun onFullScreenRewarded() {
        if (rewarded) rewardedListener?.onUserRewarded()
    }

    protected fun onFullScreenHidden() {
        if (rewarded) rewardedListener?.onRewardedAdHidden() else interstitialListener?.onInterstitialAdHidden()
    }

    override fun destroyBanner() {
        try {
            releaseBanner()
            bannerView = null
            // Later banner callbacks are dropped and loadAdViewAd returns false.
            bannerListener = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
    }

    /** Later callbacks of the ad are dropped and a load returns false. */
    override fun destroyInterstitial() {
        releaseFullScreen()
        interstitialListener = null
    }

    override fun destroyRewarded() {
        releaseFullScreen()
        rewardedListener = null
    }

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
}

/**
 * The start of the SDK of a network that BaseNetworkAdapter serves, shared by the network's adapters: one start at a time, a
 * failed start may be retried, and the outcome is logged and tracked under the network's names
 * ([trackingName] e.g. "inmobi", [logName] e.g. "InMobi").
 */
class BannerNetworkSdk(private val trackingName: String, private val logName: String) {
    private val initStarted = AtomicBoolean(false)

    /** Tracks that the config lacks the network's app id. */
    fun trackNoAppId() {
        TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", trackingName, "no_app_id", "", "", "")
    }

    /** True when the caller is to start the SDK: no start is under way or done. */
    fun beginStart(): Boolean = initStarted.compareAndSet(false, true)

    /** Lets a later call start the SDK again. */
    fun allowRetry() {
        initStarted.set(false)
    }

    fun onStartSucceeded() {
        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: $logName: init success")
        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", trackingName, "success", "", "")
    }

    /** The start failed ([detail] goes to the log); a later call may start again. */
    fun onStartFailed(detail: Any?) {
        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: $logName: init fail: $detail")
        allowRetry()
        AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", trackingName, "fail", "", "")
    }

    /** Runs [update] of the privacy settings; a failure is only logged. */
    fun updatePrivacy(update: () -> Unit) {
        try {
            update()
        } catch (e: Exception) {
            Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: $logName: failed to update privacy settings: $e")
        }
    }
}
