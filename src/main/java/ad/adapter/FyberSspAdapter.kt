/*
 * Connects the host SSP interface to the Inneractive ad SDK for interstitial, rewarded, rewarded
 * interstitial, app open and banner or unified ads. Each load call first passes its
 * comma-separated unit list and price floor to requestAdUnitFromList, which picks one unit and a
 * derived price and hands both back later on the main thread. The load method then creates a spot,
 * attaches a unit controller and a request listener, and sends the request, with the outcome
 * reported through that listener. The show methods take a spot as `ad`, check that it is ready,
 * attach an events listener and show it, and destroyBannerAd tears down spots. Native, bid and
 * web-view calls do nothing here.
 */
package ad.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ProcessLifecycleOwner

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import ad.adapter.FyberFullscreenListener
import ad.adapter.FyberFullscreenListener as FyberFullscreenListener2
import ad.adapter.FyberFullscreenListener as InterstitialEventsListener
import ad.adapter.FyberFullscreenListener as RewardedInterstitialEventsListener
import ad.adapter.InneractiveAdListener as BannerEventsListener
import ad.adapter.InneractiveRequestListener as AppOpenRequestListener

object FyberSspAdapter : SSP {

    /**
     * The four fullscreen formats report support, and each has a load method and a show method
     * below.
     */
    override fun isInterstitialSupported() = true

    override fun isRewardedSupported() = true

    override fun isRewardedInterstitialSupported() = true

    override fun isAppOpenSupported() = true

    /**
     * Only the eight AdFormat subtypes listed here return true; every other format falls through
     * to false.
     */
    override fun isBannerAdSupported(adFormat: AdFormat) = when (adFormat) {
        is AdFormat.B -> true
        is AdFormat.U -> true
        is AdFormat.LB -> true
        is AdFormat.LU -> true
        is AdFormat.RB -> true
        is AdFormat.RU -> true
        is AdFormat.LeB -> true
        is AdFormat.LeU -> true
        else -> false
    }

    /**
     * Native, bidding and a default ad unit are unsupported, which matches the empty getBid and
     * loadNativeAd bodies below.
     */
    override fun isNativeAdSupported() = false

    override fun isBidSupported() = false

    override fun isDefaultAdUnitExists() = false

    override fun isCachingSupported() = true

    /**
     * Floor prices are honoured because the floor decides which ad unit requestAdUnitFromList
     * picks.
     */
    override fun canSetFloorPrice() = true

    override fun getName(): String = "6"

    /**
     * Initialization runs on the IO dispatcher in the process-wide lifecycle scope, so this method
     * returns before the SDK is ready.
     */
    override fun init(context: Context, key: String, sdkConfig: SdkConfig, onInitialized: () -> Unit) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                // onInitialized is invoked only from the SDK's completion callback; if initialize
                // throws, the error is swallowed and onInitialized is never called.
                InneractiveAdManager.initialize(context, key) { onInitialized.invoke() }
            } catch (th: Throwable) {
            }
        }
    }

    /**
     * Of the parameters, only context, adUnitId, adListener, pricefloor, ttl, responseTime and
     * metaInfo are used; ttl acts as the price step in hundredths, not as a lifetime.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        customNativeLayout: Bundle,
        responseTime: Int,
        metaInfo: String,
    ) {
        // The lambda runs on the main thread after unit selection, so the spot is created
        // asynchronously and this method has already returned.
        requestAdUnitFromList(adUnitId, pricefloor, ttl, null, adListener) { au, priceGot ->
            try {
                val spot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveFullscreenUnitController()
                // The video content controller is added to the fullscreen controller before that
                // controller is attached to the spot.
                controller.addContentController(InneractiveFullscreenVideoContentController())
                spot.addUnitController(controller)
                // The listener receives the spot itself, and unlike the rewarded path it is tagged
                // with AdFormat.I.
                spot.requestListener =
                    FyberRequestListener(priceGot, context, this, spot, responseTime, metaInfo, adListener, AdFormat.I)
                // Failures thrown while building or requesting the spot become a load failure;
                // results of the request itself arrive through the request listener.
                spot.requestAd(InneractiveAdRequest(au))
            } catch (th: Throwable) {
                adListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            }
        }
    }

    /**
     * userRewardListener is not used while loading; the reward callback is wired only in
     * showRewardedAd.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        customNativeLayout: Bundle,
        responseTime: Int,
        metaInfo: String,
    ) {
        requestAdUnitFromList(adUnitId, pricefloor, ttl, null, adListener) { au, priceGot ->
            try {
                val spot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveFullscreenUnitController()
                controller.addContentController(InneractiveFullscreenVideoContentController())
                spot.addUnitController(controller)
                // No AdFormat argument is passed here, so the listener uses its own default for
                // the format.
                spot.requestListener =
                    FyberRequestListener(priceGot, context, this, spot, responseTime, metaInfo, adListener)
                spot.requestAd(InneractiveAdRequest(au))
            } catch (th: Throwable) {
                adListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            }
        }
    }

    /**
     * Built the same way as the rewarded load, except that the request goes to a different
     * listener class.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        customNativeLayout: Bundle,
        responseTime: Int,
        metaInfo: String,
    ) {
        requestAdUnitFromList(adUnitId, pricefloor, ttl, null, adListener) { au, priceGot ->
            try {
                val spot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveFullscreenUnitController()
                controller.addContentController(InneractiveFullscreenVideoContentController())
                spot.addUnitController(controller)
                // FyberSpotRequestListener is used here instead of FyberRequestListener, the class
                // used by the interstitial and rewarded loads.
                spot.requestListener =
                    FyberSpotRequestListener(priceGot, context, this, spot, responseTime, metaInfo, adListener)
                spot.requestAd(InneractiveAdRequest(au))
            } catch (th: Throwable) {
                adListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            }
        }
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        customNativeLayout: Bundle,
        responseTime: Int,
        metaInfo: String,
    ) {
        requestAdUnitFromList(adUnitId, pricefloor, ttl, null, adListener) { au, priceGot ->
            try {
                val spot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveFullscreenUnitController()
                controller.addContentController(InneractiveFullscreenVideoContentController())
                spot.addUnitController(controller)

                // AppOpenRequestListener is an import alias for InneractiveRequestListener.
                spot.requestListener = AppOpenRequestListener(
                    priceGot,
                    context,
                    this,
                    spot,
                    responseTime,
                    metaInfo,
                    adListener
                )

                spot.requestAd(InneractiveAdRequest(au))

            } catch (th: Throwable) {
                adListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            }
        }
    }

    /**
     * When useDefaultFormat is false, supportedSSPAdSizes must be non-empty because only its first
     * entry is read; any later sizes are ignored.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        supportedSSPAdSizes: List<AdFormat>,
        adListener: CrackleAdViewAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        pubListener: () -> Unit,
        customNativeLayout: Bundle,
        responseTime: Int,
        useDefaultFormat: Boolean,
        metaInfo: String,
    ) = loadBannerAdInternal(
        context,
        adUnitId,
        if (useDefaultFormat) AdFormat.B() else supportedSSPAdSizes[0],
        adListener,
        onInitialized,
        onAdLoaded,
        pricefloor,
        ttl,
        responseTime,
        metaInfo,
    )

    /**
     * Same as loadBannerAd but with AdFormat.U as the default size; templateId is not used.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        supportedSSPAdSizes: List<AdFormat>,
        adListener: CrackleAdViewAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        pubListener: () -> Unit,
        customNativeLayout: Bundle,
        responseTime: Int,
        useDefaultFormat: Boolean,
        metaInfo: String,
        templateId: String,
    ) = loadBannerAdInternal(
        context,
        adUnitId,
        if (useDefaultFormat) AdFormat.U() else supportedSSPAdSizes[0],
        adListener,
        onInitialized,
        onAdLoaded,
        pricefloor,
        ttl,
        responseTime,
        metaInfo,
    )

    /**
     * Banners use an ad-view controller instead of a fullscreen one, and the view listener is
     * passed to unit selection with a null fullscreen listener.
     */
    private fun loadBannerAdInternal(
        context: Context,
        adUnitId: String,
        sspAdSize: AdFormat,
        adListener: CrackleAdViewAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        ttl: Int,
        responseTime: Int,
        metaInfo: String,
    ) {
        requestAdUnitFromList(adUnitId, pricefloor, ttl, adListener, null) { au, priceGot ->
            try {
                val spot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveAdViewUnitController()
                spot.addUnitController(controller)
                // The events listener is attached before the request, so the load and init
                // callbacks are wired by the time the controller reports events.
                controller.eventsListener = BannerEventsListener(
                    onAdLoaded,
                    onInitialized,
                    adListener
                )
                // The request listener is given both the controller and the chosen size along with
                // the spot.
                spot.requestListener =
                    BannerRequestListener(
                        context,
                        controller,
                        priceGot,
                        this,
                        sspAdSize,
                        spot,
                        responseTime,
                        metaInfo,
                        adListener
                    )
                spot.requestAd(InneractiveAdRequest(au))
            } catch (th: Throwable) {
                adListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            }
        }
    }

    /**
     * Does nothing and never calls adListener.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        pricefloor: Double,
        isNative: Boolean,
        metaInfo: String,
        adListener: CrackleInAppListener
    ) {

    }

    /**
     * Does nothing, so adListener receives neither a load nor a failure callback.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adListener: CrackleAdViewAdListener,
        onInitialized: () -> Unit,
        onAdLoaded: (Double) -> Unit,
        pricefloor: Double,
        adView: Any,
        adUrl: String,
        ttl: Int,
        customNativeLayout: Bundle,
        responseTime: Int,
        metaInfo: String
    ) {

    }

    override fun registerWebView(webView: WebView) {

    }

    /**
     * The ad is shown only when it is an Inneractive spot reporting isReady; any other value gets
     * onAdFailedToShow straight away.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        adListener: CrackleAdListener,
        onAdFinish: () -> Unit,
        onAdImpression: (Double) -> Unit,
    ) {
        try {
            if (ad is InneractiveAdSpot && ad.isReady) {
                // If the selected controller is not a fullscreen controller, the cast throws and
                // the catch below reports a show failure.
                val controller = ad.selectedUnitController as InneractiveFullscreenUnitController
                controller.eventsListener = InterstitialEventsListener(onAdImpression, onAdFinish, adListener, ad)
                controller.show(activity)
                // onAdDisplayed is posted to the main looper 200 ms after show returns, on a timer
                // and not in response to an SDK event.
                Handler(Looper.getMainLooper()).postDelayed({ adListener.onAdDisplayed() }, 200)
            } else adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        } catch (th: Throwable) {
            adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        }
    }

    /**
     * Same flow as showInterstitialAd, using FyberFullscreenListener directly rather than an
     * alias.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        adListener: CrackleAdListener,
        onAdFinish: () -> Unit,
        onAdImpression: (Double) -> Unit,
    ) {
        try {
            if (ad is InneractiveAdSpot && ad.isReady) {
                val controller = ad.selectedUnitController as InneractiveFullscreenUnitController
                controller.eventsListener = FyberFullscreenListener(onAdImpression, onAdFinish, adListener, ad)
                controller.show(activity)
                Handler(Looper.getMainLooper()).postDelayed({ adListener.onAdDisplayed() }, 200)
            } else adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        } catch (th: Throwable) {
            adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        }
    }


    /**
     * Same flow as showInterstitialAd, plus a reward callback registered before show is called.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        adListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        onAdFinish: () -> Unit,
        onAdImpression: (Double) -> Unit,
    ) {

        try {
            if (ad is InneractiveAdSpot && ad.isReady) {
                val controller = ad.selectedUnitController as InneractiveFullscreenUnitController
                controller.eventsListener = FyberFullscreenListener2(onAdImpression, onAdFinish, adListener, ad)
                // Each reward event from the controller is forwarded as a default CrackleReward;
                // nothing about the reward is taken from the SDK.
                controller.setRewardedListener {
                    userRewardListener.onUserRewarded(
                        CrackleReward()
                    )
                }
                controller.show(activity)
                Handler(Looper.getMainLooper()).postDelayed({ adListener.onAdDisplayed() }, 200)
            } else adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        } catch (th: Throwable) {
            adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        }
    }

    /**
     * Same as showRewardedAd, with the events listener taken through the
     * RewardedInterstitialEventsListener alias.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        adListener: CrackleAdListener,
        userRewardListener: CrackleUserRewardListener,
        onAdFinish: () -> Unit,
        onAdImpression: (Double) -> Unit,
    ) {
        try {
            if (ad is InneractiveAdSpot && ad.isReady) {
                val controller = ad.selectedUnitController as InneractiveFullscreenUnitController
                controller.eventsListener =
                    RewardedInterstitialEventsListener(onAdImpression, onAdFinish, adListener, ad)
                controller.setRewardedListener {
                    userRewardListener.onUserRewarded(
                        CrackleReward()
                    )
                }
                controller.show(activity)
                Handler(Looper.getMainLooper()).postDelayed({ adListener.onAdDisplayed() }, 200)
            } else adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        } catch (th: Throwable) {
            adListener.onAdFailedToShow(AdsError(-1, "Internal Error"))
        }

    }


    /**
     * Returns a new empty FrameLayout; nativeAd and adViewBinder are not read.
     */
    override fun showNativeAd(
        context: Context,
        nativeAd: CrackleNativeAd,
        adViewBinder: CrackleNativeAdViewBinder,
    ): ViewGroup? = FrameLayout(context)

    /**
     * Also returns a new empty FrameLayout and ignores every argument except context.
     */
    override fun showMaxNativeAd(
        context: Context,
        nativeAd: CrackleNativeAd,
        view: View?,
        container: ViewGroup,
        parent: View?,
        clickableViews: List<View>,
    ): ViewGroup? = FrameLayout(context)

    /**
     * Does nothing.
     */
    override fun destroyNativeAd(customNativeAd: CrackleNativeAd) {

    }

    override fun destroyBannerAd(ad: Any) {
        // Teardown runs on Main and swallows errors. Anything that is not a spot is ignored, and
        // fullscreen spots passed here are destroyed too.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            if (ad is InneractiveAdSpot) {
                try {
                    val controller = ad.selectedUnitController
                    when (controller) {
                        is InneractiveAdViewUnitController -> {
                            // The events listener is cleared before destroy, so the banner
                            // listener gets no further events from this controller.
                            controller.eventsListener = null
                            controller.destroy()
                        }
                        is InneractiveFullscreenUnitController -> {
                            controller.destroy()
                        }
                    }
                    // The spot is destroyed after its controller; any other controller type skips
                    // the when block but still reaches this call.
                    ad.destroy()
                } catch (th: Throwable) {
                }
            }
        }
    }

    /**
     * Exactly one of adListener and crackleAdListener is non-null in the calls above: the view
     * listener for banners, the fullscreen listener otherwise.
     */
    private fun requestAdUnitFromList(
        adUnitId: String,
        pricefloor: Double,
        ttl: Int,
        adListener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        onAdRequested: (String, Double) -> Unit,
    ) {
        val adUnitList: MutableList<String> = mutableListOf()
        // Entries are split on commas and empty ones are dropped, so "a,,b," gives two units;
        // whitespace around entries is kept.
        for (i in adUnitId.split(",")) {
            if (i.isNotEmpty()) adUnitList.add(i)
        }
        // With units a, b and c, ttl 10 and floor 0.15: ceil(15.0) / 10 = 1.5, minus 1 is 0.5, and
        // ceil gives index 1, so unit b at price 0.2. Floor 0.35 gives index 3, which is clamped
        // to 2, so unit c at price 0.3, below the floor. A floor of 0 gives -1, which is clamped
        // to 0.
        if (adUnitList.isNotEmpty()) {
            // Each ad unit covers one price step; pick the one matching the floor, clamped to the list.
            val index = (ceil((ceil(pricefloor * 100) / ttl) - 1)
                .toInt()).coerceAtMost(adUnitList.size - 1).coerceAtLeast(0)
            // Selection hops to IO and back to Main, so onAdRequested always runs later on the
            // main thread, never inside the caller's frame.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                val selectedAdUnit = adUnitList[index]
                // The price is the top of the chosen step: (index + 1) steps of ttl hundredths, so
                // index 2 with ttl 10 gives 0.3.
                val price = (index + 1) * ttl / 100.0
                withContext(Dispatchers.Main) {
                    onAdRequested.invoke(selectedAdUnit, price)
                }
            }
        } else {
            // When no unit remains after filtering, the failure goes to whichever listener was
            // passed, and the request callback is never invoked.
            adListener?.onAdFailedToLoad(AdsError(-1, "Internal Error"))
            crackleAdListener?.onAdFailedToLoad(AdsError(-1, "Internal Error"))
        }
    }

}
