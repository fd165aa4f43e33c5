/*
 * Connects a MAX mediation layer to a DecisionMaker. It lazily creates one SDK wrapper and one
 * controller per ad format, passing this manager into each controller. Load and show requests are
 * routed by the ad unit's mediationAdType, and ad lifecycle callbacks are forwarded to the
 * decision maker, most of them tagged with the constant 1. Requests, hideBanner and the debugger
 * do nothing and return false until the SDK wrapper reports it is initialized, so initialize must
 * run first.
 */
package ads.mediation.max

import app.admon2.AdmonSdk as SdkSingleton
import adunit.AdUnit
import decision.DecisionMaker
import addata.AdData
import ad.bridge.AutomationManager
import ad.util.Logger2 as Logger
import interstitial.InterstitialController
import belvavo.BelvaVoBannerManager
import app.ads.max.RewardedAdManager

class MaxAdsManager(@JvmField val decisionMaker: DecisionMaker) {
    @JvmField
    var functionality: MaxSdkManager? = null
    @JvmField
    var bannerController: BelvaVoBannerManager? = null
    @JvmField
    var interstitialController: InterstitialController? = null
    @JvmField
    var rewardedController: RewardedAdManager? = null

    @JvmField
    var userId: String = ""

    /**
     * A null argument leaves the previously stored id unchanged.
     */
    fun setUserId(userId: String?) {
        userId?.let {
            this.userId = userId
        }
    }

    val maxBannerController: BelvaVoBannerManager
        get() {
            if (bannerController == null) {
                bannerController = BelvaVoBannerManager(this, decisionMaker)
            }
            return bannerController!!
        }

    val maxFunctionality: MaxSdkManager
        get() {
            if (functionality == null) {
                functionality = MaxSdkManager()
            }
            return functionality!!
        }

    val maxInterstitialController: InterstitialController
        get() {
            if (interstitialController == null) {
                interstitialController = InterstitialController(this)
            }
            return interstitialController!!
        }

    val maxRewardedController: RewardedAdManager
        get() {
            if (rewardedController == null) {
                rewardedController = RewardedAdManager(this)
            }
            return rewardedController!!
        }

    val sdkInitStatus: Boolean
        get() = maxFunctionality.getInitializationStatus()

    fun hideBanner(adUnitName: String): Boolean {
        if (!maxFunctionality.getInitializationStatus()) {
            return false
        }
        return maxBannerController.hideBannerAd(adUnitName)
    }

    /**
     * User id and consent come from the DecisionMaker singleton, not from the injected
     * decisionMaker, and are set before initializeMaxSdk so the id is available. Any Exception is
     * logged and yields false; otherwise the SDK call's result is returned.
     */
    fun initialize(): Boolean {
        return try {
            setUserId(DecisionMaker.getInstance().userId)
            setUserConsentStatus(DecisionMaker.getInstance().consentStatus)
            val initCompletionHandler = InitCompletionHandler(decisionMaker)
            maxFunctionality.initializeMaxSdk(initCompletionHandler, userId)
        } catch (th: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", th)
            false
        }
    }

    fun onAdClicked(adUnitName: String) {
        Logger.d("BelvaVo:", "maxAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(1, adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        Logger.d("BelvaVo:", "maxAds: onAdClosed: $adUnitName")
        decisionMaker.onAdHidden(1, adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        Logger.d("BelvaVo:", "maxAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(1, adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("BelvaVo:", "maxAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(1, adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenueDataInTermsOf: Double) {
        Logger.d("BelvaVo:", "maxAds: onAdImpression: $adUnitName, revenue: $revenueDataInTermsOf")
        // Network, placement and creative details are recorded before the display event is
        // reported.
        decisionMaker.updateAdInfo(
            adUnitName,
            adData.networkName,
            adData.networkPlacement,
            adData.creativeId,
            adData.creativeId,
            null
        )
        decisionMaker.onAdDisplayed(1, adUnitName, revenueDataInTermsOf)
    }

    fun onAdLoaded(adUnitName: String, adInfo: AdData, revenueDataInTermsOf: Double) {
        var revenueDataInTermsOf = revenueDataInTermsOf
        // While automation runs, a configured CPM for the ad unit replaces the reported revenue.
        if (SdkSingleton.getInstance().isAutomationRunning) {
            val adUnitForAdUnitName = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if (adUnitForAdUnitName != null) {
                val adUnitCpm = AutomationManager.getInstance().getAdUnitCpm(adUnitForAdUnitName)
                // A configured CPM of "2.5" makes the reported revenue 2.5, while an empty string
                // keeps the SDK value. A non-numeric string would throw NumberFormatException,
                // which nothing here catches.
                if (adUnitCpm.isNotEmpty()) {
                    revenueDataInTermsOf = adUnitCpm.toDouble()
                }
            }
        }
        Logger.d("BelvaVo:", "maxAds: onAdLoaded: $adUnitName, revenue:$revenueDataInTermsOf")
        decisionMaker.updateAdInfo(
            adUnitName,
            adInfo.networkName,
            adInfo.networkPlacement,
            adInfo.creativeId,
            adInfo.creativeId,
            null
        )
        decisionMaker.onAdLoaded(1, adUnitName, revenueDataInTermsOf)
    }

    /**
     * Intentionally forwards nothing to the decision maker.
     */
    fun onAdOpened(adUnitName: String) {

    }

    fun onRevenuePaid(
        adUnitName: String,
        bannerRevenue: Double,
        isRevenueNonEncrypted: Boolean,
        revenueData: String,
        adLabel: String,
        networkName: String
    ) {
        Logger.d(
            "BelvaVo:",
            "maxAds: onRevenuePaid: $adUnitName, revenue:$bannerRevenue isRevenueNonEncrypted: $isRevenueNonEncrypted"
        )
     // An empty string is passed in the position after revenueData.
     decisionMaker.onRevenuePaid(1,adUnitName,bannerRevenue,isRevenueNonEncrypted,
         revenueData, "", adLabel, networkName)
    }


    fun onUserEarnedReward(adUnitName: String) {
        Logger.d("BelvaVo:", "maxAds: onUserEarnedReward: $adUnitName")
        // Unlike the other callbacks, no mediation constant is passed here.
        decisionMaker.onUserRewarded(adUnitName)
    }

    fun requestAdUnit(adUnit: AdUnit): Boolean {
        if (!maxFunctionality.getInitializationStatus()) {
            return false
        }
        // Type 1 loads an interstitial, 2 a banner and 3 a rewarded ad. For example,
        // mediationAdType 2 calls loadBannerAd, and any other value returns false without creating
        // a controller.
        return when (adUnit.mediationAdType) {
            1 -> maxInterstitialController.loadInterstitialAd(adUnit)
            2 -> maxBannerController.loadBannerAd(adUnit)
            3 -> maxRewardedController.loadRewardedAd(adUnit)
            else -> false
        }
    }

    /**
     * Touching maxFunctionality creates the SDK wrapper if needed, so consent can be set before
     * initialization.
     */
    fun setUserConsentStatus(consentValue: Boolean) {
        maxFunctionality.setConsentStatus(consentValue)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        if (!maxFunctionality.getInitializationStatus()) {
            return false
        }
        // Uses the same type mapping as requestAdUnit, so both methods must change together.
        return when (adUnit.mediationAdType) {
            1 -> maxInterstitialController.showAd(adUnit)
            2 -> maxBannerController.showAd(adUnit)
            3 -> maxRewardedController.showAd(adUnit)
            else -> false
        }
    }

    fun showMediationDebugger() {
        // Returns silently before initialization, with no log.
        if (!maxFunctionality.getInitializationStatus()) {
            return
        }
        maxFunctionality.showMediationDebugger()
    }
}
