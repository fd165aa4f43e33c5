/*
 * Wires the AppLovin MAX SDK into the app's ad flow. An instance starts the SDK against the
 * activity held by ActivityHolder, records completion in a flag and then calls
 * InitCompletionHandler. It can also push consent settings or open the mediation debugger. The
 * companion builds MAX listener objects that turn each SDK callback into a call on an interstitial
 * controller, a rewarded manager or MaxAdsManager. Each callback first resolves the MAX ad unit ID
 * to an ad unit through DecisionMaker and drops the event when no ad unit matches.
 */
package ads.mediation.max

import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import ad.util.CoroutineLauncher
import ad.util.Logger2
import addata.AdData as AdData2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.ads.max.RewardedAdManager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import interstitial.InterstitialController
import decision.DecisionMaker

class MaxSdkManager {
    /**
     * Set to true only inside the SDK's initialization completion callback, so it stays false
     * while initialization is in flight and after an early return from initializeMaxSdk.
     */
    private var initialized = false

    val initializationStatus: Boolean
        get() = initialized

    /**
     * Reads the same flag as the property above; the JVM name is needed because the property's
     * getter already takes getInitializationStatus on the JVM.
     */
    @JvmName("initializationStatusValue")
    fun getInitializationStatus(): Boolean = initialized

    /**
     * Returns false only when no activity is held, without touching the SDK. Otherwise it applies
     * settings, launches initialization on a coroutine and returns true at once, before
     * initialization finishes; completion is reported later through maxInitCallback.
     */
    fun initializeMaxSdk(maxInitCallback: InitCompletionHandler, userId: String): Boolean {
        val executionActivity = ActivityHolder.getInstance().activity

        if (executionActivity == null) {
            return false
        }

        val maxAppKey: String = AppKeyProvider.maxAppKey()
        // Built from the key returned by AppKeyProvider with the mediation provider set to max,
        // and handed to initialize inside the coroutine below.
        val initConfig: AppLovinSdkInitializationConfiguration = AppLovinSdkInitializationConfiguration
            .builder(maxAppKey, ActivityHolder.getInstance().activity!!)
            .setMediationProvider("max")
            .build()

        // Settings go to the same SDK instance that is initialized below, and are applied before
        // the initialize call is launched.
        val settings: AppLovinSdkSettings = AppLovinSdk.getInstance(executionActivity).getSettings()
        // An empty userId leaves the SDK's user identifier unset.
        if (userId.isNotEmpty()) {
            //set the user id
            settings.setUserIdentifier(userId)
        }

        // The creative debugger is always turned off, while verbose logging is switched on only in
        // test mode and otherwise left at the SDK's own setting.
        settings.setCreativeDebuggerEnabled(false)
        if (AdmonSdk.SdkSingleton.getInstance().admonConfig.testMode()) {
            settings.setVerboseLogging(true)
        }


        // SDK initialization runs on the IO dispatcher
        CoroutineLauncher.launchIO {
            // The completion lambda sets the flag before calling maxInitCallback, so code run from
            // onInitialized already sees initializationStatus as true.
            AppLovinSdk.getInstance(executionActivity)
                .initialize(initConfig) { sdkConfig ->
                    initialized = true
                    Logger2.d(
                        "BelvaVo:",
                        "AppLovin Max SDK Init complete, sending Init complete callback"
                    )
                    Logger2.d(
                        "BelvaVo:",
                        "AppLovin Max SDK Init complete, sdkConfig: $sdkConfig"
                    )
                    maxInitCallback.onInitialized()
                }
        }

        return true
    }

    /**
     * Maps one flag onto two privacy settings: true gives user consent true and do-not-sell false,
     * and false gives the reverse. An exception is logged and swallowed, so if the first call
     * throws, the second is skipped.
     */
    fun setConsentStatus(userConsent: Boolean) {
        try {
            Logger2.d(
                "BelvaVo:",
                "maxFunctionality: setting user consent status to max. "
            )
            AppLovinPrivacySettings.setHasUserConsent(
                userConsent,
                ActivityHolder.getInstance().activity
            )
            AppLovinPrivacySettings.setDoNotSell(!userConsent, ActivityHolder.getInstance().activity)
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    fun showMediationDebugger() {
        // Does nothing when no activity is held.
        val activity = ActivityHolder.getInstance().activity ?: return
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    companion object {
        /**
         * Assigned only while null, so the first listener built is reused by every later call.
         */
        private var interstitialListener: MaxAdListener? = null

        /**
         * Copies network name, placement, creative ID and waterfall name into a new AdData2,
         * skipping each null or blank value so that field keeps its constructor default. For
         * example, an ad with a blank creativeId yields an AdData2 whose creativeId is untouched.
         */
        fun getAdInfoFromAdObj(ad: MaxAd): AdData2 {
            val adInfo = AdData2()
            if (!ad.networkName.isNullOrBlank()) {
                adInfo.networkName = ad.networkName
            }
            if (!ad.networkPlacement.isNullOrBlank()) {
                adInfo.networkPlacement = ad.networkPlacement
            }
            if (!ad.creativeId.isNullOrBlank()) {
                adInfo.creativeId = ad.creativeId
            }
            // The waterfall object may itself be null, so it is checked before its name is read.
            if (ad.waterfall != null && !ad.waterfall.name.isNullOrBlank()) {
                adInfo.waterfallName = ad.waterfall.name
            }
            return adInfo
        }

        /**
         * Builds the listener on the first call only. Later calls return that same object and
         * ignore their argument, so events keep going to the first interstitialController passed.
         */
        fun getInterstitialAdListener(interstitialController: InterstitialController): MaxAdListener {
            if (interstitialListener == null) {
                interstitialListener = object : MaxAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        try {
                            Logger2.d("BelvaVo:", "max: interstitial: onAdLoaded")
                            val adInfo = getAdInfoFromAdObj(maxAd)
                            // An ad unit ID unknown to DecisionMaker ends the callback without
                            // forwarding anything.
                            val adUnit =
                                DecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                                    ?: return
                            interstitialController.onAdLoaded(
                                adUnit.name,
                                adInfo,
                                maxAd.revenue
                            )
                        } catch (exception: Exception) {
                        // Exceptions from the lookup or the controller are sent to the admon
                        // config's logException rather than propagating into the SDK callback.
                        AdmonSdk.SdkSingleton.getInstance()
                                .admonConfig
                                .logException(exception)
                        }
                    }

                    // A display is reported to the controller as an impression, with the same
                    // snapshot and revenue as a load.
                    override fun onAdDisplayed(maxAd: MaxAd) {
                        try {
                            Logger2.d("BelvaVo:", "max: interstitial: onAdDisplayed")
                            val adInfo = getAdInfoFromAdObj(maxAd)
                            val adUnit =
                                DecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                                    ?: return
                            interstitialController.onAdImpression(
                                adUnit.name,
                                adInfo,
                                maxAd.revenue
                            )
                        } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                                .admonConfig
                                .logException(exception)
                        }
                    }

                    // Has no try block, so an exception here is not passed to logException.
                    override fun onAdClicked(maxAd: MaxAd) {
                        Logger2.d("BelvaVo:", "max: interstitial: onAdClicked")
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                                ?: return
                        interstitialController.onAdClicked(adUnit.name)
                    }

                    // Hiding the ad is reported as a close.
                    override fun onAdHidden(maxAd: MaxAd) {
                        try {
                            Logger2.d("BelvaVo:", "max: interstitial: onAdHidden")
                            val adUnit =
                                DecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                                    ?: return
                            interstitialController.onAdClosed(adUnit.name)
                        } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                                .admonConfig
                                .logException(exception)
                        }
                    }

                    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
                        try {
                            Logger2.d(
                                "BelvaVo:",
                                "max: interstitial: onAdFailedToShowFullScreenContent: " + maxError.message
                            )
                            val adUnit =
                                DecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(maxAd.adUnitId)
                                    ?: return
                            // Only the error message goes to the controller, along with the ad
                            // unit name.
                            interstitialController.onAdDisplayFailed(
                                adUnit.name, maxError.message
                            )
                        } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                                .admonConfig
                                .logException(exception)
                        }
                    }

                    // Load failures carry only the ad unit ID, not a MaxAd; an unknown ID is
                    // neither logged nor forwarded.
                    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
                        try {
                            val adUnit =
                                DecisionMaker.getInstance()
                                    .getAdUnitForAdUnitId(adUnitId)
                            if (adUnit != null) {
                                Logger2.d(
                                    "BelvaVo:",
                                    "max: interstitial: onAdFailedToLoad: " + adUnit.name + " error: " + maxError.message
                                )
                                interstitialController.onAdFailedToLoad(adUnit.name, maxError.message)
                            }
                        } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                                .admonConfig
                                .logException(exception)
                        }
                    }
                }
            }

            // Non-null here because the branch above assigns it whenever it was null.
            return interstitialListener!!
        }

        /**
         * Cached the same way, so the first MaxAdsManager passed in receives every revenue event
         * from this listener.
         */
        private var revenueListener: MaxAdRevenueListener? = null
        fun getRevenueListener(maxAds: MaxAdsManager): MaxAdRevenueListener {
            if (revenueListener == null) {
                // The revenue handling matches AdUnitRevenueListener, except that the ad unit name
                // comes from a DecisionMaker lookup rather than a constructor argument.
                revenueListener = MaxAdRevenueListener { maxAd ->
                    var precisionText = ""
                    var ecpmIsEstimated = true
                    try {
                        // A failure reading encrypted_cpm is ignored and leaves precisionText
                        // empty, which leads into the estimated branch below.
                        precisionText = maxAd.getAdValue("encrypted_cpm", "")
                    } catch (ex: Exception) {
                    }
                    if (precisionText.isEmpty()) {
                        precisionText = AdUtils.toNonScientificString(maxAd.revenue)
                        ecpmIsEstimated = true
                    } else {
                        ecpmIsEstimated = false
                    }
                    // The eCPM text is worked out before this lookup, but nothing is reported when
                    // the ad unit ID is unknown.
                    val adUnit =
                        DecisionMaker.getInstance()
                            .getAdUnitForAdUnitId(maxAd.adUnitId)
                            ?: return@MaxAdRevenueListener

                    // Argument order: ad unit name, raw revenue, estimate flag, precision text,
                    // format label, network name.
                    maxAds.onRevenuePaid(
                        adUnit.name, maxAd.revenue, ecpmIsEstimated, precisionText,
                        maxAd.format.label, maxAd.networkName
                    )
                }
            }
            return revenueListener!!
        }

        /**
         * Unlike the interstitial and revenue listeners, a new object is built on every call, so
         * each listener forwards to the rewardedController it was given.
         */
        fun getRewardedAdListener(rewardedController: RewardedAdManager): MaxRewardedAdListener {
            return object : MaxRewardedAdListener {
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    Logger2.d("BelvaVo:", "max: rewarded: onUserRewarded")
                    val adUnit =
                        DecisionMaker.getInstance()
                            .getAdUnitForAdUnitId(ad.adUnitId)
                            ?: return
                    // Only the ad unit name is forwarded; the MaxReward amount and label are not
                    // passed on.
                    rewardedController.onUserEarnedReward(adUnit.name)
                }

                override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
                    try {
                        // Rewarded ad failed to load
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(adUnitId)
                        // Logging and forwarding both happen only when the ID matches an ad unit.
                        if (adUnit != null) {
                            Logger2.d(
                                "BelvaVo:",
                                "max: rewarded: onAdFailedToLoad: " + adUnit.name + " error: " + maxError.message
                            )
                            rewardedController.onAdFailedToLoad(adUnit.name, maxError.message)
                        }
                    } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                            .admonConfig
                            .logException(exception)
                    }
                }

                override fun onAdDisplayFailed(ad: MaxAd, maxError: MaxError) {
                    try {
                        Logger2.d(
                            "BelvaVo:",
                            "max: rewarded: onAdFailedToShowFullScreenContent: " + maxError.message
                        )
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(ad.adUnitId)
                                ?: return
                        // Only the error message is forwarded with the ad unit name.
                        rewardedController.onAdDisplayFailed(
                            adUnit.name,
                            maxError.message
                        )
                    } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                            .admonConfig
                            .logException(exception)
                    }
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    try {
                        Logger2.d("BelvaVo:", "max: rewarded: onAdDisplayed")
                        val adInfo = getAdInfoFromAdObj(maxAd)
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                                ?: return
                        // As with interstitials, a display is reported as an impression carrying
                        // the AdData2 snapshot and the ad's revenue.
                        rewardedController.onAdImpression(
                            adUnit.name,
                            adInfo,
                            maxAd.revenue
                        )
                    } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                            .admonConfig
                            .logException(exception)
                    }
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    Logger2.d("BelvaVo:", "max: rewarded: onAdClicked")
                    val adUnit =
                        DecisionMaker.getInstance()
                            .getAdUnitForAdUnitId(maxAd.adUnitId)
                            ?: return
                    rewardedController.onAdClicked(adUnit.name)
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    try {
                        Logger2.d("BelvaVo:", "max: rewarded: onAdHidden")
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                                ?: return
                        // Hiding the rewarded ad is reported as a close.
                        rewardedController.onAdClosed(adUnit.name)
                    } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                            .admonConfig
                            .logException(exception)
                    }
                }

                override fun onAdLoaded(maxAd: MaxAd) {
                    try {
                        Logger2.d("BelvaVo:", "max: rewarded: onAdLoaded")
                        val adInfo = getAdInfoFromAdObj(maxAd)
                        val adUnit =
                            DecisionMaker.getInstance()
                                .getAdUnitForAdUnitId(maxAd.adUnitId)
                                ?: return
                        // A load carries the same snapshot and revenue as an impression.
                        rewardedController.onAdLoaded(
                            adUnit.name,
                            adInfo,
                            maxAd.revenue
                        )
                    } catch (exception: Exception) {
                        AdmonSdk.SdkSingleton.getInstance()
                            .admonConfig
                            .logException(exception)
                    }
                }
            }
        }
    }
}
