/*
 * Runs the single "APP_OPEN" ad placement through a MaxController's platform: it checks
 * eligibility, creates or reuses an AdUnit3, and requests, shows and reloads the ad. Unit state
 * lives in the platform's name-to-unit and id-to-name maps, so changes to a unit are written back
 * through updateNameToAdUnitMap. initialize has to run first, because show and isAvailable return
 * false until it sets initialized. Platform callbacks come in pairs: the Logic methods notify the
 * mediation decision maker, and the Properties methods update the unit's flags and start the next
 * load. A failed load schedules a retry with a growing delay, and a hidden or failed display
 * resets placement types and loads again.
 */
package Kb

import adapter.BannerAdapter
import adunit.AdUnit2
import adunit.AdUnit3
import app.admon2.AdmonSdk.SdkSingleton
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.health.MediationHealth
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import kotlin.math.min
import kotlin.math.pow

class MaxAppOpenMediator(private var maxController: MaxController) : BannerAdapter {
    /**
     * Set to true only as the last step of an initialize call that got a unit; every early return
     * in initialize leaves it false, and show and isAvailable then report no ad.
     */
    private var initialized: Boolean = false
    /**
     * True from just before appOpenShow until the ad is hidden, fails to display, or appOpenShow
     * returns false; read through isPlacementPlaying.
     */
    private var placementPlaying: Boolean = false


    override fun initialize() {
        // Either path is enough: the app-open path needs both the config switch and session
        // eligibility, and the screen-transition path needs both its config switch and feature
        // eligibility.
        val appOpenEligibility = SdkSingleton.instance.admonConfig.mediationAppOpenEnabled() &&
                maxController.maxFeatureControllerInstance.surfacingAppOpen.isAppOpenAdsEligibleInTheSession
        val richAdsEligibility = SdkSingleton.instance.admonConfig.featureScreenTransitionAdsEnabled() &&
                SdkSingleton.instance.featureController.screenTransitionAds.featureEligibility
        val overallEligibility = appOpenEligibility || richAdsEligibility
        // Eligibility goes to the health check before the early return, so it is reported even
        // when both paths are off.
        MediationHealth.checkIntegration("APP_OPEN", overallEligibility)
        if (!overallEligibility) {
            return
        }
        Logger2.d("Mediation: Max:", "MaxAppOpen: initialize")

        // A unit already registered by updateAdUnit is reused; otherwise one is built with a null
        // id, and if that gives null the init failure is tracked and initialized stays false.
        var adUnit: AdUnit3? = getAdUnitForName("APP_OPEN")
        if (adUnit == null) {
            Logger2.w("Mediation: Max:", "MaxAppOpen: adUnit not created till initialize")

            adUnit = createAppOpenAdUnit("APP_OPEN", null)

            if (adUnit == null) {
                Logger2.w("Mediation: Max:", "MaxAppOpen: App Open initialization skipped APP_OPEN")
                SdkSingleton.instance.mediation.trackAd(
                    "app_open",
                    "app_open_init",
                    "",
                    "fail",
                    "",
                    ""
                )
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            mapAdUnitIdToName(adUnit.adUnitId, adUnit.name)
        }

        // The ad object is created only when the controller verifies the unit's id; the first load
        // follows, and success is tracked whatever load returns.
        createAppOpenAdObject(adUnit)
        load("APP_OPEN")
        SdkSingleton.instance.mediation.trackAd(
            "app_open",
            "app_open_init",
            "",
            "success",
            "",
            ""
        )

        MediationHealth.checkInitialization("APP_OPEN")
        initialized = true
    }

    fun isPlacementPlaying(): Boolean {
        return placementPlaying
    }

    fun createAppOpenAdObject(adUnit: AdUnit3?) {
        if (adUnit == null) return
        if (maxController.checkAndVerifyAdUnit(adUnit.adUnitId)) {
            maxController.maxPlatform.appOpenCreateAdObj(adUnit)
        }
    }

    /**
     * Returns null for any name other than "APP_OPEN" and for any id that isValidString rejects,
     * so adUnitId!! is reached only after that check passed.
     */
    fun createAppOpenAdUnit(placementName: String, adUnitId: String?): AdUnit3? {
        Logger2.d("Mediation: Max:", "MaxAppOpen: createAppOpenAdUnit: name - $placementName adUnitId - $adUnitId")
        if (!AdUtils.isValidString(placementName) || (placementName != "APP_OPEN"))
            return null
        if (!AdUtils.isValidString(adUnitId)) return null
        return AdUnit3(
            placementName, 4, 4,
            adUnitId!!, "app_open",
            1
        )
    }

    /**
     * Does nothing; new requests come from load, which initialize and the hide, display-failure
     * and retry paths call.
     */
    override fun reload(placementName: String) {
    }

    /**
     * Returns true without a new request when a load is already running or an ad is already
     * loaded; returns false when no unit is registered or the platform refuses the request.
     */
    override fun load(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxAppOpen: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in load")
            return false
        }

        if (adUnit.loadInProgress) {
            Logger2.d("Mediation: Max:", "MaxAppOpen: App Open load already in progress")
            return true
        }

        if (adUnit.loaded) {
            Logger2.d("Mediation: Max:", "MaxAppOpen: App Open loaded already")
            return true
        }

        Logger2.d("Mediation: Max:", "MaxAppOpen: Calling to load app open")
        // The request count goes into adUnitInfo, so the third request for id "abc" is tracked as
        // "abc@@@3".
        adUnit.incRequestCount()
        // Set before the platform call so that a second load for the same unit returns early
        // instead of sending a second request. onAdLoaded, onAdLoadFailed and a failed platform
        // call clear it.
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        SdkSingleton.instance.featureController.uidIntegration.setUidTokenToNetworks()
        if (maxController.maxPlatform.appOpenLoad(adUnit)) {
            // Labelled "retry" only while retryCount is above 1, e.g. retryCount 2 gives
            // "retry@<cpmCeil>@<cpmFloor>"; onAdLoaded resets the count.
            val requestType = if (adUnit.retryCount > 1) "retry" else "fresh"
            val networkInfo = requestType + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
            val adUnitInfo = adUnit.adUnitId + "@@@" + adUnit.requestCount
            SdkSingleton.instance.mediation.trackAdWithAdUnit(
                adUnit, "request", adUnit.adTimeSinceView.toString(),
                networkInfo, adUnitInfo
            )
            return true
        }

        // The platform refused the request, so the flag is cleared to let a later load try again;
        // no retry is scheduled here.
        adUnit.loadInProgress = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        return false
    }

    override fun show(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxAppOpen: show: placement - $placementName")

        if (!initialized) return false

        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in show")
            return false
        }

        // Needs both the unit's loaded flag and platform readiness, and both checks run after the
        // initialized check above.
        if (isAvailable(placementName)) {
            // Set before the platform call. onAdHiddenProperties, onAdDisplayFailedProperties
            // and a failed platform call clear it.
            placementPlaying = true
            if (maxController.maxPlatform.appOpenShow(adUnit)) {
                // Combines the request count and gameViewRequestCount, e.g. id "abc", request 3,
                // view request 2 gives "abc@@@3@2".
                val viewKey = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                SdkSingleton.instance.mediation.trackAdWithAdUnit(
                    adUnit, "view_request", "",
                    "", viewKey
                )
                return true
            } else {
                // No reload happens on this path; the method falls through to return false.
                placementPlaying = false
                SdkSingleton.instance.mediation.trackAdWithAdUnit(
                    adUnit, "request_fail", "",
                    "", ""
                )
            }

        } else {
            Logger2.e("Mediation: Max:", "MaxAppOpen: ad is not ready to show $placementName")
            return false
        }

        return false
    }

    override fun hide(): Boolean {
        return false
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used, and an empty list passes an empty id to both the health check
        // and createAppOpenAdUnit.
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger2.d("Mediation: Max:", "MaxAppOpen: updateAdUnit $adUnitId")
        val adUnit = createAppOpenAdUnit(placementName, adUnitId)

        if (adUnit == null) {
            Logger2.w("Mediation: Max:", "MaxAppOpen: AppOpen could not assign ad unit Id")
            return
        }

        // A newly built unit is registered under both its name and its id, so a later initialize
        // finds it and does not build one with a null id.
        updateNameToAdUnitMap(adUnit.name, adUnit)
        mapAdUnitIdToName(adUnit.adUnitId, adUnit.name)
    }

    fun setInterpretedAdType(placementName: String, gameAdType: Int) {
        // Stores the game ad type on the named unit; resetInterpretedAdType puts every unit back
        // to 4 after a hide or a failed display.
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = gameAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun resetInterpretedAdType() {
        for ((_, adUnit) in getNameToAdUnitMap()) {
            // Null entries in the platform map are skipped.
            adUnit?.let {
                adUnit.gamePlacement = 4
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxAppOpen: isAvailable: placement - $placementName")
        if (!initialized) return false
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger2.e(
                "Mediation: Max:",
                "MaxAppOpen: adUnit not present for app open in isAvailable $placementName"
            )
            return false
        }

        // loaded is set only in onAdLoaded when the platform reported ready, and it is cleared on
        // display, load failure and display failure.
        return adUnit.loaded && maxController.maxPlatform.appOpenIsReady(adUnit)
    }

    fun getAdUnitForName(name: String): AdUnit3? {
        // These lookups delegate to the platform's maps; this class keeps no copy of any unit.
        return maxController.maxPlatform.getAppOpenAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getAppOpenNameForAdUnitId(adUnitId)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        return maxController.maxPlatform.getAppOpenAdUnitForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnit3?> {
        return maxController.maxPlatform.appOpenNameToAdUnitMap
    }

    fun mapAdUnitIdToName(adUnitId: String, name: String) {
        maxController.maxPlatform.updateAppOpenAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnit3) {
        maxController.maxPlatform.updateAppOpenNameToAdUnitMap(name, adUnit)
    }


    fun onAdLoaded(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open loaded ${maxAd.placement}")
        // The callback gives only an ad unit id, so the unit is found by id and cast to AdUnit3.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId) as AdUnit3? ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoaded")
            return
        }

        Logger2.d("Mediation: Max:", "MaxAppOpen: loaded placement name ${adUnit.name}")

        // The in-progress flag and retry count are cleared even when the platform is not ready,
        // but loaded and the ad details are set only when it is; the decision maker is notified in
        // both cases.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()

        if (maxController.maxPlatform.appOpenIsReady(adUnit)) {
            adUnit.revenue = maxAd.revenue
            adUnit.loadedNetwork = maxAd.getNetworkName()
            adUnit.networkPlacement = maxAd.networkPlacement
            adUnit.creativeId = maxAd.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("APP_OPEN")
    }

    fun onAdLoadFailed(adUnitId: String, error: String, errorCode: String?) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnit3? ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoadFailed")
            return
        }
        Logger2.d("Mediation: Max:", "MaxAppOpen: load fail placement name ${adUnit.name}")
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Exponential backoff: 2^min(6, retryCount) times 1000
        val delayFactor = 2.0.pow(min(6, adUnit.retryCount).toDouble()).toLong()
        val retryDelayMs = (1000 * delayFactor)

        // The task tracks the retry as "<adUnitId>@<errorCode>" and then calls load by unit name;
        // if scheduling throws, the error is only logged and no retry follows.
        CoroutineLauncher.scheduleTask(
            {
                val retryInfo = adUnit.adUnitId + "@" + (errorCode ?: "")
                SdkSingleton.instance.mediation.trackAdWithAdUnit(
                    adUnit, "retry",
                    "" + adUnit.retryCount, "", retryInfo
                )
                load(adUnit.name)
            },
            retryDelayMs,
            { e ->
                Logger2.e(
                    "Mediation: Max:", "Could not schedule retrying load",
                    e
                )
            }
        )
    }

    /**
     * The Logic callbacks notify the decision maker and app state, and the Properties callbacks
     * change unit fields.
     */
    fun onAdClickedLogic(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open clicked ${maxAd.placement}")
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("APP_OPEN")
    }

    fun onAdClickedProperties(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open clicked clicked property ${maxAd.placement}")
    }

    fun onAdDisplayedLogic(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open view ${maxAd.placement}")
        // Marks the app-open view in application data and records "appOpen" as the screen after
        // the app pause, next to notifying the decision maker and the surfacing feature.
        SdkSingleton.instance.applicationData.appOpenView = true
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed("APP_OPEN")
        maxController.maxFeatureControllerInstance.surfacingAppOpen.handleAppOpenAdShown()
        SdkSingleton.instance.mediation.mediationData.screenAfterAppPause = "appOpen"
    }

    fun onAdDisplayedProperties(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: AppOpen view property ${maxAd.placement}")
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId) as AdUnit3? ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for AppOpen in onAdDisplayed")
            return
        }

        // Clearing loaded makes isAvailable false until the next onAdLoaded; no load starts here,
        // because the next one begins when the ad is hidden.
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdDisplayFailedLogic(maxAd: MaxAd2, error: String) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open view failed ${maxAd.placement}")
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
            "APP_OPEN", error
        )
    }

    fun onAdDisplayFailedProperties(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open view failed property ${maxAd.placement}")
        // Cleared before the unit lookup, so the flag resets even when the unit is missing.
        placementPlaying = false
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId) as AdUnit3? ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdDisplayedFailed")
            return
        }

        var placementName = maxAd.placement
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Falls back to the unit's name when the ad's placement fails isValidString, then resets
        // types and requests a new ad.
        if (!AdUtils.isValidString(placementName)) {
            placementName = adUnit.name
        }
        resetInterpretedAdType()
        load(placementName)
    }

    fun onAdHiddenLogic(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open hidden ${maxAd.placement}")
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdHidden(
            "APP_OPEN"
        )
    }

    fun onAdHiddenProperties(maxAd: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxAppOpen: App Open hidden property ${maxAd.placement}")
        // Cleared before the lookup, as in the display-failure path.
        placementPlaying = false
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId) as AdUnit3? ?: run {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdHiddenProperties")
            return
        }

        resetInterpretedAdType()
        // Loads by maxAd.placement with no fallback to the unit name, and load returns false if no
        // unit is registered under that placement.
        load(maxAd.placement)
    }
}
