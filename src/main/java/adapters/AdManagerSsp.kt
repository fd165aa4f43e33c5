package adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import ad.adapter.AdManagerBannerLoader
import ad.adapter.AdMobAppOpenLoadCallback
import ad.adapter.AdMobFullScreenCallback
import ad.adapter.AdMobRewardedInterstitialCallback
import ad.adapter.AdMobRewardedLoadCallback
import ad.adapter.InterstitialLoadCallback
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * SSP "3": Google Ad Manager (Google Mobile Ads). Every format loads at the price it is asked at,
 * sent as the request's floor; loaded ads are cached by the ad.adapter callbacks, and revenue
 * comes from the ads' paid events. It does not bid.
 */
object AdManagerSsp : SSP {

    override fun getName(): String = "3"

    override fun init(context: Context, appKey: String, crackleInitializationInfo: SdkConfig, onInitialized: () -> Unit) {
        MobileAds.initialize(context) { onInitialized() }
    }

    override fun isCachingSupported(): Boolean = true
    override fun isAppOpenSupported(): Boolean = true
    override fun isInterstitialSupported(): Boolean = true
    override fun isRewardedSupported(): Boolean = true
    override fun isRewardedInterstitialSupported(): Boolean = true
    override fun isNativeAdSupported(): Boolean = true
    override fun isDefaultAdUnitExists(): Boolean = false
    override fun canSetFloorPrice(): Boolean = true
    override fun isBidSupported(): Boolean = false

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = getAdSizes(adFormat, null).isNotEmpty()

    override fun registerWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
    }

    override fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat, floorPrice: Double, showCountdown: Boolean,
        crackleSdkVersion: String, crackleInAppListener: CrackleInAppListener,
    ) {
        crackleInAppListener.zzbf(AdsError(-1, "SSP 3 does not bid"))
    }

    override fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit, onRevenue: (Double) -> Unit, price: Double, bidData: Any, pageUrl: String,
        sspSetting: Int, onClick: () -> Unit, requestData: Bundle, cacheTimeout: Int, useDefaultFormat: Boolean,
        crackleAdUnitId: String,
    ) {
        val formats = if (useDefaultFormat) listOf(AdFormat.B()) else adFormat
        AdManagerBannerLoader.loadAdRequest(
            formats, this, price, adUnitId, requestData, context, adUnitId, crackleAdViewAdListener,
            cacheTimeout, crackleAdUnitId, onRevenue, onImpression
        )
    }

    override fun loadUnifiedAd(
        context: Context, unifiedAdUnitId: String, adRequestFormat: List<AdFormat>, listener: CrackleAdViewAdListener,
        onNoBid: () -> Unit, onBidValueCallback: (Double) -> Unit, crackleFinalPrice: Double, preBidParameters: Any,
        baseUrl: String, loadAdCount: Int, successCallback: () -> Unit, bundle: Bundle, bidTimeout: Int,
        allowedToLoadByDefault: Boolean, adUnitId: String, measurementUrl: String,
    ) {
        val formats = if (allowedToLoadByDefault) listOf(AdFormat.U()) else adRequestFormat
        AdManagerBannerLoader.loadAdRequest(
            formats, this, crackleFinalPrice, unifiedAdUnitId, bundle, context, unifiedAdUnitId, listener,
            bidTimeout, adUnitId, onBidValueCallback, onNoBid
        )
    }

    override fun loadNativeAd(
        context: Context, adUnitId: String, listener: CrackleAdViewAdListener, onNoBid: () -> Unit,
        onBidValueCallback: (Double) -> Unit, crackleFinalPrice: Double, preBidParameters: Any, baseUrl: String,
        loadAdCount: Int, bundle: Bundle, bidTimeout: Int, crackleAdUnitId: String,
    ) {
        AdManagerBannerLoader.loadAdRequest(
            listOf(AdFormat.N), this, crackleFinalPrice, adUnitId, bundle, context, adUnitId, listener,
            bidTimeout, crackleAdUnitId, onBidValueCallback, onNoBid
        )
    }

    override fun loadInterstitialAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, onImpression: () -> Unit,
        onRevenue: (Double) -> Unit, price: Double, bidData: Any, pageUrl: String, sspSetting: Int,
        requestData: Bundle, cacheTimeout: Int, crackleAdUnitId: String,
    ) {
        InterstitialAd.load(
            context, adUnitId, buildRequest(price, adUnitId, requestData, ""),
            InterstitialLoadCallback(price, cacheTimeout, context, crackleAdUnitId, onRevenue, crackleAdListener, this)
        )
    }

    override fun loadRewardedAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, onImpression: () -> Unit, onRevenue: (Double) -> Unit,
        price: Double, bidData: Any, pageUrl: String, sspSetting: Int, requestData: Bundle, cacheTimeout: Int,
        crackleAdUnitId: String,
    ) {
        RewardedAd.load(
            context, adUnitId, buildRequest(price, adUnitId, requestData, ""),
            AdMobRewardedLoadCallback(price, cacheTimeout, context, crackleAdUnitId, onRevenue, crackleAdListener, this)
        )
    }

    override fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, onImpression: () -> Unit, onRevenue: (Double) -> Unit,
        price: Double, bidData: Any, pageUrl: String, sspSetting: Int, requestData: Bundle, cacheTimeout: Int,
        crackleAdUnitId: String,
    ) {
        RewardedInterstitialAd.load(
            context, adUnitId, buildRequest(price, adUnitId, requestData, ""),
            AdMobRewardedInterstitialCallback(price, cacheTimeout, context, crackleAdUnitId, onRevenue, crackleAdListener, this)
        )
    }

    override fun loadAppOpenAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, onImpression: () -> Unit,
        onRevenue: (Double) -> Unit, price: Double, bidData: Any, pageUrl: String, sspSetting: Int,
        requestData: Bundle, cacheTimeout: Int, crackleAdUnitId: String,
    ) {
        AppOpenAd.load(
            context, adUnitId, buildRequest(price, adUnitId, requestData, ""),
            AdMobAppOpenLoadCallback(price, cacheTimeout, context, crackleAdUnitId, onRevenue, crackleAdListener, this)
        )
    }

    override fun showInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit,
    ) {
        val interstitial = ad as? InterstitialAd ?: return crackleAdListener.onAdFailedToShow(getAdError())
        interstitial.fullScreenContentCallback = AdMobFullScreenCallback(crackleAdListener, impressionCallback)
        interstitial.show(activity)
    }

    override fun showAppOpenAd(
        activity: Activity, ad: Any, params: CrackleAdListener, impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit,
    ) {
        val appOpen = ad as? AppOpenAd ?: return params.onAdFailedToShow(getAdError())
        appOpen.fullScreenContentCallback = AdMobFullScreenCallback(params, impressionCallback)
        appOpen.show(activity)
    }

    override fun showRewardedAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit,
    ) {
        val rewarded = ad as? RewardedAd ?: return crackleAdListener.onAdFailedToShow(getAdError())
        rewarded.fullScreenContentCallback = AdMobFullScreenCallback(crackleAdListener, impressionCallback)
        rewarded.show(activity) { crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type)) }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: () -> Unit,
        winNoticeCallback: (Double) -> Unit,
    ) {
        val rewarded = ad as? RewardedInterstitialAd ?: return crackleAdListener.onAdFailedToShow(getAdError())
        rewarded.fullScreenContentCallback = AdMobFullScreenCallback(crackleAdListener, impressionCallback)
        rewarded.show(activity) { crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type)) }
    }

    /** The binder's layout with the ad's texts in place; parts the ad lacks are hidden. */
    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup {
        val container = FrameLayout(context)
        try {
            val layout = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, container, false)
            fun text(id: Int, value: String?) {
                if (id == -1) return
                val view = layout.findViewById<TextView>(id) ?: return
                if (value.isNullOrEmpty()) view.visibility = View.GONE else view.text = value
            }
            text(crackleNativeAdViewBinder.headlineTextViewId, ad.headline)
            text(crackleNativeAdViewBinder.bodyTextViewId, ad.body)
            text(crackleNativeAdViewBinder.callToActionButtonId, ad.callToAction)
            text(crackleNativeAdViewBinder.advertiserTextViewId, ad.advertiser)
            container.addView(layout)
        } catch (_: Throwable) {
        }
        return container
    }

    override fun showMaxNativeAd(
        context: Context, ad: CrackleNativeAd, mainView: View?, container: ViewGroup, mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup = FrameLayout(context)

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        (ad.ad as? NativeAd)?.destroy()
    }

    override fun destroyBannerAd(any: Any) {
        (any as? AdManagerAdView)?.let {
            it.destroy()
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }

    /**
     * The request for an ad at price (CPM): the AdMob adapter's extras get the floor as "rusd" (in
     * cents) and the format's request parameter, next to the request details.
     */
    fun buildRequest(price: Double, adUnitId: String, extras: Bundle?, requestParam: String): AdManagerAdRequest {
        val networkExtras = Bundle(extras ?: Bundle()).apply {
            putString("rusd", (price * 100).toString())
            if (requestParam.isNotEmpty()) putString("request_param", requestParam)
        }
        val builder = AdManagerAdRequest.Builder()
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
        return builder.build()
    }

    /** The banner sizes a format may fill; none for native and full-screen formats. */
    fun getAdSizes(adFormat: AdFormat, context: Context?): List<AdSize> = when (adFormat) {
        is AdFormat.B, is AdFormat.U -> listOf(AdSize.BANNER)
        is AdFormat.LB, is AdFormat.LU -> listOf(AdSize.LARGE_BANNER, AdSize.BANNER)
        AdFormat.RB, AdFormat.RU -> listOf(AdSize.MEDIUM_RECTANGLE)
        AdFormat.LeB, AdFormat.LeU -> listOf(AdSize.LEADERBOARD)
        is AdFormat.AB -> listOf(AdSize(adFormat.width, 50))
        is AdFormat.AU -> listOf(AdSize(adFormat.width, 50))
        is AdFormat.CB -> listOf(AdSize(adFormat.w, adFormat.h))
        is AdFormat.CU -> listOf(AdSize(adFormat.w, adFormat.h))
        else -> emptyList()
    }

    fun getAdError(): AdsError = AdsErrors.internalError

    /** A loaded native ad as the SDK keeps it. */
    fun nativeAdData(ad: NativeAd, context: Context): Any = CrackleNativeAd(
        ad, getName(), null, ad.headline, ad.body, ad.callToAction, ad.starRating, ad.advertiser, ad.store,
        ad.icon?.uri, ad.icon?.drawable, null, null, null, null, false
    )
}
