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
     * Completion comes through onInitialized, so setup may finish after init returns.
     */
    fun init(context: Context, appKey: String, crackleInitializationInfo: SdkConfig, onInitialized: () -> Unit)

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
     * Every load has the same shape: the SSP's placement id, the listener that hears the result,
     * onImpression (the loaded ad's impression), onRevenue (revenue the SSP reports), the price
     * the SSP is asked at, the bid payload (an in-app bid's token, or a house bid's values), the
     * page the app is on, the SSP's number setting for the unit, the request details, the seconds
     * the loaded ad stays cached, and the Crackle ad unit id it is cached under. A loaded ad goes
     * into the shared cache (AdRegistry.cacheAd). Banner loads also take a list of formats, a click
     * callback and whether to load the SSP's default format instead.
     */
    fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bidData: Any,
        pageUrl: String,
        sspSetting: Int,
        onClick: () -> Unit,
        requestData: Bundle,
        cacheTimeout: Int,
        useDefaultFormat: Boolean,
        crackleAdUnitId: String
    )

    /**
     * Takes the same parameters as loadBannerAd, plus measurementUrl.
     */
    fun loadUnifiedAd(
        context: Context,
        unifiedAdUnitId: String,
        adRequestFormat: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        onNoBid: () -> Unit,
        onBidValueCallback: (Double) -> Unit,
        crackleFinalPrice: Double,
        preBidParameters: Any,
        baseUrl: String,
        loadAdCount: Int,
        successCallback: () -> Unit,
        bundle: Bundle,
        bidTimeout: Int,
        allowedToLoadByDefault: Boolean,
        adUnitId: String,
        measurementUrl: String
    )


    /**
     * Takes no AdFormat list; onNoBid is the impression callback and onBidValueCallback the
     * revenue callback.
     */
    fun loadNativeAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdViewAdListener,
        onNoBid: () -> Unit,
        onBidValueCallback: (Double) -> Unit,
        crackleFinalPrice: Double,
        preBidParameters: Any,
        baseUrl: String,
        loadAdCount: Int,
        bundle: Bundle,
        bidTimeout: Int,
        crackleAdUnitId: String
    )

    /**
     * Reports through crackleAdListener, not through a return value.
     */
    fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bidData: Any,
        pageUrl: String,
        sspSetting: Int,
        requestData: Bundle,
        cacheTimeout: Int,
        crackleAdUnitId: String
    )

    /**
     * Rewarded loads take a CrackleUserRewardListener as well as the ad listener.
     */
    fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bidData: Any,
        pageUrl: String,
        sspSetting: Int,
        requestData: Bundle,
        cacheTimeout: Int,
        crackleAdUnitId: String
    )

    fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bidData: Any,
        pageUrl: String,
        sspSetting: Int,
        requestData: Bundle,
        cacheTimeout: Int,
        crackleAdUnitId: String
    )

    fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        bidData: Any,
        pageUrl: String,
        sspSetting: Int,
        requestData: Bundle,
        cacheTimeout: Int,
        crackleAdUnitId: String
    )

    /**
     * Returns the ViewGroup that holds the rendered native ad.
     */
    fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup?

    /**
     * Renders into views the caller already has: mainView, mediaView and clickableViews inside
     * container.
     */
    fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup?

    /**
     * Showing needs an Activity, and the ad is typed Any (the SSP's ad object from the cache).
     * The events come through the listener; impressionCallback reports the impression and
     * winNoticeCallback the revenue.
     */
    fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit
    )

    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        params: CrackleAdListener,
        impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit
    )

    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit
    )

    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit
    )


}

/*
 * The property forms of the getters above, as the loaders read them (ssp.name, ssp.isBidSupported).
 */
val SSP.name: String get() = getName()
val SSP.isCachingSupported: Boolean get() = isCachingSupported()
val SSP.isRewardedSupported: Boolean get() = isRewardedSupported()
val SSP.isRewardedInterstitialSupported: Boolean get() = isRewardedInterstitialSupported()
val SSP.isNativeAdSupported: Boolean get() = isNativeAdSupported()
val SSP.isDefaultAdUnitExists: Boolean get() = isDefaultAdUnitExists()
val SSP.isBidSupported: Boolean get() = isBidSupported()
