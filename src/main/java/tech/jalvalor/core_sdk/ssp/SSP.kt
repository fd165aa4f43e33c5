package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Contract for one ad source: capability checks plus load and show calls for each ad format.
 */
interface SSP {
    /**
     * Completion comes through onInitialized, so setup may finish after init returns; the
     * SdkConfig may be null.
     */
    fun init(context: Context, appKey: String, crackleInitializationInfo: SdkConfig?, onInitialized: () -> Unit)

    fun getName(): String

    fun isCachingSupported(): Boolean

    fun isAppOpenSupported(): Boolean

    fun isInterstitialSupported(): Boolean

    fun isRewardedSupported(): Boolean

    fun isRewardedInterstitialSupported(): Boolean

    fun isNativeAdSupported(): Boolean
    /**
     * Unlike the other capability checks, banner support depends on the AdFormat asked for.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean

    fun isDefaultAdUnitExists(): Boolean

    fun registerWebView(webView: WebView)

    /**
     * The banner is typed Any, so its concrete type is left to each implementation.
     */
    fun destroyBannerAd(any: Any)

    fun destroyNativeAd(ad: CrackleNativeAd)

    fun canSetFloorPrice(): Boolean

    fun isBidSupported(): Boolean

    /**
     * Returns nothing; a bid result can reach the caller only through crackleInAppListener.
     */
    fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        showCountdown: Boolean,
        crackleSdkVersion: String,
        crackleInAppListener: CrackleInAppListener
    )

    /**
     * Results arrive through onCppLoaded or onFailedToLoad, and onCppShown reports the show.
     * adFormat is a list, so one call can cover several formats.
     */
    fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onCppLoaded: () -> Unit,
        onFailedToLoad: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        bannerRefreshRate: Any?,
        serverAuctionBidInfo: String?,
        adLoadTimeoutInMillis: Int,
        onCppShown: () -> Unit,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        enableAutoRefresh: Boolean,
        customBidJsTemplate: String
    )

    /**
     * Takes the same parameters as loadBannerAd, plus startOnFormat.
     */
    fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onCppLoaded: () -> Unit,
        onFailedToLoad: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        bannerRefreshRate: Any?,
        serverAuctionBidInfo: String?,
        adLoadTimeoutInMillis: Int,
        onCppShown: () -> Unit,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        enableAutoRefresh: Boolean,
        customBidJsTemplate: String,
        startOnFormat: String
    )


    /**
     * Takes no AdFormat list; success and failure come back through onCppLoaded and
     * onFailedToLoad.
     */
    fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onCppLoaded: () -> Unit,
        onFailedToLoad: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        adLoadTimeoutInMillis: Any?,
        serverAuctionBidInfo: String?,
        nativeAdMarkup: Int,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        isAdaptiveNative: String
    )

    /**
     * Reports through onAdLoaded or onAdLoadFailed, not through a return value.
     */
    fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onAdLoaded: () -> Unit,
        onAdLoadFailed: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        adLoadTimeoutInMillis: Any?,
        serverAuctionBidInfo: String?,
        nativeAdMarkup: Int,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        isInterstitialSplash: String
    )

    /**
     * Rewarded loads take a CrackleUserRewardListener as well as the ad listener.
     */
    fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdLoaded: () -> Unit,
        onAdLoadFailed: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        adLoadTimeoutInMillis: Any?,
        serverAuctionBidInfo: String?,
        nativeAdMarkup: Int,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        vastExoPlayerExts: String
    )

    fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdLoaded: () -> Unit,
        onAdLoadFailed: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        adLoadTimeoutInMillis: Any?,
        serverAuctionBidInfo: String?,
        nativeAdMarkup: Int,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        vastExoPlayerMax: String
    )

    fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onAdLoaded: () -> Unit,
        onAdLoadFailed: (CrackleAdError) -> Unit,
        maximumRTBWaitTimeInMillis: Double,
        adLoadTimeoutInMillis: Any?,
        serverAuctionBidInfo: String?,
        moPubAdMarkup: Int,
        crackleUserReward: Bundle?,
        configuredCorrelationId: Int,
        vastExoPlayerSdk: String
    )

    /**
     * Returns the ViewGroup that holds the rendered native ad.
     */
    fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup

    /**
     * Renders into views the caller already has: mainView, mediaView and clickableViews inside
     * container.
     */
    fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View,
        container: ViewGroup,
        mediaView: View,
        clickableViews: List<View>
    ): ViewGroup

    /**
     * Showing needs an Activity, and the ad is typed Any. The result comes through onAdShown or
     * onFailedToShow.
     */
    fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdShown: () -> Unit,
        onFailedToShow: (CrackleAdError) -> Unit
    )

    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdShown: () -> Unit,
        onFailedToShow: (CrackleAdError) -> Unit
    )

    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdShown: () -> Unit,
        onFailedToShow: (CrackleAdError) -> Unit
    )

    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdShown: () -> Unit,
        onFailedToShow: (CrackleAdError) -> Unit
    )


}
