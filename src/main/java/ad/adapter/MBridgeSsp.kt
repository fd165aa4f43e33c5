/*
 * Implements the SSP interface for one ad network by routing each request to a format-specific
 * task or to a Mintegral bid handler. Loads, bids, banner destruction and splash shows are
 * launched as coroutines in the process lifecycle scope, so each call returns at once. Three
 * AtomicBoolean busy flags in AdStateHolder are shared state: getBid sets a flag through
 * setFormatFlag, the matching isXSupported check reports false while it is set, and a failed
 * interstitial or rewarded show clears it. init queues every callback in
 * AdStateHolder.initListeners but starts SdkInitTask only once.
 */
package ad.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.mbridge.msdk.nativex.view.BaseMBMediaView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.widget.MBAdChoice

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
import ad.adapter.BannerBidLoader as LoadBannerTask

/**
 * Thin dispatcher that delegates to format-specific load handlers.
 */
object MBridgeSsp : SSP {

    override fun getName(): String = "5"

    override fun isInterstitialSupported(): Boolean = !AdStateHolder.interstitialBusy.get()

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        customData: Bundle,
        delayMs: Int,
        placementName: String
    ) {
        // The process lifecycle scope outlives any single activity, so closing the caller's screen
        // does not cancel the load. The Main dispatcher runs the task on the UI thread after this
        // method has already returned. triggerShowCallback, auctionId, adType and customData are
        // not passed to the task.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            LoadInterstitialTask(
                bidPrice,
                delayMs,
                context,
                priceType,
                adUnitId,
                placementName,
                triggerShowErrorCallback,
                crackleAdListener,
                this@MBridgeSsp
            ).load()
        }
    }

    /**
     * Rewarded interstitial is reported as unsupported, and the matching load and show overrides
     * below do nothing.
     */
    override fun isRewardedInterstitialSupported(): Boolean = false

    /**
     * Same gating as interstitial, using rewardedBusy. showRewardedAd clears this flag when a show
     * fails.
     */
    override fun isRewardedSupported(): Boolean = !AdStateHolder.rewardedBusy.get()

    override fun isNativeAdSupported(): Boolean = true

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        // runCatching swallows any exception from the release. If adLoader is not an
        // MBBidNativeHandler, the safe cast gives null and nothing is released.
        runCatching {
            val obj = ad.adLoader as? MBBidNativeHandler
            obj?.bidRelease()
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        customData: Bundle,
        delayMs: Int,
        placementName: String
    ) {
        // Native loads go through MbBidLoadTask with the fixed N format. loadUnifiedAd uses the
        // same task when it is given an alternate unit id.
        val nativeFmt = AdFormat.N
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            MbBidLoadTask(
                adUnitId,
                priceType,
                context,
                crackleAdViewAdListener,
                this@MBridgeSsp,
                bidPrice,
                nativeFmt,
                delayMs,
                placementName,
                triggerShowErrorCallback,
                triggerShowCallback
            ).load()
        }
    }

    /**
     * Builds the same code -1 "Internal Error" value that the show methods create inline when they
     * fail.
     */
    fun createInternalError(): AdsError = AdsError(-1, "Internal Error")

    /**
     * Builds the ad view from the binder's view ids, filling and registering each slot with the
     * native handler. An id of -1 means the layout has no such slot, and that slot is skipped.
     * Each slot has its own try, so a missing or mistyped view in one slot leaves the other slots
     * filled. Any failure outside those blocks falls through to an empty FrameLayout.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            // If the ad object is not a Campaign, the caller still gets a view, but it is an empty
            // container.
            val payload = ad.ad as? Campaign ?: return FrameLayout(context)
            // A hard cast: a loader of another type throws ClassCastException, which the outer
            // catch turns into an empty FrameLayout.
            val loader = ad.adLoader as MBBidNativeHandler
            val rootContainer = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // Inflated without a parent, so the root's layout params are not applied. The view is
            // attached to rootContainer only after all slots are filled.
            val layoutView = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)

            if (crackleNativeAdViewBinder.optionsContentViewGroupId != -1) {
                layoutView.findViewById<ViewGroup>(crackleNativeAdViewBinder.optionsContentViewGroupId)
                    ?.addView(MBAdChoice(context).apply { setCampaign(payload) })
            }

            if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                try {
                    val mediaContainer =
                        layoutView.findViewById<FrameLayout>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                    // The media choice has a fixed priority. A non-zero videoLength gives an
                    // MBMediaView. Otherwise a non-empty imageUrl gives an ImageView loaded in the
                    // background. Otherwise a big drawable is set directly. If none of these
                    // apply, the container keeps its existing children.
                    if (payload.videoLength != 0) {
                        val mediaView: BaseMBMediaView = MBMediaView(context)
                        mediaView.setNativeAd(payload)
                        mediaContainer?.removeAllViews()
                        mediaContainer?.addView(mediaView)
                    } else if (payload.imageUrl.isNotEmpty()) {
                        val imageView = ImageView(context)
                        // loadImage runs on the IO dispatcher. The empty ImageView is added
                        // straight away and shows the image only once that coroutine has set it.
                        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                            loadImage(payload.imageUrl, imageView)
                        }
                        mediaContainer.removeAllViews()
                        mediaContainer.addView(imageView)
                    } else if (payload.getBigDrawable() != null) {
                        val imageView = ImageView(context)
                        imageView.setImageDrawable(payload.getBigDrawable())
                        mediaContainer.removeAllViews()
                        mediaContainer.addView(imageView)
                    }
                    // Runs after whichever media branch was taken, including when no branch
                    // matched, so the media container is always registered.
                    loader.registerView(mediaContainer, payload)
                } catch (_: Throwable) {
                }
            }

            if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                try {
                    val iconView =
                        layoutView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                    // The icon uses the URL first, then the icon drawable, and otherwise the view
                    // is hidden. Registration here covers rootContainer rather than the icon view
                    // itself.
                    if (payload.getIconUrl().isNotEmpty()) {
                        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                            loadImage(payload.getIconUrl(), iconView)
                        }
                        loader.registerView(rootContainer, payload)
                    } else if (payload.getIconDrawable() != null) {
                        iconView.setImageDrawable(payload.getIconDrawable())
                        loader.registerView(rootContainer, payload)
                    } else {
                        iconView.visibility = View.GONE
                    }
                } catch (_: Exception) {
                }
            }

            if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                try {
                    val ratingContainer =
                        layoutView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                    // A bar is shown only for ratings from 3 to 5 inclusive. For example, 4.5
                    // gives five stars with 4.5 filled, while 2.9 or 0 hides the whole rating
                    // container and skips registration.
                    if (payload.getRating().toFloat() in 3.0f..5.0f) {
                        val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                        ratingBar.numStars = 5
                        ratingBar.rating = payload.getRating().toFloat()
                        ratingContainer.removeAllViews()
                        ratingContainer.addView(ratingBar)
                        loader.registerView(ratingContainer, payload)
                    } else {
                        ratingContainer.visibility = View.GONE
                    }
                } catch (_: Throwable) {
                }
            }

            if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                try {
                    val headlineView =
                        layoutView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                    // An empty app name hides the headline and leaves it unregistered. The body
                    // and call-to-action slots below follow the same hide-or-fill rule.
                    if (payload.getAppName().isEmpty()) {
                        headlineView.visibility = View.GONE
                    } else {
                        headlineView.text = payload.getAppName()
                        loader.registerView(headlineView, payload)
                    }
                } catch (_: Throwable) {
                }
            }

            if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                try {
                    val bodyView =
                        layoutView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                    if (payload.getAppDesc().isEmpty()) {
                        bodyView.visibility = View.GONE
                    } else {
                        bodyView.text = payload.getAppDesc()
                        loader.registerView(bodyView, payload)
                    }
                } catch (_: Throwable) {
                }
            }

            if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                try {
                    val ctaView =
                        layoutView.findViewById<TextView>(crackleNativeAdViewBinder.callToActionButtonId)
                    // adCall is checked for null before emptiness, so a null value hides the
                    // button instead of throwing.
                    if (payload.adCall == null || payload.adCall.isEmpty()) {
                        ctaView.visibility = View.GONE
                    } else {
                        ctaView.text = payload.adCall
                        loader.registerView(ctaView, payload)
                    }
                } catch (_: Throwable) {
                }
            }

            if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                try {
                    val advertiserView =
                        layoutView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                    // The advertiser slot is always hidden; no Campaign field is shown in it.
                    advertiserView.visibility = View.GONE
                } catch (_: Throwable) {
                }
            }

            // Clearing first leaves the inflated layout as rootContainer's only child.
            rootContainer.removeAllViews()
            rootContainer.addView(layoutView)
            return rootContainer
        } catch (_: Throwable) {
        }
        // Reached only when the outer try threw before returning rootContainer.
        return FrameLayout(context)
    }

    /**
     * When the ad is an MBBidRewardVideoHandler, its listeners are bound before showFromBid, so
     * events raised during the show reach the Crackle listeners. Any other object, or any
     * exception, clears rewardedBusy and reports a failed show, which makes isRewardedSupported
     * return true again.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        errorCallback: (Double) -> Unit
    ) {
        try {
            if (ad is MBBidRewardVideoHandler) {
                ad.apply {
                    bindRewardListener(
                        this,
                        MintegralRewardListener(this, callback, crackleAdListener),
                        ForwardingUserRewardListener(crackleUserRewardListener)
                    )
                    showFromBid()
                }
            } else {
                AdStateHolder.rewardedBusy.set(false)
                crackleAdListener.onAdFailedToShow(
                    AdsError(-1, "Internal Error")
                )
            }
        } catch (_: Throwable) {
            AdStateHolder.rewardedBusy.set(false)
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit
    ) {
        // No-op.
    }

    /**
     * The busy flag is set before the coroutine is launched, so isInterstitialSupported,
     * isRewardedSupported or isAppOpenSupported turns false at once, even before the bid request
     * starts. Banner and native formats leave all flags unchanged.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidFloor: Double,
        showCallback: Boolean,
        placementName: String,
        crackleInAppListener: CrackleInAppListener
    ) {
        setFormatFlag(adFormat, true)
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            BidRequestCoroutine(
                adUnitId,
                bidFloor,
                adFormat,
                showCallback,
                this@MBridgeSsp,
                crackleInAppListener,
                placementName,
                context
            ).requestBid()
        }
    }

    /**
     * Floor prices cannot be set through this SSP, although getBid still forwards bidFloor to the
     * bid request.
     */
    override fun canSetFloorPrice(): Boolean = false

    override fun isBidSupported(): Boolean = true

    /**
     * Accepts exactly ten AdFormat kinds, the same ten that toBannerSize maps to an explicit size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean =
        adFormat is AdFormat.B ||
            adFormat is AdFormat.U ||
            adFormat is AdFormat.LB ||
            adFormat is AdFormat.LU ||
            adFormat is AdFormat.CB ||
            adFormat is AdFormat.CU ||
            adFormat is AdFormat.LeB ||
            adFormat is AdFormat.LeU ||
            adFormat is AdFormat.RB ||
            adFormat is AdFormat.RU

    override fun isCachingSupported(): Boolean = true

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        fallbackCallback: () -> Unit,
        customData: Bundle,
        delayMs: Int,
        useDefaultFormat: Boolean,
        placementName: String
    ) {
        // With useDefaultFormat a fresh B format is used. Otherwise the first list entry is used,
        // so an empty list with useDefaultFormat false throws IndexOutOfBoundsException on the
        // caller's thread before anything is launched.
        val targetFormat = if (useDefaultFormat) AdFormat.B() else adFormat[0]
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            LoadBannerTask(
                bidPrice,
                delayMs,
                context,
                priceType,
                adUnitId,
                placementName,
                triggerShowCallback,
                triggerShowErrorCallback,
                targetFormat,
                crackleAdViewAdListener,
                this@MBridgeSsp
            ).load()
        }
    }

    /**
     * Chooses between two loaders. For example, alternateAdUnitId "x" with formats [CU] loads unit
     * "x" through MbBidLoadTask as CU. An empty alternate id with useDefaultFormat true loads
     * adUnitId through the banner loader as U.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        unusedCallback: () -> Unit,
        customData: Bundle,
        delayMs: Int,
        useDefaultFormat: Boolean,
        placementName: String,
        alternateAdUnitId: String
    ) {
        val pickedFormat: AdFormat
        // On the alternate path, useDefaultFormat is ignored and adFormat[0] is always read, so an
        // empty list throws here.
        if (alternateAdUnitId.isNotEmpty()) {
            pickedFormat = adFormat[0]
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                MbBidLoadTask(
                    alternateAdUnitId,
                    priceType,
                    context,
                    crackleAdViewAdListener,
                    this@MBridgeSsp,
                    bidPrice,
                    pickedFormat,
                    delayMs,
                    placementName,
                    triggerShowErrorCallback,
                    triggerShowCallback
                ).load()
            }
            // Returning here stops the banner loader below from also being launched for the same
            // request.
            return
        }
        pickedFormat = if (useDefaultFormat) AdFormat.U() else adFormat[0]
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            LoadBannerTask(
                bidPrice,
                delayMs,
                context,
                priceType,
                adUnitId,
                placementName,
                triggerShowCallback,
                triggerShowErrorCallback,
                pickedFormat,
                crackleAdViewAdListener,
                this@MBridgeSsp
            ).load()
        }
    }

    /**
     * Registers the caller's container and clickable views with the native handler, then returns a
     * new empty FrameLayout in every case. The network's content is therefore expected to live in
     * the caller's own views.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        primaryView: View?,
        container: ViewGroup,
        tertiaryView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            // A non-Campaign ad returns early without registering anything.
            val payload = ad.ad as? Campaign ?: return FrameLayout(context)
            val loader = ad.adLoader as MBBidNativeHandler
            loader.registerView(container, clickableViews, payload)
        } catch (_: Throwable) {
        }
        return FrameLayout(context)
    }

    /**
     * App-open ads follow the same launch pattern as interstitials, through LoadAppOpenTask.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        customData: Bundle,
        delayMs: Int,
        placementName: String
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            LoadAppOpenTask(
                bidPrice,
                delayMs,
                context,
                priceType,
                adUnitId,
                placementName,
                triggerShowErrorCallback,
                crackleAdListener,
                this@MBridgeSsp
            ).load()
        }
    }

    /**
     * WebView registration is accepted but has no effect for this SSP.
     */
    override fun registerWebView(webView: WebView) {
        // No-op.
    }

    override fun destroyBannerAd(any: Any) {
        // Destruction is launched on Main rather than run inline, so it happens after this call
        // returns.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            DestroyBannerTask(any).destroy()
        }
    }

    /**
     * Mirrors showRewardedAd: the listener is set before showFromBid. An object of the wrong type,
     * or any exception, clears interstitialBusy and reports a failed show.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit
    ) {
        try {
            if (ad is MBBidNewInterstitialHandler) {
                ad.apply {
                    setInterstitialVideoListener(InterstitialShowListener(ad, triggerShowCallback, crackleAdListener))
                    showFromBid()
                }
            } else {
                AdStateHolder.interstitialBusy.set(false)
                crackleAdListener.onAdFailedToShow(
                    AdsError(-1, "Internal Error")
                )
            }
        } catch (_: Throwable) {
            AdStateHolder.interstitialBusy.set(false)
            crackleAdListener.onAdFailedToShow(
                AdsError(-1, "Internal Error")
            )
        }
    }

    /**
     * App-open availability follows appOpenBusy, which getBid sets for the AO format.
     */
    override fun isAppOpenSupported(): Boolean = !AdStateHolder.appOpenBusy.get()

    override fun isDefaultAdUnitExists(): Boolean = false

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        customData: Bundle,
        delayMs: Int,
        placementName: String
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // The user reward listener is not given to the load task; it is supplied later to
            // showRewardedAd, where ForwardingUserRewardListener wraps it.
            LoadRewardedTask(
                bidPrice,
                delayMs,
                context,
                priceType,
                adUnitId,
                placementName,
                triggerShowErrorCallback,
                crackleAdListener,
                this@MBridgeSsp
            ).load()
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit,
        bidPrice: Double,
        priceType: Any,
        auctionId: String,
        adType: Int,
        customData: Bundle,
        delayMs: Int,
        placementName: String
    ) {
        // No-op.
    }

    /**
     * Unlike the interstitial and rewarded shows, this does not check the ad's type here;
     * MintegralSplashShower receives the raw object and runs on the Main dispatcher.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        triggerShowCallback: () -> Unit,
        triggerShowErrorCallback: (Double) -> Unit
    ) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            MintegralSplashShower(
                ad,
                activity,
                crackleAdListener,
                this@MBridgeSsp,
                triggerShowCallback
            ).show()
        }
    }

    override fun init(
        context: Context,
        appKey: String,
        crackleInitializationInfo: SdkConfig,
        callback: () -> Unit
    ) {
        // Every caller's callback is queued, including calls made after initialization has already
        // started.
        AdStateHolder.initListeners.add(callback)
        // The flag is set before the launch, so a later call only adds its callback and never
        // starts a second SdkInitTask.
        if (!AdStateHolder.initialized.get()) {
            AdStateHolder.initialized.set(true)
            // SDK initialization runs on the IO dispatcher rather than on the caller's thread.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                SdkInitTask(context, crackleInitializationInfo).load()
            }
        }
    }

    /**
     * Maps each format pair to one fixed BannerSize, except CB and CU, which take their size from
     * the format's own w and h. Any unlisted format falls back to the same size as B and U.
     */
    fun toBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
            is AdFormat.B,
            is AdFormat.U -> {
                BannerSize(4, 320, 50)
            }
            is AdFormat.LB,
            is AdFormat.LU -> {
                BannerSize(1, 320, 90)
            }
            AdFormat.RB,
            AdFormat.RU -> {
                BannerSize(2, 300, 250)
            }
            AdFormat.LeB,
            AdFormat.LeU -> {
                BannerSize(3, 728, 90)
            }
            is AdFormat.CB -> {
                BannerSize(5, adFormat.w, adFormat.h)
            }
            is AdFormat.CU -> {
                BannerSize(5, adFormat.w, adFormat.h)
            }
            else -> {
                BannerSize(4, 320, 50)
            }
        }
    }

    // Marks the full-screen format as busy (or free) while a bid or show is in progress.
    fun setFormatFlag(adFormat: AdFormat, value: Boolean) {
        // Within this object, only getBid passes true. The show failure paths clear
        // interstitialBusy and rewardedBusy directly instead of calling this method.
        when (adFormat) {
            is AdFormat.I -> {
                AdStateHolder.interstitialBusy.set(value)
            }
            is AdFormat.R -> {
                AdStateHolder.rewardedBusy.set(value)
            }
            is AdFormat.AO -> {
                AdStateHolder.appOpenBusy.set(value)
            }
            else -> {
                // Only interstitial, rewarded and app-open formats track busy state.
            }
        }
    }

}
