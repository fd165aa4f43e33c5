/*
 * Adapts the RTB banner, interstitial and rewarded ad stack to the SSP interface as a single
 * process-wide object with no fields of its own. Capability flags tell callers which entry points
 * do work. Each working load, show or destroy call returns at once and launches a one-shot task in
 * the process lifecycle scope, passing this object along to the task. Banner loads and banner
 * teardown run on the main dispatcher, while init, interstitial and rewarded work runs on IO. The
 * internal helpers at the end build a shared-format error and the banner size lists.
 */
package ad.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.format.AdSize

object SspAdapter : SSP {
    /**
     * Only interstitial, rewarded and banner formats report support. Rewarded interstitial, app
     * open and native report false, and their load and show methods below do nothing or return an
     * empty layout.
     */
    override fun isInterstitialSupported(): Boolean = true
    override fun isRewardedSupported(): Boolean = true
    override fun isRewardedInterstitialSupported(): Boolean = false
    override fun isAppOpenSupported(): Boolean = false
    override fun isDefaultAdUnitExists(): Boolean = true
    override fun canSetFloorPrice(): Boolean = true
    override fun isNativeAdSupported(): Boolean = false

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        // B, U, LB and LU are matched with is, so any instance passes, such as the fresh
        // AdFormat.U() built in loadUnifiedAd. RB, RU, LeB and LeU are compared by equality as
        // single values, and any other format returns false.
        return adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB
                || adFormat is AdFormat.LU || adFormat == AdFormat.RB || adFormat == AdFormat.RU
                || adFormat == AdFormat.LeB || adFormat == AdFormat.LeU
    }

    override fun isCachingSupported(): Boolean = false
    /**
     * With bidding and caching reported off, getBid below has an empty body and reports nothing to
     * its listener.
     */
    override fun isBidSupported(): Boolean = false
    override fun getName(): String = 10.toString()

    override fun init(
        context: Context,
        appKey: String,
        crackleInitializationInfo: SdkConfig,
        onInitialized: () -> Unit
    ) {
        // Returns immediately. Initialization runs on IO in the process-wide lifecycle scope,
        // which is not tied to any activity, and onInitialized is handed to
        // CrackleRtbInitCoroutine instead of being called here.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            CrackleRtbInitCoroutine(context, onInitialized).initialize()
        }
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        // Native ads are reported unsupported, so both native show methods return a new empty
        // FrameLayout instead of a bound view.
        return FrameLayout(context)
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        iconView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        privacyData: Bundle,
        adTimeout: Int,
        extraInfo: String
    ) {

    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {

    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bannerContainer: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        onClicked: () -> Unit,
        privacyData: Bundle,
        adTimeout: Int,
        defaultAdFormat: Boolean,
        extraInfo: String,
        secondaryInfo: String
    ) {
        // When defaultAdFormat is true, the caller's adFormats list is discarded and a single
        // fresh AdFormat.U() is used. loadBannerAd below does the same with AdFormat.B(), and
        // otherwise the two methods start the same RtbBannerLoadTask.
        val adFormatsLocal = if (defaultAdFormat) listOf(AdFormat.U()) else adFormats
        // Banner loading is launched on the main dispatcher, unlike the interstitial and rewarded
        // loads, which go to IO. Price, adTimeout, extraInfo and the impression and revenue
        // callbacks pass straight through.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            RtbBannerLoadTask(
                adUnitId,
                context,
                adFormatsLocal,
                price,
                listener,
                this@SspAdapter,
                impressionCallback,
                adTimeout,
                extraInfo,
                onRevenue
            ).load()
        }
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bannerContainer: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        onClicked: () -> Unit,
        privacyData: Bundle,
        adTimeout: Int,
        defaultAdFormat: Boolean,
        extraInfo: String
    ) {
        // With defaultAdFormat false, the caller's list is passed on unchanged, whatever formats
        // it holds, including ones isBannerAdSupported rejects.
        val adFormatsLocal = if (defaultAdFormat) listOf(AdFormat.B()) else adFormats
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            RtbBannerLoadTask(
                adUnitId,
                context,
                adFormatsLocal,
                price,
                listener,
                this@SspAdapter,
                impressionCallback,
                adTimeout,
                extraInfo,
                onRevenue
            ).load()
        }
    }

    override fun destroyBannerAd(ad: Any) {
        // Banner teardown goes through AnalyticsTracker on the main dispatcher. ad is typed Any,
        // and no type check happens here before it is handed over.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            AnalyticsTracker(ad).destroy()
        }
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        privacyData: Bundle,
        adTimeout: Int,
        extraInfo: String
    ) {
        // The task receives adUnitId, context, price, the listener, adTimeout, extraInfo and
        // onRevenue, and no other argument reaches it. The call returns without waiting for the
        // load.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            RtbInterstitialLoader(
                adUnitId,
                context,
                price,
                crackleAdListener,
                this@SspAdapter,
                adTimeout,
                extraInfo,
                onRevenue
            ).load()
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        privacyData: Bundle,
        adTimeout: Int,
        extraInfo: String
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            // The reward listener is not given to the load task; it reaches the ad only at show
            // time, through showRewardedAd.
            RtbRewardedLoadTask(
                adUnitId,
                context,
                price,
                crackleAdListener,
                this@SspAdapter,
                adTimeout,
                extraInfo,
                onRevenue
            ).load()
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        privacyData: Bundle,
        adTimeout: Int,
        extraInfo: String
    ) {

    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        data: Any,
        adUnitIndex: String,
        adNetworkIndex: Int,
        privacyData: Bundle,
        adTimeout: Int,
        extraInfo: String
    ) {
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidFloor: Double,
        enableCaching: Boolean,
        extraInfo: String,
        crackleInAppListener: CrackleInAppListener
    ) {
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onDismissed: () -> Unit,
        callback: (Double) -> Unit
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            // ShowInterstitialTask receives the activity and onDismissed, and this launch returns
            // before the ad is shown.
            ShowInterstitialTask(ad, activity, crackleAdListener, this@SspAdapter, onDismissed).show()
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDismissed: () -> Unit,
        callback: (Double) -> Unit
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            // UserProfile is the rewarded show step and the one place the reward listener is
            // passed, together with onDismissed.
            UserProfile(ad, activity, crackleAdListener, this@SspAdapter, onDismissed, crackleUserRewardListener).show()
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDismissed: () -> Unit,
        callback: (Double) -> Unit
    ) {

    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onDismissed: () -> Unit,
        callback: (Double) -> Unit
    ) {
    }

    override fun registerWebView(webView: WebView) {

    }

    /**
     * A new AdsError with code -1 and message "Internal Error" is built on every call, so callers
     * never share one instance.
     */
    internal fun createInternalError(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    // Banner sizes requested for the given ad format
    internal fun getAdSizes(adFormat: AdFormat): List<AdSize> {
        return buildList {
            // The when mixes is checks for B, U, LB and LU with value matches for RB, RU, LeB and
            // LeU, mirroring isBannerAdSupported. Sizes are added in listed order; for example, LB
            // or LU gives four entries: LARGE_BANNER, BANNER, 300x100 and 300x50.
            when (adFormat) {
                is AdFormat.B, is AdFormat.U -> {
                    add(AdSize.BANNER)
                    add(AdSize.CUSTOM_BANNER(300, 50))
                }

                is AdFormat.LB, is AdFormat.LU -> {
                    add(AdSize.LARGE_BANNER)
                    add(AdSize.BANNER)
                    add(AdSize.CUSTOM_BANNER(300, 100))
                    add(AdSize.CUSTOM_BANNER(300, 50))
                }

                AdFormat.RB, AdFormat.RU -> {
                    add(AdSize.RECTANGLE_BANNER)
                    add(AdSize.CUSTOM_BANNER(300, 100))
                    add(AdSize.CUSTOM_BANNER(300, 50))
                }

                AdFormat.LeB, AdFormat.LeU -> {
                    // LeB and LeU get a single size with no fallback.
                    add(AdSize.LEADERBOARD_BANNER)
                }

                else -> {
                    // Any format not matched above, including every format isBannerAdSupported
                    // rejects, gets BANNER alone.
                    add(AdSize.BANNER)
                }
            }
        }
    }
}
