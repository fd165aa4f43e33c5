/*
 * Connects Unity Ads banner, interstitial and rewarded ads to the mediation layer's external
 * adapter listeners. Each load method checks, in turn, the format's listener, Unity Ads
 * initialization, a non-empty placement id and the current activity. It then pushes the privacy
 * metadata, stamps the request time and starts the Unity load. Unity's load callbacks are
 * forwarded to the matching listener with this adapter's slot id and that request time. The show
 * methods turn Unity's show callbacks into displayed, clicked, rewarded and hidden events. The
 * companion's initialize must have run successfully first, because every load and show method
 * stops early while UnityAds.isInitialized() is false.
 */
package adapter.bidmachine

import app.mediation.model.PlacementInfo
import ad.util.Utils as AdUtils
import ad.util.DeviceUtils as DeviceInfo
import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import android.app.Activity
import android.content.Context
import android.view.View
import collections.MapUtils
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * One instance serves all three formats for a single slot; slotId is reported to every listener as
 * adUnitId.
 */
class UnityAdsAdapter(private val slotId: Int) : AdNetworkAdapter {

    /**
     * bannerView is assigned only in onBannerLoaded, so this returns null until a banner has
     * loaded and again after destroyBanner.
     */
    override fun getBannerView(): Any? {
        return bannerView
    }

    /**
     * Returns true once the Unity load has started, not once an ad is loaded; the outcome arrives
     * later through BannerListener2. A false return means no request was made and no callback will
     * follow.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        // BannerView is built from an Activity, so a missing current activity cancels the load.
        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: loading banner ad for placement: " + placementInfo.placementId)

        // Metadata is pushed again before each load, so the current consent values apply to this
        // request.
        UnityAdsHelper.applyMetaData(UnityAdsHelper.toAppContext(activity))

        // Tablets request a 728x90 banner, and every other device requests 320x50.
        val size = if (DeviceInfo.isTablet) UnityBannerSize(728, 90) else UnityBannerSize(320, 50)
        val bannerAd = BannerView(activity, placementInfo.placementId, size)
        // Kept so that destroyBanner can detach the listener from this view and destroy it.
        this.banner = bannerAd
        // The listener is attached before load() is called, so the load result reaches
        // BannerListener2.
        bannerAd.listener = BannerListener2()

        // The request timestamp is set before the load starts; the success and failure callbacks
        // both report this value, not the success time.
        setLoadRequestTime()

        banner?.load()

        return true
    }

    /**
     * Same sequence as loadAdViewAd, except that the activity is checked before the placement id.
     * The activity is used here only for its application context.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        val activity = ActivityHolder.getInstance().activity ?: return false

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: loading interstitial ad for placement: " + placementInfo.placementId)

        UnityAdsHelper.applyMetaData(UnityAdsHelper.toAppContext(activity))

        setLoadRequestTime()

        // Each callback checks interstitialListener again, because destroyInterstitial may have
        // cleared it between this request and the callback.
        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    if (interstitialListener == null) {
                        return
                    }
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsAdLoaded: $placementId")
                    setLoadSuccessTime()
                    // Reports the placement id Unity returns, the slot id and the request time;
                    // the success time is stored on its own for getLoadSuccessTime.
                    interstitialListener?.onInterstitialAdLoaded(placementId, adUnitId, getLoadRequestTime())
                } catch (error: Exception) {
                    // An exception thrown by the listener is logged here rather than passed back
                    // to the Unity SDK caller.
                    AdmonSdk.getInstance().admonConfig.logException(error)
                }
            }

            // The UnityAdsLoadError value is not forwarded; only Unity's message text reaches the
            // listener, and the success time stays unchanged.
            override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                try {
                    if (interstitialListener == null) {
                        return
                    }
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsFailedToLoad: $placementId $message")
                    interstitialListener?.onInterstitialAdLoadFailed(placementId, adUnitId, getLoadRequestTime(), message)
                } catch (error: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(error)
                }
            }
        })
        return true
    }

    /**
     * Mirrors loadInterstitialAd, but checks and notifies rewardedListener instead.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = ActivityHolder.getInstance().activity ?: return false

        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: loading rewarded ad for placement: " + placementInfo.placementId)

        UnityAdsHelper.applyMetaData(UnityAdsHelper.toAppContext(activity))

        setLoadRequestTime()

        // As with interstitials, a listener cleared by destroyRewarded turns these callbacks into
        // no-ops.
        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    if (rewardedListener == null) {
                        return
                    }
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsAdLoaded: $placementId")
                    setLoadSuccessTime()
                    // The load callback carries the same arguments as the interstitial case:
                    // Unity's placement id, the slot id and the request time.
                    rewardedListener?.onRewardedAdLoaded(placementId, adUnitId, getLoadRequestTime())
                } catch (error: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(error)
                }
            }

            override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                try {
                    if (rewardedListener == null) {
                        return
                    }
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsFailedToLoad: $placementId $message")
                    rewardedListener?.onRewardedAdLoadFailed(placementId, adUnitId, getLoadRequestTime(), message)
                } catch (error: Exception) {
                    AdmonSdk.getInstance().admonConfig.logException(error)
                }
            }
        })
        return true
    }

    /**
     * With no listener the call returns silently. Otherwise each early exit reports its own code:
     * -5603 when the SDK is not initialized, and -5001 when there is no activity.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialListener == null) {
            return
        }

        if (!UnityAds.isInitialized()) {
            interstitialListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val activity = ActivityHolder.getInstance().activity ?: run {
            interstitialListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: showing interstitial ad for placement: $placementId")

        UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                // The code reported is the enum constant's ordinal, so its value depends on the
                // order of the constants in UnityAdsShowError, and Unity's message is dropped.
                interstitialListener?.onInterstitialAdDisplayFailed(error.ordinal)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                // Nothing is passed as the displayed ad's info.
                interstitialListener?.onInterstitialAdDisplayed(null)
            }

            override fun onUnityAdsShowClick(placementId: String) {
                interstitialListener?.onInterstitialAdClicked()
            }

            override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                // Hidden is reported for every completion state, whether the ad was completed or
                // skipped.
                interstitialListener?.onInterstitialAdHidden()
            }
        })
    }

    /**
     * Same early-exit codes as showInterstitialAd; the only difference is in how completion is
     * handled.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedListener == null) {
            return
        }

        if (!UnityAds.isInitialized()) {
            rewardedListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity = ActivityHolder.getInstance().activity ?: run {
            rewardedListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: showing rewarded ad for placement: $placementId")

        UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                rewardedListener?.onRewardedAdDisplayFailed(error.ordinal)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                rewardedListener?.onRewardedAdDisplayed(null)
            }

            override fun onUnityAdsShowClick(placementId: String) {
                rewardedListener?.onRewardedAdClicked()
            }

            override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                // Only a COMPLETED view grants the reward, and it is reported before
                // onRewardedAdHidden. A skipped ad is hidden without a reward.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    rewardedListener?.onUserRewarded()
                }
                rewardedListener?.onRewardedAdHidden()
            }
        })
    }

    /**
     * The listener is cleared before destroy(), so the discarded view cannot call back into this
     * adapter. With no banner, only bannerListener is cleared.
     */
    override fun destroyBanner() {
        banner?.let {
            it.listener = null
            it.destroy()
            banner = null
            bannerView = null
        }
        // Nothing in this class sets the listener again, so later loadAdViewAd calls return false
        // unless the public property is set from outside. destroyInterstitial and destroyRewarded
        // have the same effect on their formats.
        bannerListener = null
    }

    override fun destroyInterstitial() {
        interstitialListener = null
    }

    override fun destroyRewarded() {
        rewardedListener = null
    }

    /**
     * A single field shared by all three formats, so the most recent load of any format sets the
     * value that every pending callback reports.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = AdUtils.currentTimestamp
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = AdUtils.currentTimestamp
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * The counter only increases; nothing in this class resets it.
     */
    override fun getNotShowCount(): Int {
        return notShownCount
    }

    override fun incrementNotShownCount() {
        notShownCount++
    }

    /**
     * Unity adds no extra key/value data to mediation results.
     */
    override fun getExtraInfo(): Map<String, String> {
        return MapUtils.emptyMap()
    }

    /**
     * Holds the loaded banner for getBannerView, while banner holds the view that is currently
     * loading or shown.
     */
    private var bannerView: View? = null
    private var banner: BannerView? = null
    private val adUnitId = slotId
    /**
     * Both timestamps stay 0 until the first load request and the first successful load.
     */
    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    private var notShownCount = 0

    @Volatile
    var bannerListener: ExternalBannerAdapter? = ExternalBannerAdapter.getInstance()
    @Volatile
    var interstitialListener: ExternalInterstitialAdapter? = ExternalInterstitialAdapter.getInstance()
    @Volatile
    var rewardedListener: ExternalRewardedAdapter? = ExternalRewardedAdapter.getInstance()

    /**
     * An inner class, so its callbacks read the adapter's current bannerListener and update
     * bannerView and the success time.
     */
    inner class BannerListener2 : BannerView.IListener {
        override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
            try {
                if (bannerListener == null) {
                    return
                }
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerFailedToLoad: " + bannerAdView.placementId + " " + errorInfo.errorMessage)
                // A null Unity error message is replaced with "Unknown error", because the
                // listener takes a message for every failure.
                bannerListener?.onAdViewAdLoadFailed(bannerAdView.placementId, adUnitId, getLoadRequestTime(), errorInfo.errorMessage ?: "Unknown error")
            } catch (error: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(error)
            }
        }

        override fun onBannerLoaded(bannerAdView: BannerView) {
            try {
                if (bannerListener == null) {
                    return
                }
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerLoaded: " + bannerAdView.placementId)
                setLoadSuccessTime()
                bannerListener?.onAdViewAdLoaded(bannerAdView.placementId, adUnitId, getLoadRequestTime())
                // The view is stored only after a successful load, and after the listener has been
                // notified.
                bannerView = bannerAdView
            } catch (error: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(error)
            }
        }

        override fun onBannerClick(bannerAdView: BannerView) {
            // Click and display events are forwarded without a try/catch; they have no effect once
            // the listener is cleared.
            bannerListener?.onAdViewAdClicked()
        }

        override fun onBannerLeftApplication(bannerAdView: BannerView) {
            Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerLeftApplication: " + bannerAdView.placementId)
        }

        override fun onBannerShown(bannerAdView: BannerView) {
            bannerListener?.onAdViewAdDisplayed()
        }
    }

    /**
     * Named UnityAdsHelper, so the instance methods call applyMetaData and toAppContext through
     * that name.
     */
    companion object UnityAdsHelper {

        /**
         * Must succeed before any load or show can run. It exits without action when there is no
         * activity, when the SDK is already initialized, or when there is no app-id config. A
         * missing app id is reported as a tracking event.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: run {
                    Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external unity: init failed - no activity")
                    return
                }

                // Checked only after the activity, so repeated calls do nothing once Unity Ads is
                // up.
                if (UnityAds.isInitialized()) {
                    return
                }

                val appIdConfig = CustomAdapterManager.getInstance().customAdapterAppIdConfig ?: return
                val unityAppId = appIdConfig.unityAppId

                if (unityAppId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "unity", "no_app_id", "", "", "")
                    return
                }

                // The application context is used for the metadata and for initialization, so they
                // do not depend on the activity's lifecycle.
                val context = toAppContext(activity)
                applyMetaData(context)

                // The mediator's name and versions are committed before initialize, so Unity
                // receives them with the init request.
                val mediationMeta = MediationMetaData(context)
                mediationMeta.setName("sampleCustomMediation")
                mediationMeta.setVersion("1.0.0")
                mediationMeta.set("adapter_version", "1.0.0.0")
                mediationMeta.commit()

                // The third argument turns test mode off. The result arrives asynchronously
                // through InitListener2, and loads made before then return false.
                UnityAds.initialize(context, unityAppId, false, InitListener2())
            } catch (error: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(error)
            }
        }

        /**
         * Only logs and sends a tracking event; a failed initialization is not retried here.
         */
        class InitListener2 : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: unity: init success: " + UnityAds.isInitialized())
                AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "unity", "success", "", "")
            }

            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: unity: init fail: $message")
                AnalyticsTracker.sendCustomAdapterTracking("", "init_callback", "unity", "fail", "", "")
            }
        }

        /**
         * Always returns the application context of the activity it is given.
         */
        fun toAppContext(activity: Activity): Context {
            return activity.applicationContext
        }

        // Passes the user's privacy choices on to Unity Ads.
        fun applyMetaData(context: Context?) {
            // A null context writes no metadata at all.
            if (context == null) {
                return
            }

            val metaData = MetaData(context)
            // Each key is committed as soon as it is set. privacy.consent is the inverse of
            // doNotSellStatus, so a true do-not-sell status sends false.
            metaData["gdpr.consent"] = CustomAdapterManager.getInstance().userConsentStatus
            metaData.commit()
            metaData["privacy.consent"] = !CustomAdapterManager.getInstance().doNotSellStatus
            metaData.commit()
            // The privacy mode is always "mixed"; the age-restricted status is then sent as
            // user.nonbehavioral.
            metaData["privacy.mode"] = "mixed"
            metaData.commit()
            metaData["user.nonbehavioral"] = CustomAdapterManager.getInstance().getIsAgeRestrictedUserStatus()
            metaData.commit()
        }
    }
}
