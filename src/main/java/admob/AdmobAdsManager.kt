/*
 * Bridges the shared AdMob SDK wrapper and the DecisionMaker. Calls from the decision layer to
 * load, show or hide a unit are routed by the unit's mediationAdType to a banner, interstitial or
 * rewarded controller. Callbacks from those controllers come back through the on* methods, which
 * log them and forward them to the DecisionMaker tagged with mediator id 5. Load, show and hide
 * first check the initialization flag held by the single AdmobFunctionality in the companion, so
 * initialize must have run and its completion callback must have fired before that ad work can
 * succeed. Controllers are created on first use and then reused.
 */
package admob

import adunit.AdUnit
import addata.AdData
import admob.interstitial.AdmobInterstitialController
import ad.util.Utils as AdUtils
import ad.util.Logger2
import ads.admob.rewarded.RewardedController
import banner.BannerController
import decision.DecisionMaker
import java.util.Locale

class AdmobAdsManager(private val decisionMaker : DecisionMaker) {

    companion object {
        /**
         * Held in the companion, so every manager instance shares one AdmobFunctionality and with
         * it one initialization flag and one start-once guard.
         */
        private var admobFunctionality: AdmobFunctionality? = null
        fun getAdmobFunctionality(): AdmobFunctionality {
            if (admobFunctionality == null)
                admobFunctionality =
                    AdmobFunctionality()
            return admobFunctionality!!
        }
    }

    private var bannerController: BannerController? = null
    /**
     * Created once per manager and then reused; the controller receives this manager, so its ad
     * events arrive in the on* methods below.
     */
    fun getAdmobBannerController(): BannerController {
        if (bannerController == null)
            bannerController =
                BannerController(this, decisionMaker)
        return bannerController!!
    }

    private var interstitialController: AdmobInterstitialController? = null
    fun getAdmobInterstitialController(): AdmobInterstitialController {
        if (interstitialController == null)
            interstitialController = AdmobInterstitialController(this)
        return interstitialController!!
    }

    private var rewardedController: RewardedController? = null
    fun getAdmobRewardedController(): RewardedController {
        if (rewardedController == null)
            rewardedController = RewardedController(this)
        return rewardedController!!
    }

    fun getSdkInitStatus(): Boolean {
        return getAdmobFunctionality().getInitializationStatus()
    }

    fun hideBanner(adUnitName: String): Boolean {
        // Before the SDK reports completion there is nothing to hide, so this answers false
        // without touching the controller.
        if (!getAdmobFunctionality().getInitializationStatus())
            return false
        Logger2.d(
            "BelvaVo:",
            "admobAds: hideBanner: $adUnitName"
        )
        return getAdmobBannerController().hideBannerAd(adUnitName)
    }

    fun initialize(): Boolean {
        try {
            // Consent is pushed into AdmobFunctionality before the SDK starts, so ad requests
            // built afterwards carry the matching extras; it is read from the DecisionMaker
            // singleton rather than from the constructor argument.
            setUserConsentStatus(DecisionMaker.getInstance().consentStatus)
            val initListener: AdmobInitCallback = AdmobInitListener(decisionMaker)
            // Returns once the start is scheduled, and completion is signalled later through
            // AdmobInitListener; only an exception thrown here makes this method answer false.
            getAdmobFunctionality().initializeGoogleSdk(initListener)
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            return false
        }
        return true
    }

    fun isPreloadAdUnit(adUnitName: String): Boolean {
        // The match is case-insensitive and can fall anywhere in the name: "Inter_Preload_1"
        // becomes "INTER_PRELOAD_1" and yields true, while "Inter_Main" yields false.
        val upperCaseName = adUnitName.uppercase(Locale.ROOT)
        if (upperCaseName.contains("PRE"))
            return true
        return false
    }

    fun onAdClicked(adUnitName: String) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdClicked: $adUnitName"
        )
        // 5 identifies AdMob as the mediator
        decisionMaker.onAdClicked(5, adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdClosed: $adUnitName"
        )
        decisionMaker.onAdHidden(5, adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdDisplayFailed: $adUnitName"
        )
        decisionMaker.onAdDisplayFailed(5, adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdLoadFailed: $adUnitName"
        )
        decisionMaker.onAdLoadFailed(5, adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdImpression: $adUnitName"
        )
        // An unknown unit name leaves the CPM at 0.0, so the impression is still reported but with
        // zero value.
        val adUnit= decisionMaker.getAdUnitForAdUnitName(adUnitName)
        var mediationCpm =0.0
        if(adUnit!=null)
            mediationCpm = adUnit.cpm
        decisionMaker.updateAdInfo(
            adUnitName, adData.networkName,
            adData.networkPlacement, adData.creativeId, adData.creativeId, null
        )

        // CPM is priced per thousand impressions, so dividing by 1000 gives a per-impression
        // value: a unit CPM of 2.5 is reported as 0.0025.
        decisionMaker.onAdDisplayed(5, adUnitName, mediationCpm/1000)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onAdLoaded: $adUnitName"
        )
        var imFloor : Double
        val adUnit=decisionMaker.getAdUnitForAdUnitName(adUnitName)
        // Without a matching ad unit no floor can be derived, so the load is dropped and the
        // DecisionMaker is not told about it.
        if(adUnit==null)
            return
        else
            imFloor = adUnit.cpmFloor.toDouble()

        val preloadAdUnit = isPreloadAdUnit(adUnitName)
        val floorFixMultiplier: Double
        // A loadBucketIndex of -1 keeps the configured floor unchanged; banners and any other type
        // also skip the multiplier because the when has no branch for them.
        if (adUnit.loadBucketIndex != -1) {
            // 1: interstitial, 3: rewarded
            when (adUnit.mediationAdType) {
                1 -> {
                    // Only the interstitial lookup takes the preload flag into account; the
                    // rewarded lookup uses the bucket index alone.
                    floorFixMultiplier = decisionMaker.getInterstitialController()
                        .getAdmobFloorFixMultiplier(adUnit.loadBucketIndex,preloadAdUnit)
                    imFloor *= floorFixMultiplier
                }

                3 -> {
                    floorFixMultiplier = decisionMaker.getRewardedController()
                        .getAdmobFloorFixMultiplier(adUnit.loadBucketIndex)
                    imFloor *= floorFixMultiplier
                }
            }
        }

        decisionMaker.updateAdInfo(
            adUnitName, adData.networkName,
            adData.networkPlacement, adData.creativeId, adData.creativeId, null
        )

        // As with impressions, the floor is reported per impression: a cpmFloor of 2.0 with a
        // multiplier of 1.2 becomes 2.4 and is passed on as 0.0024.
        decisionMaker.onAdLoaded(5, adUnitName, imFloor/1000)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onRevenuePaid: $adUnitName revenue:$revenue "
        )
        // Ad info is refreshed before the revenue event, so the DecisionMaker has the serving
        // network and creative for this payment.
        decisionMaker.updateAdInfo(
            adUnitName, adData.networkName,
            adData.networkPlacement, adData.creativeId, adData.creativeId, null
        )
        // Revenue is passed both as the raw Double and in the string form built by
        // AdUtils.toNonScientificString; the flag is always true and the last three strings are
        // empty.
        decisionMaker.onRevenuePaid(
            5,
            adUnitName,
            revenue,
            true,
            AdUtils.toNonScientificString(revenue),
            "",
            "",
            "")
    }

    fun onUserEarnedReward(adUnitName: String, revenue: Double, rewardType: String) {
        Logger2.d(
            "BelvaVo:",
            "admobAds: onUserEarnedReward: $adUnitName"
        )
        decisionMaker.onUserRewarded(adUnitName)
    }

    fun requestAdUnit(adUnit: AdUnit, requestReason: String): Boolean {
        // Fails fast until the SDK completion callback has set the initialization flag.
        if (!getAdmobFunctionality().getInitializationStatus())
            return false
        Logger2.d(
            "BelvaVo:",
            "admobAds: loadAdUnit: " + adUnit.name
        )
        // 1: interstitial, 2: banner, 3: rewarded
        when (adUnit.mediationAdType) {
            1 -> return getAdmobInterstitialController()
                .loadInterstitialAd(adUnit,requestReason)

            3 -> return getAdmobRewardedController().loadRewardedAd(adUnit)
            2 -> return getAdmobBannerController().loadBannerAd(adUnit)
        }
        // Any mediationAdType other than 1, 2 or 3 is treated as a failed request.
        return false
    }

    fun setUserConsentStatus(consentStatus: Boolean) {
        AdmobFunctionality.setConsentStatus(consentStatus)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        if (!getAdmobFunctionality().getInitializationStatus())
            return false
        Logger2.d(
            "BelvaVo:",
            "admobAds: showAdUnit: " + adUnit.name
        )
        // 1: interstitial, 2: banner, 3: rewarded
        when (adUnit.mediationAdType) {
            1 -> return getAdmobInterstitialController().showAd(adUnit)

            3 -> return getAdmobRewardedController().showAd(adUnit)
            2 -> return getAdmobBannerController().showAd(adUnit)
        }
        // As with requests, a unit of an unrecognised type cannot be shown, so this yields false.
        return false
    }

    fun showMediationDebugger() {
        // Opening the inspector before initialization completes is skipped without any log entry.
        if (!getAdmobFunctionality().getInitializationStatus())
            return
        Logger2.d(
            "BelvaVo:",
            "admobAds: showMediationDebugger"
        )
        getAdmobFunctionality().showMediationDebugger()
    }

}
