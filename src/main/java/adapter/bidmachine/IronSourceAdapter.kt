/*
 * Connects the IronSource demand-only SDK to the mediation layer's external callbacks for
 * interstitial, rewarded and banner ads. SdkHelper starts the SDK once, guarded by the shared
 * initialized flag. It pushes consent and do-not-sell settings before init and again before each
 * load. Each load method checks the shared callback, the flag, the placement id and the current
 * activity, then registers this instance's cached listener, stamps the request time and asks the
 * SDK to load. Results come back through that listener, which stamps the success time and forwards
 * to the shared callback along with this instance's adId. Show methods check the flag and the
 * SDK's readiness for the placement, and report a display failure otherwise.
 */
package adapter.bidmachine

import android.view.View
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.model.PlacementInfo
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import ad.util.Utils as AdUtils
import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One adapter object serves all three formats for a single adId. The callbacks and init flag live
 * in the companion, so every instance shares them.
 */
class IronSourceAdapter(adId: Int) : AdNetworkAdapter {
    companion object {
        @Volatile
        private var bannerCallback: ExternalBannerAdapter? = null

        @Volatile
        private var interstitialCallback: ExternalInterstitialAdapter? = null

        @Volatile
        private var rewardedCallback: ExternalRewardedAdapter? = null

        /**
         * A single SdkHelper serves every instance and keeps no state of its own; initialize reads
         * and writes the companion's initialized flag.
         */
        val sdkHelper = SdkHelper()

        /**
         * This is set by SdkHelper.initialize before the SDK reports success or failure. Loads and
         * shows check only this flag; a failed init clears it again.
         */
        val initialized = AtomicBoolean(false)

    }

    /**
     * Each construction refreshes the shared callbacks, so loads and shows on any existing
     * instance report to the latest ones.
     */
    init {
        bannerCallback = ExternalBannerAdapter.getInstance()
        interstitialCallback = ExternalInterstitialAdapter.getInstance()
        rewardedCallback = ExternalRewardedAdapter.getInstance()
    }


    /**
     * This count belongs to each instance, unlike the callbacks.
     */
    private var notShownCount = 0

    private val adId = adId

    /**
     * loadRequestTime is stamped just before each SDK load call and travels with every load
     * result; loadSuccessTime is stamped when a load succeeds, before the result is forwarded.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0

    /**
     * This stays null until a banner load succeeds, when it takes bannerLayout; destroyBanner
     * clears it again.
     */
    private var bannerView: View? = null

    /**
     * A new SDK layout replaces this on every banner load; the banner listener reads it on success
     * and destroyBanner reads it when tearing down.
     */
    private var bannerLayout: ISDemandOnlyBannerLayout? = null

    /**
     * The get...Listener methods below build these lazily, and each is reused for every later load
     * on this instance.
     */
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private var bannerListener: ISDemandOnlyBannerListener? = null

    /**
     * The listener is built once per instance and cached on it, so adId, loadRequestTime and
     * setLoadSuccessTime refer to this instance on every load.
     */
    fun getInterstitialListener(): ISDemandOnlyInterstitialListener {
        interstitialListener?.let {
            return it
        }
        interstitialListener = object : ISDemandOnlyInterstitialListener {
            override fun onInterstitialAdReady(instanceId: String) {
                // The try stops an exception from Logger2 or the mediation callback from escaping
                // into the SDK's callback; it goes to logException instead.
                try {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: interstitial: IronSource: onInterstitialAdReady: $instanceId"
                    )
                    // The success time is stamped before forwarding, so anything that reads
                    // getLoadSuccessTime while handling the loaded callback sees this load's time.
                    setLoadSuccessTime()
                    interstitialCallback?.onInterstitialAdLoaded(
                        instanceId,
                        adId,
                        loadRequestTime
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onInterstitialAdLoadFailed(
                instanceId: String,
                error: IronSourceError
            ) {
                try {
                    // A failure carries the same adId and request time as a success, plus the text
                    // built by describeError.
                    interstitialCallback?.onInterstitialAdLoadFailed(
                        instanceId,
                        adId,
                        loadRequestTime,
                        describeError(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            // Display, hide, show-failure and click events carry no adId or times; they go
            // straight to the shared callback without a try.
            override fun onInterstitialAdOpened(instanceId: String) {
                interstitialCallback?.onInterstitialAdDisplayed(null)
            }

            override fun onInterstitialAdClosed(instanceId: String) {
                interstitialCallback?.onInterstitialAdHidden()
            }

            override fun onInterstitialAdShowFailed(
                instanceId: String,
                error: IronSourceError
            ) {
                // Show failures pass on only the numeric error code, not the describeError text.
                interstitialCallback?.onInterstitialAdDisplayFailed(error.errorCode)
            }

            override fun onInterstitialAdClicked(instanceId: String) {
                interstitialCallback?.onInterstitialAdClicked()
            }
        }
        return interstitialListener!!
    }

    fun getRewardedListener(): ISDemandOnlyRewardedVideoListener {
        rewardedListener?.let {
            return it
        }
        // This is cached per instance like the interstitial listener.
        rewardedListener = object : ISDemandOnlyRewardedVideoListener {
            override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                try {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: rewarded: IronSource: onRewardedVideoAdLoadSuccess: $instanceId"
                    )
                    // The order matches the interstitial listener: success time first, then the
                    // loaded callback.
                    setLoadSuccessTime()
                    rewardedCallback?.onRewardedAdLoaded(
                        instanceId,
                        adId,
                        loadRequestTime
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onRewardedVideoAdLoadFailed(
                instanceId: String,
                error: IronSourceError
            ) {
                try {
                    rewardedCallback?.onRewardedAdLoadFailed(
                        instanceId,
                        adId,
                        loadRequestTime,
                        describeError(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onRewardedVideoAdOpened(instanceId: String) {
                rewardedCallback?.onRewardedAdDisplayed(null)
            }

            override fun onRewardedVideoAdShowFailed(
                instanceId: String,
                error: IronSourceError
            ) {
                rewardedCallback?.onRewardedAdDisplayFailed(error.errorCode)
            }

            override fun onRewardedVideoAdClicked(instanceId: String) {
                rewardedCallback?.onRewardedAdClicked()
            }

            // The reward event reaches the callback with no amount or type attached.
            override fun onRewardedVideoAdRewarded(instanceId: String) {
                rewardedCallback?.onUserRewarded()
            }

            override fun onRewardedVideoAdClosed(instanceId: String) {
                rewardedCallback?.onRewardedAdHidden()
            }
        }
        return rewardedListener!!
    }

    fun getBannerListener(): ISDemandOnlyBannerListener {
        bannerListener?.let {
            return it
        }
        // This is cached per instance like the other listeners. Its onBannerAdLoaded reads
        // bannerLayout and writes bannerView on this instance.
        bannerListener = object : ISDemandOnlyBannerListener {
            override fun onBannerAdLoaded(instanceId: String) {
                try {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: banner: IronSource: onBannerLoaded: $instanceId"
                    )

                    setLoadSuccessTime()
                    bannerCallback?.onAdViewAdLoaded(instanceId, adId, loadRequestTime)

                    // The layout created in loadAdViewAd becomes the view that getBannerView
                    // returns.
                    bannerView = bannerLayout
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onBannerAdLoadFailed(instanceId: String, error: IronSourceError) {
                try {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: banner: IronSource: onBannerFailedToLoad: $instanceId $error"
                    )

                    // A failed load leaves bannerView unchanged; only a success sets it to a
                    // layout.
                    bannerCallback?.onAdViewAdLoadFailed(
                        instanceId,
                        adId,
                        loadRequestTime,
                        describeError(error)
                    )
                } catch (e: Exception) {
                    AdmonSdk.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onBannerAdClicked(instanceId: String) {
                bannerCallback?.onAdViewAdClicked()
            }

            override fun onBannerAdLeftApplication(instanceId: String) {
                // Do nothing
            }

            // For banners, the SDK's shown event is what is reported as displayed.
            override fun onBannerAdShown(instanceId: String) {
                bannerCallback?.onAdViewAdDisplayed()
            }
        }
        return bannerListener!!
    }

    // Maps an IronSource error code to a mediation error name, followed by the raw code and message
    fun describeError(e: IronSourceError): String {
        // Several codes share one name, and any code not listed falls to INTERNAL_ERROR. For
        // example, code 606 with message m gives "NO_FILL (606: m)", and code 1 gives
        // "INTERNAL_ERROR (1: m)".
        return when (e.errorCode) {
            508, 600 -> "NOT_INITIALIZED"
            520 -> "NO_CONNECTION"
            509, 606, 1058, 1158 -> "NO_FILL"
            1057 -> "AD_EXPIRED"
            1025, 1052, 1055 -> "TIMEOUT"
            else -> "INTERNAL_ERROR"
        } + " (${e.errorCode}: ${e.errorMessage})"
    }

    override fun getExtraInfo(): Map<String, String> {
        return emptyMap()
    }

    /**
     * Nothing in this class resets the count; incrementNotShownCount only raises it.
     */
    override fun getNotShowCount(): Int {
        return notShownCount
    }

    override fun incrementNotShownCount() {
        notShownCount++
    }

    /**
     * Both times come from AdUtils.getCurrentTimestamp, so they share one clock and can be
     * subtracted.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = AdUtils.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = AdUtils.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    override fun getBannerView(): Any? = bannerView

    /**
     * Returning true means only that a request was issued. The load result arrives later through
     * the registered listener.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        // It returns false with no SDK call if the shared callback is missing, the SDK is not
        // flagged initialized, there is no current activity, or the placement id is empty.
        if (interstitialCallback == null)
            return false

        if (!initialized.get())
            return false

        val activity = ActivityHolder.getInstance().activity ?: return false
        val instanceId = placementInfo.placementId

        if (instanceId.isEmpty())
            return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: IronSource: loading interstitial ad for placement: $instanceId"
        )

        // Privacy settings are pushed again before every load, so a change in consent or
        // do-not-sell applies to the next request.
        sdkHelper.updatePrivacySettings()
        // This instance's listener is registered before the load call, so it is already in place
        // when the SDK reports this request's result.
        IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
        // The request time is stamped only after all checks pass, so a rejected request leaves the
        // previous time in place.
        setLoadRequestTime()
        IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
        return true
    }

    /**
     * The checks match loadInterstitialAd, except that the placement id is checked before the
     * activity; true again means only that a request was issued.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedCallback == null)
            return false

        if (!initialized.get())
            return false

        val instanceId = placementInfo.placementId
        if (instanceId.isEmpty())
            return false

        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: rewarded: IronSource: loading rewarded ad for placement: $instanceId"
        )

        sdkHelper.updatePrivacySettings()
        IronSource.setISDemandOnlyRewardedVideoListener(getRewardedListener())
        setLoadRequestTime()
        IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
        return true
    }

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerCallback == null)
            return false

        if (!initialized.get())
            return false

        val instanceId = placementInfo.placementId
        if (instanceId.isEmpty())
            return false

        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: IronSource: loading banner ad for placement: $instanceId"
        )

        sdkHelper.updatePrivacySettings()

        // Every banner load creates a fresh layout: LARGE when DeviceInfo.isTablet reports a
        // tablet, BANNER otherwise.
        bannerLayout = IronSource.createBannerForDemandOnly(
            activity,
            if (DeviceInfo.isTablet())
                ISBannerSize.LARGE
            else
                ISBannerSize.BANNER
        )
        // The banner listener is attached to the layout itself, whereas the other formats register
        // theirs through IronSource.
        bannerLayout?.setBannerDemandOnlyListener(getBannerListener())
        setLoadRequestTime()
        IronSource.loadISDemandOnlyBanner(
            activity,
            bannerLayout,
            instanceId
        )
        return true
    }

    /**
     * If the shared callback is null, nothing happens. Otherwise -5603 is reported as a display
     * failure, both when the SDK is not flagged initialized and when no ad is ready for the
     * placement.
     */
    override fun showInterstitialAd(placementId: String) {
        interstitialCallback?.let {

            if (!initialized.get()) {
                interstitialCallback?.onInterstitialAdDisplayFailed(-5603)
                return
            }

            // Readiness is asked of the SDK for this placement id; no state of this instance is
            // consulted.
            if (IronSource.isISDemandOnlyInterstitialReady(
                    placementId
                )
            ) {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: IronSource: showing interstitial ad for placement: $placementId"
                )
                IronSource.showISDemandOnlyInterstitial(placementId)
            } else {
                interstitialCallback?.onInterstitialAdDisplayFailed(-5603)
            }
        }
    }

    /**
     * This mirrors showInterstitialAd, using the SDK's rewarded availability check and the
     * rewarded callback.
     */
    override fun showRewardedAd(placementId: String) {
        rewardedCallback?.let {
            if (!initialized.get()) {
                rewardedCallback?.onRewardedAdDisplayFailed(-5603)
                return
            }

            if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: rewarded: IronSource: showing rewarded ad for placement: $placementId"
                )
                IronSource.showISDemandOnlyRewardedVideo(placementId)
            } else {
                rewardedCallback?.onRewardedAdDisplayFailed(-5603)
            }
        }
    }

    override fun destroyInterstitial() {

    }

    override fun destroyRewarded() {

    }

    /**
     * It asks the SDK to destroy the banner by the layout's placement name, then clears bannerView
     * so getBannerView returns null; any exception is logged rather than thrown.
     */
    override fun destroyBanner() {
        try {
            bannerLayout?.let {
                IronSource.destroyISDemandOnlyBanner(it.placementName)
            }

            bannerView = null
        } catch (e: Exception) {
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
    }

    class SdkHelper {
        /**
         * The order of checks matters. A missing activity, missing config or empty app id returns
         * without setting initialized, so a later call can retry. While the flag is set, every
         * later call returns early; a failed init clears it.
         */
        fun initialize() {
            try {
                // Without a current activity the call returns before it even reads the flag,
                // because init needs the activity.
                val activity = ActivityHolder.getInstance().activity ?: return

                if (initialized.get())
                    return

                // A missing config leaves the flag unset and reports nothing; a null or empty app
                // id is tracked as no_app_id before returning.
                val customAdapterAppIdConfig =
                    CustomAdapterManager.getInstance().customAdapterAppIdConfig ?: return

                val ironSourceAppId = customAdapterAppIdConfig.ironSourceAppId

                if (ironSourceAppId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "ironsource",
                        "no_app_id",
                        "",
                        "", ""
                    )
                    return
                }

                // Privacy settings are applied before init, so the SDK starts with the current
                // consent and do-not-sell values.
                updatePrivacySettings()
                // The flag is set before init is called, so concurrent or repeated calls see it
                // early. A failed init resets it, so a later call can retry.
                initialized.set(true)

                // Init is requested for the three legacy formats that this adapter loads: banner,
                // interstitial and rewarded.
                IronSourceAds.init(
                    activity,
                    InitRequest.Builder(ironSourceAppId)
                        .withLegacyAdFormats(
                            listOf(
                                IronSourceAds.AdFormat.BANNER,
                                IronSourceAds.AdFormat.INTERSTITIAL,
                                IronSourceAds.AdFormat.REWARDED
                            )
                        )
                        .build(),
                    object : InitListener {
                        // Success leaves the flag as it is, since it was set before init; only a
                        // log line and tracking follow.
                        override fun onInitSuccess() {
                            Logger2.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external: IronSource: init success"
                            )
                            AnalyticsTracker
                                .sendCustomAdapterTracking(
                                    "",
                                    "init_callback",
                                    "ironsource",
                                    "success",
                                    "",
                                    ""
                                )
                        }

                        // An init failure is logged and tracked, and the initialized flag is
                        // cleared.
                        override fun onInitFailed(error: IronSourceError) {
                            initialized.set(false)
                            Logger2.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external: IronSource: init fail"
                            )
                            AnalyticsTracker
                                .sendCustomAdapterTracking(
                                    "",
                                    "init_callback",
                                    "ironsource",
                                    "fail",
                                    "",
                                    ""
                                )
                        }
                    }
                )
            } catch (e: Exception) {
                AdmonSdk.getInstance().getAdmonConfig().logException(e)
            }
        }

        /**
         * Consent comes from CustomAdapterManager, and do-not-sell is sent as the string "true" or
         * "false"; for example, a do-not-sell status of true sets the do_not_sell metadata to
         * "true".
         */
        fun updatePrivacySettings() {
            try {
                IronSource.setConsent(CustomAdapterManager.getInstance().getUserConsentStatus())
                IronSource.setMetaData(
                    "do_not_sell",
                    if (CustomAdapterManager.getInstance().getDoNotSellStatus())
                        "true"
                    else
                        "false"
                )
            } catch (e: Exception) {
                // A failure here is only logged, so the caller's init or load goes on regardless.
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: IronSource: failed to update privacy settings: $e"
                )
            }
        }
    }

}
