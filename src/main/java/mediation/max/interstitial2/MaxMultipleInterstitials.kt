/*
 * Drives a set of MAX interstitial ad units plus an "RV_BACKFILL" unit through initialization,
 * loading, showing and retrying. Per-unit state lives in the name-to-ad-unit map owned by
 * maxSdk.maxPlatform, and changes are written back through updateNameToAdUnitMap. initialize and
 * updateAdUnit register units and start the first loads; initialiseAdUnit and
 * scheduleInterstitialAdUnitInitializer then call each other on timers to bring further units up
 * one at a time, gated by available memory. Every load in this class goes through checkAndLoad,
 * and the platform callbacks update unit flags and schedule retries or reloads. Nothing loads or
 * shows until initialize has set interstitialsReady.
 */
package mediation.max.interstitial2

import adapter.BannerAdapter
import adunit.AdUnit2
import adunit.InterstitialAdUnit
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.DeviceUtils as IdentityClient
import ad.util.Logger2
import adapter.bidmachine.ExternalFlowManager
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import app.admon2.AdmonSdk
import app.health.MediationHealth
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class MaxMultipleInterstitials(private val maxSdk: MaxController) : BannerAdapter {

    /**
     * Gate for checkAndLoad, load, isAvailable and show: all return false until initialize sets
     * it, which it does just before its first initialiseAdUnit call.
     */
    private var interstitialsReady: Boolean = false
    /**
     * Set once the staged initializer finds no remaining count or no unit without an ad object.
     */
    private var allAdUnitsInitialized: Boolean = false
    /**
     * True from a show attempt until the hidden or display-failed callback; read through
     * isPlacementPlaying.
     */
    private var placementPlaying: Boolean = false
    /**
     * Attempt counter for the staged initializer's backoff; raised per scheduled attempt and reset
     * to 0 after a unit initialises.
     */
    private var initAttempts = 0
    /**
     * Further units the staged initializer may still bring up; initialize sets it to
     * maxInterstitialAdUnits - 1 when multiple interstitials are enabled, so 4 allows 3 more after
     * the first.
     */
    private var remainingAdUnits: Int = 1

    /**
     * Finds or creates the unit for a name, registering both the name-to-unit and the id-to-name
     * mappings for a new one; a name createInterstitialAdUnit rejects, or a blank id, ends here
     * with a warning. With createAdObj it also builds the platform ad object and loads it, and for
     * units other than RV_BACKFILL schedules scheduleInterstitialAdUnitInitializer, so each
     * initialised interstitial starts the next round of the staged chain. Without createAdObj only
     * the registration happens, which is how updateAdUnit uses it.
     */
    private fun initialiseAdUnit(
        interstitialName: String,
        interstitialAdUnitId: String,
        createAdObj: Boolean
    ) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: initialiseAdUnit: interstitialName - " +
                "$interstitialName interstitialAdUnitId - $interstitialAdUnitId adObj - $createAdObj")

        var adUnit: InterstitialAdUnit? = getAdUnitForName(interstitialName)
        if (adUnit == null) {
            adUnit = createInterstitialAdUnit(interstitialName, interstitialAdUnitId)
            if (adUnit == null) {
                Logger2.w("Mediation: Max:", "MaxMultipleInterstitials: Interstitial could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(interstitialName, adUnit)
            mapAdUnitIdToName(interstitialAdUnitId, interstitialName)
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: initialiseAdUnit: adUnit - ${adUnit.jSONObject} createAdObj - $createAdObj")

        if (createAdObj) {
            // The ad object is created before the load call, the same order reload uses.
            createInterstitialAdObj(adUnit)
            checkAndLoad(interstitialAdUnitId)
            if (interstitialName == "RV_BACKFILL") {
                return
            }

            Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: scheduleInterstitialAdUnitInitializer")
            // timeToInitialize is taken as seconds: 15 becomes 15000 ms.
            val time =
                maxSdk.maxFeatureControllerInstance.itCachingV3.timeToInitialize.toLong() * 1000
            CoroutineLauncher.scheduleTask({
                scheduleInterstitialAdUnitInitializer()
            }, time, {
                logInitScheduleError(it)
            })
        }
    }

    private fun logInitScheduleError(e: Exception) {
        Logger2.e("Mediation: Max:", "Could not schedule scheduling initialization", e)
    }

    private fun logRetryLoadError(e: Exception) {
        Logger2.e("Mediation: Max:", "Could not schedule retrying load", e)
    }

    private fun logInterstitialInitError(e: Exception) {
        Logger2.e("Mediation: Max:", "Could not schedule interstitial initialization", e)
    }

    private fun logTimeoutReloadError(e: Exception) {
        Logger2.e("Mediation: Max:", "Could not schedule timeout reload check after every 30 seconds", e)
    }

    private fun mapAdUnitIdToName(adUnitId: String, adUnitName: String) {
        maxSdk.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, adUnitName)
    }

    /**
     * Loads one unit by id, falling back to interstitial_0 when the id is blank. Returns true if
     * the unit already holds a ready ad or the platform accepted the load. Returns false before
     * initialize, for an unknown unit or on a rejected load. Each request may apply dynamic
     * ceil/floor bids, sends tracking events and refreshes UID tokens before calling the platform.
     */
    fun checkAndLoad(adUnitId: String?): Boolean {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: checkAndLoad: adUnitId - $adUnitId")
        if (!interstitialsReady) {
            return false
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Calling to load interstitial $adUnitId")

        val adUnit: InterstitialAdUnit? =
            if (!AdUtils.isValidString(adUnitId)) getAdUnitForName(
                firstInterstitialName
            ) else getAdUnitForAdUnitId(
                adUnitId!!
            ) as InterstitialAdUnit?

        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for multiple interstitial in load $adUnitId")
            return false
        }

        // A unit counts as already served only when its loaded flag and the platform both agree,
        // so a stale loaded flag still leads to a new request.
        if (adUnit.loaded && isAvailable(adUnit.name)) {
            Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load already in progress")
            return true
        }

        // Counters are updated before the tracking calls below, so those calls report this
        // request's count. loadInProgress blocks reload() until onAdLoaded, onAdLoadFailed or a
        // failed platform call clears it.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Absent bucket data gives bucket -1, empty ceil and floor strings, reloadCap 0 and empty
        // tracking data; dynamic bids are then skipped entirely.
        val adLoadedBucketData =
            maxSdk.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = adLoadedBucketData?.bucket ?: -1
        val cpmCeilValueToSet: String = adLoadedBucketData?.cpmCeil ?: ""
        var cpmFloorValueToSet: String = adLoadedBucketData?.cpmFloor ?: ""
        val reloadCap: Int = adLoadedBucketData?.reloadCap ?: 0
        var trackingData: String = adLoadedBucketData?.trackingData ?: ""

        var isCpmCeilSet = false
        var isCpmFloorSet = false

        // Shared load metadata in the form loaded@initialised@backfillAvailable@maxUnits, e.g.
        // "2@3@true@4"; the loaded count excludes RV_BACKFILL.
        val metaData: String =
            "${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}@${isAvailable(
                "RV_BACKFILL"
            )}@${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}"

        // Dynamic bids and the pcf_set event never apply to RV_BACKFILL.
        if (adUnit.name != "RV_BACKFILL") {
            if (maxSdk.maxFeatureControllerInstance.itCachingV3.isDynamicBidsEnabled && adLoadedBucketData != null) {
                Logger2.d(
                    "Mediation: Max:", "MaxMultipleInterstitials: Dynamic Bids: reloadCap - $reloadCap " +
                            "cpmCeilValueToSet - $cpmCeilValueToSet cpmFloorValueToSet - $cpmFloorValueToSet retryCount - ${adUnit.retryCount}"
                )
                // A ceil is applied whenever the bucket supplies a non-blank value; the floor
                // additionally needs floorSwitch.
                isCpmCeilSet = AdUtils.isValidString(cpmCeilValueToSet)

                if (maxSdk.maxFeatureControllerInstance.itCachingV3.floorSwitch) {
                    // reloadCap -1 lifts the retry limit; otherwise the floor is applied only
                    // while retryCount is at most reloadCap, so later retries go out without a
                    // floor.
                    if ((reloadCap == -1 || adUnit.retryCount <= reloadCap) && AdUtils.isValidString(cpmFloorValueToSet)) {
                        val localTimeMultiplier = getLocalTimeMultiplier()
                        Logger2.d(
                            "Mediation: Max:",
                            "MaxMultipleInterstitials: Dynamic Bids: Adjusting floor with local time multiplier - $localTimeMultiplier"
                        )
                        // A floor of "0.5" in a slab with multiplier 1.2 becomes "0.6" and
                        // trackingData gains "@1.2"; outside any slab the multiplier is 1.0 and
                        // the value is unchanged.
                        cpmFloorValueToSet = (cpmFloorValueToSet.toDouble() * localTimeMultiplier).toString()
                        trackingData += "@$localTimeMultiplier"
                        isCpmFloorSet = true
                    }
                }
                // Values not chosen are passed as empty strings; the unit records them only if the
                // platform accepts.
                applyDynamicBids(
                    adUnit,
                    if (isCpmCeilSet) cpmCeilValueToSet else "",
                    if (isCpmFloorSet) cpmFloorValueToSet else "",
                    bucket,
                    trackingData
                )
            }
            // pcf_set reports the unit's recorded ceil and floor, which still hold the earlier
            // values if applyDynamicBids did not succeed.
            if (isCpmCeilSet || isCpmFloorSet) {
                AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                    "multiple_interstitials",
                    "pcf_set",
                    metaData,
                    "${adUnit.cpmCeil}@${adUnit.cpmFloor}@${adUnit.requestCount}",
                    "",
                    "${adUnit.adUnitId}@${adUnit.name}"
                )
            }
        }

        // The request event carries the bucket values as configured, alongside flags saying which
        // of them were actually set.
        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
            "multiple_interstitials",
            "request",
            metaData,
            "${adUnit.retryCount}@${adUnit.requestCount}",
            "$bucket@$cpmCeilValueToSet@$isCpmCeilSet@$cpmFloorValueToSet" +
                    "@$isCpmFloorSet@$trackingData",
            "${adUnit.adUnitId}@${adUnit.name}@${getTopPlacementWithRevenue()}"
        )

        // On every request, UID tokens are pushed to networks and the external flow is notified,
        // just before the platform load.
        AdmonSdk.SdkSingleton.instance.featureController.uidIntegration.setUidTokenToNetworks()
        ExternalFlowManager.instance.processLoadAdEvent(adUnit.adUnitId, 1)

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Request interstitial placement")

        val loadResult =
            maxSdk.maxPlatform.interstitialLoad(adUnit, maxSdk.maxAmazon.isInterstitialEligible)

        // A retryCount above 1 marks the request as a retry, e.g. 2 gives "retry@ceil@floor".
        val adType = if (adUnit.retryCount > 1) "retry" else "fresh"
        val networkInfo = "$adType@${adUnit.cpmCeil}@${adUnit.cpmFloor}"
        val adUnitInfo = "${adUnit.adUnitId}@@@${adUnit.requestCount}"
        AdmonSdk.SdkSingleton.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString(),
            networkInfo,
            adUnitInfo
        )

        // A rejected load clears loadInProgress so reload can act again; an accepted one leaves it
        // set for the load callbacks to clear.
        if (!loadResult) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        return loadResult
    }

    /**
     * Reloads every loaded unit, other than game placement 3, whose time since load exceeds
     * reloadNotShownCooldown, tracking an ad_destroy event first. The RV reload threshold is only
     * reported, never compared. reload itself skips units that are still loading.
     */
    suspend fun checkTimeoutReload() {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: checkTimeoutReload")
        for ((_, adUnit) in nameToAdUnitMap) {
            // Game placement 3 marks the rewarded-video backfill unit, which is not reloaded here
            if (adUnit != null && adUnit.loaded && adUnit.gamePlacement != 3) {
                Logger2.d(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: checkReloadTime: name - ${adUnit.name} time since not used - ${adUnit.adTimeSinceLoad}"
                )
                val maxTimeForNotShown =
                    maxSdk.maxFeatureControllerInstance.itCachingV3.reloadNotShownCooldown
                // adTimeSinceLoad and reloadNotShownCooldown are compared directly, so they must
                // be in the same unit.
                if (adUnit.adTimeSinceLoad > maxTimeForNotShown) {
                    Logger2.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: checkReloadTime: ${adUnit.name}"
                    )

                    val revenue: Double = adUnit.revenue
                    val rvRELOADThresholdCPM = maxSdk.maxFeatureControllerInstance.itCachingV3.getReloadCpmThresholdForRv()

                    AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_destroy", "success", "ad_exceed_not_shown",
                        "$revenue@$rvRELOADThresholdCPM",
                        "${adUnit.adUnitId}@${adUnit.name}"
                    )
                    reload(adUnit.name)
                }
            }
        }
    }

    /**
     * Builds the platform ad object for a unit; reload calls it after destroying the old one.
     */
    fun createInterstitialAdObj(adUnit: InterstitialAdUnit) {
        Logger2.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: createInterstitialAdObj: adUnitId - ${adUnit.adUnitId}"
        )
        maxSdk.maxPlatform.interstitialCreateAdObj(adUnit)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        return maxSdk.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return maxSdk.maxPlatform.getInterstitialAdUnitForName(name)
    }

    /**
     * Joins loaded non-backfill units as IT<last character of name>-<revenue × 1000>, separated by
     * @ in map iteration order. For example, interstitial_0 at 0.0025 and interstitial_1 at 0.004
     * give "IT0-2.5@IT1-4.0". Only the final character of the name is used; with no loaded unit
     * the result is "".
     */
    fun getCPMDataForAllAdUnits(): String {
        val cpmBuilder = StringBuilder()

        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                cpmBuilder.append("IT").append(adUnit.name.last()).append("-")
                    .append(adUnit.revenue * 1000).append("@")
            }
        }

        return if (cpmBuilder.isNotEmpty()) {
            // Drops the trailing @.
            cpmBuilder.substring(0, cpmBuilder.length - 1)
        } else {
            ""
        }
    }

    /**
     * Always "interstitial_0", the name updateAdUnit gives to the first id in the INTERSTITIAL
     * list.
     */
    val firstInterstitialName: String
        get() = "INTERSTITIAL".lowercase() + "_0"

    val initializedPlacementNames: List<String>
        get() = maxSdk.maxPlatform.interstitialInitializedPlacementNames

    val lastInitializedPlacementName: InterstitialAdUnit?
        get() = maxSdk.maxPlatform.interstitialAdUnitWithLastInitializedAdObj

    /**
     * Highest revenue × 1000 among loaded non-backfill units; 0.0 when none is loaded.
     */
    val maxLoadedCpmCount: Double
        get() {
            var maxCpm = 0.0
            for ((_, adUnit) in nameToAdUnitMap) {
                if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                    maxCpm = max(maxCpm, adUnit.revenue * 1000)
                }
            }
            return maxCpm
        }

    fun getNameForAdUnitId(adUnitId: String) =
        maxSdk.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)

    /**
     * Map held by maxSdk.maxPlatform that the loops in this class iterate.
     */
    val nameToAdUnitMap: HashMap<String, InterstitialAdUnit>
        get() = maxSdk.maxPlatform.interstitialNameToAdUnitMap

    val numberOfAdUnitsInitialised: Int
        get() = maxSdk.maxPlatform.interstitialNumberOfAdUnitsInitialised

    /**
     * Loaded units excluding RV_BACKFILL; fills the loaded field of the tracking metadata.
     */
    val numberOfAdUnitsLoaded: Int
        get() {
            var count = 0
            for ((_, adUnit) in nameToAdUnitMap) {
                if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                    count++
                }
            }
            return count
        }

    /**
     * Builds a unit but does not register it; callers add it to the maps themselves.
     */
    private fun createInterstitialAdUnit(interstitialName: String, interstitialAdUnitId: String?): InterstitialAdUnit? {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: createInterstitialAdUnit: name - " +
                "$interstitialName adUnitId - $interstitialAdUnitId")

        if (AdUtils.isValidString(interstitialName) &&
            (interstitialName.contains("INTERSTITIAL".lowercase()) || interstitialName == "RV_BACKFILL")) {

            // Interstitial names get game placement 1 and network placement "interstitial";
            // RV_BACKFILL gets 3 and "w2e". Any other name, or a missing id, yields null.
            val gamePlacement = if (interstitialName.contains("INTERSTITIAL".lowercase())) 1 else 3
            val networkPlacement = if (interstitialName.contains("INTERSTITIAL".lowercase())) "interstitial" else "w2e"

            return if (AdUtils.isValidString(interstitialAdUnitId)) {
                InterstitialAdUnit(
                    interstitialName, 1, gamePlacement,
                    interstitialAdUnitId!!, networkPlacement, 1
                )
            } else {
                null
            }
        }
        return null
    }

    /**
     * Interstitials are not hidden through this adapter; the call always reports false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * The platform's pick of a unit with no ad object yet; the staged initializer initialises
     * whichever unit this returns.
     */
    val nullAdObjAdUnit: InterstitialAdUnit?
        get() = maxSdk.maxPlatform.interstitialAdUnitWithNullAdObj

    /**
     * Sets remainingAdUnits, then for interstitial_0 and RV_BACKFILL initialises the registered
     * unit with an ad object, tracking ad_unit_init for the interstitial. RV_BACKFILL is skipped
     * under reduced rewarded video, or under limited ad-type init in phase 1 with strength 3 or
     * more or in any later phase; isAvailable and show apply the same rule. On success it tracks
     * interstitial_init, checks mediation health and starts the timeout reload routine.
     */
    override fun initialize() {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: initialize")

        if (maxSdk.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            remainingAdUnits = maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits - 1
        }

        val placementNames = listOf(firstInterstitialName, "RV_BACKFILL")

        for (placementName in placementNames) {
            if ((placementName == "RV_BACKFILL") &&
                (AdmonSdk.SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled ||
                        (AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.isFeatureEnabled &&
                                ((AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase == 1 &&
                                        AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.phase1Strength >= 3) || AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase >= 2)))
            ) {
                continue
            }

            // A missing unit is created with a null id. When that yields null, initialize tracks a
            // failed init and returns, skipping the remaining placements, the success event and
            // the timeout routine.
            val adUnit = getAdUnitForName(placementName) ?: run {
                Logger2.w(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: adUnit not created till initialize"
                )
                val newAdUnit = createInterstitialAdUnit(placementName, null)
                if (newAdUnit == null) {
                    Logger2.w(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: Interstitial initialization skipped"
                    )
                    AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                        "interstitial",
                        "interstitial_init", "", "fail", "", ""
                    )
                    return
                }
                updateNameToAdUnitMap(newAdUnit.name, newAdUnit)
                mapAdUnitIdToName(newAdUnit.adUnitId, newAdUnit.name)
                newAdUnit
            }

            // Set before initialiseAdUnit because its checkAndLoad returns false while this is
            // still false.
            interstitialsReady = true
            initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)

            if (adUnit.name != "RV_BACKFILL") {
                AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                    "multiple_interstitials", "ad_unit_init",
                    "${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}@$numberOfAdUnitsInitialised",
                    "success",
                    "$initAttempts@0@${IdentityClient.availableMemory}",
                    "${adUnit.adUnitId}@${adUnit.name}"
                )
            }
        }

        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
            "interstitial",
            "interstitial_init", "", "success", "", ""
        )

        MediationHealth.checkInitialization("INTERSTITIAL")

        scheduleTimeoutReloadCheck()
    }

    /**
     * Ready means initialize has run, RV_BACKFILL is not suppressed by the feature rule, the unit
     * exists, its loaded flag is set and the platform reports it ready.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: isAvailable: placementName - $placementName")
        if (!interstitialsReady) {
            return false
        }

        if (placementName == "RV_BACKFILL" &&
            (AdmonSdk.SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled ||
                    (AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.isFeatureEnabled &&
                            ((AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase == 1 &&
                                    AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.phase1Strength >= 3) || AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase >= 2)))
        ) {
            return false
        }

        val adUnit: InterstitialAdUnit? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in isAvailable"
            )
            return false
        }

        return adUnit.loaded && maxSdk.maxPlatform.interstitialIsReady(adUnit)
    }

    val isPlacementPlaying: Boolean
        get() = placementPlaying

    /**
     * Takes the first name in maxSdk's interstitial placement list and returns name-revenue×1000,
     * formatted with the "%.6f" pattern. Returns "" when that unit is missing or its revenue is
     * zero.
     */
    private fun getTopPlacementWithRevenue(): String {
        val placementName = maxSdk.getInterstitialPlacementNames()[0]
        val adUnit = maxSdk.getAdUnitForName(placementName)
        val revenue = if (adUnit != null) adUnit.revenue * 1000 else 0.0
        return if (revenue == 0.0) {
            ""
        } else {
            "$placementName-${AdUtils.formatStringDouble(revenue, "%.6f")}"
        }
    }

    // Picks the floor multiplier whose hour range contains the current hour, 1.0 otherwise
    private fun getLocalTimeMultiplier(): Double {
        try {
            val currentTime = AdUtils.currentHour
            // Slabs are checked in list order and the first with start ≤ hour < end wins, so
            // [6,12) with 1.2 matches hour 11 but not hour 12; an exception also yields 1.0.
            for (slabData in maxSdk.maxFeatureControllerInstance.itCachingV3.localTimeFloorModifier) {
                if (currentTime >= slabData.first.first && currentTime < slabData.first.second) {
                    Logger2.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: getLocalTimeModifier range - ${slabData.first.first}-${slabData.first.second} value - ${slabData.second}"
                    )
                    return slabData.second
                }
            }
        } catch (e: Exception) {
            Logger2.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: could not calculate local time floor modifier",
                e
            )
        }
        return 1.0
    }

    /**
     * Maps a placement name to its unit, with a blank name meaning interstitial_0, and delegates
     * to checkAndLoad with that unit's id; returns false before initialize or for an unknown name.
     */
    override fun load(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: load")
        if (!interstitialsReady) {
            return false
        }
        val adUnit: InterstitialAdUnit? = getAdUnitForName(
            if (!AdUtils.isValidString(placementName)) firstInterstitialName else placementName
        )
        if (adUnit == null) {
            return false
        }
        return checkAndLoad(adUnit.adUnitId)
    }

    /**
     * One step of the staged initializer. When enabled, it takes the unit the platform reports as
     * lacking an ad object and, after a backoff, initialises it if memory allows. Delays by
     * initAttempts are 0 → 0 ms, 1 → 10 s, 2 → 20 s, 3 or more → 40 s. Success decrements
     * remainingAdUnits and resets initAttempts, and initialiseAdUnit then schedules the next step.
     * With no count left or no such unit, it marks all initialised and tracks completed.
     */
    private fun scheduleInterstitialAdUnitInitializer() {
        if (!maxSdk.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            return
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: scheduleInterstitialAdUnitInitializer")
        // Exponential backoff between attempts, capped at 40 seconds
        val powTime =
            if (initAttempts == 0) 0.0 else min(40.0, 10 * 2.0.pow(initAttempts - 1)) * 1000
        val timeDelay = powTime.toLong()
        val interstitialAdUnit = nullAdObjAdUnit

        var metaData =
            "${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}@$numberOfAdUnitsInitialised"

        Logger2.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: init logic: maxInterstitialAdUnits: $remainingAdUnits delayMillis: $timeDelay"
        )
        // The delay above uses the count before this increment; a low-memory retry computes its
        // delay from the raised count, so the first such retry waits 10 s.
        if (remainingAdUnits > 0 && interstitialAdUnit != null) {
            initAttempts++

            CoroutineLauncher.scheduleTask({
                // remainingAdUnits is read again when the task fires, since it can change between
                // scheduling and running.
                if (remainingAdUnits > 0) {
                    val availableMemory = IdentityClient.availableMemory
                    val memoryThreshold =
                        maxSdk.maxFeatureControllerInstance.itCachingV3.minMemoryAvailable
                    val baseMetaData = "$initAttempts@$timeDelay@$availableMemory"
                    val currentMetaData = "${interstitialAdUnit.adUnitId}@${interstitialAdUnit.name}"

                    Logger2.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: init logic: availableMemory: $availableMemory memoryThreshold: $memoryThreshold"
                    )

                    // A threshold of -1 turns the memory check off; at or below the threshold the
                    // failure is tracked and this step is rescheduled instead of initialising.
                    if (memoryThreshold != -1 && availableMemory <= memoryThreshold) {
                        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                            "multiple_interstitials",
                            "ad_unit_init",
                            metaData, "failed", baseMetaData, currentMetaData
                        )
                        scheduleInterstitialAdUnitInitializer()
                        return@scheduleTask
                    }

                    Logger2.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: init logic"
                    )

                    initialiseAdUnit(interstitialAdUnit.name, interstitialAdUnit.adUnitId, true)
                    // Rebuilt after initialisation so the success event shows the new initialised
                    // count.
                    metaData =
                        "${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}@$numberOfAdUnitsInitialised"
                    AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_unit_init", metaData, "success", baseMetaData, currentMetaData
                    )
                    --remainingAdUnits
                    initAttempts = 0
                }
            }, timeDelay, {
                logInterstitialInitError(it)
            })
        } else {
            Logger2.d(
                "Mediation: Max:",
                "MaxMultipleInterstitials: init logic: init completed for all adUnits"
            )
            allAdUnitsInitialized = true
            AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                "multiple_interstitials",
                "ad_unit_init", metaData, "completed", "", ""
            )
        }
    }

    /**
     * Forwards the click to the decision maker under INTERSTITIAL; the !! requires the decision
     * maker to be set before any callback arrives.
     */
    fun onAdClickedLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial clicked ${ad.placement}")
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!
            .onAdClicked("INTERSTITIAL")
    }

    fun onAdClickedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial clicked property ${ad.placement}")
    }

    /**
     * Forwards the display failure and its error text to the decision maker.
     */
    fun onAdDisplayFailedLogic(ad: MaxAd2, error: String) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view failed ${ad.placement}")
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!
            .onAdDisplayFailed("INTERSTITIAL", error)
    }

    /**
     * Clears the playing flag, drops the unit's revenue and loaded flag, and resets every unit's
     * game placement. It then requests a new ad for the callback's placement through load.
     */
    fun onAdDisplayFailedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view failed property ${ad.placement}")

        placementPlaying = false

        // The callback's ad unit id, not its placement, selects the unit.
        val adUnit: InterstitialAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayedFailed")
            return
        }

        adUnit.revenue = 0.0
        adUnit.loaded = false

        if (ad.placement == "INTERSTITIAL") {
            adUnit.gamePlacement = 1
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.gamePlacement = 3
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()
        load(ad.placement)
    }

    /**
     * Records that an interstitial was viewed, its show time and "IT" as the screen after app
     * pause, then informs the decision maker.
     */
    fun onAdDisplayedLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view ${ad.placement}")

        AdmonSdk.SdkSingleton.instance.applicationData.interstitialView = true
        AdmonSdk.SdkSingleton.instance.applicationData.setLastInterstitialShowTime()
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed(
            "INTERSTITIAL"
        )
        AdmonSdk.SdkSingleton.instance.mediation.mediationData.screenAfterAppPause = "IT"
    }

    /**
     * The shown ad is consumed: revenue 0 and loaded false keep it out of the loaded counts,
     * maxLoadedCpmCount and isAvailable until the next load. No load starts here; that waits for
     * the hidden or display-failed callback.
     */
    fun onAdDisplayedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view property ${ad.placement}")

        val adUnit: InterstitialAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayed")
            return
        }

        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Records the close time and informs the decision maker.
     */
    fun onAdHiddenLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial hidden ${ad.placement}")

        AdmonSdk.SdkSingleton.instance.applicationData.setLastInterstitialCloseTime()
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdHidden(
            "INTERSTITIAL"
        )
    }

    /**
     * Clears the playing flag, resets game placements and requests the next ad with load; the
     * loaded flag was already cleared on display.
     */
    fun onAdHiddenProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial hidden property ${ad.placement}")

        placementPlaying = false

        val adUnit: InterstitialAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdHiddenProperties")
            return
        }

        if (ad.placement == "INTERSTITIAL") {
            adUnit.gamePlacement = 1
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.gamePlacement = 3
        }

        resetInterpretedAdType()
        load(ad.placement)
    }

    /**
     * Clears the loading and loaded flags, tracks load_fail and raises retryCount. It then
     * schedules checkAndLoad after a backoff that depends on the unit's game placement and the
     * reload cap.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load failed $adUnitId")

        val adUnit: InterstitialAdUnit? = getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed")
            return
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: load fail placement name ${adUnit.name}")

        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val adLoadedBucketData =
            maxSdk.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = adLoadedBucketData?.bucket ?: -1

        val metaData =
            "$numberOfAdUnitsLoaded@$numberOfAdUnitsInitialised@${isAvailable("RV_BACKFILL")}@" +
                    "${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}"
        // Base fields are time since request @ time since the last interstitial show @ retryCount
        // @ requestCount.
        val baseMetaData =
            "${adUnit.adTimeSinceRequest}@" +
                    "${AdUtils.getCurrentTimestamp() - AdmonSdk.SdkSingleton.instance.applicationData.lastInterstitialShowTime}@" +
                    "${adUnit.retryCount}@${adUnit.requestCount}"
        // Fields are ceil@ceilSet@floor@floorSet@requestBucket@bucket@trackingData. The ceil
        // counts as set unless it equals "0.0" or "1000.0"; the floor counts as set unless it
        // equals "0.0".
        val currentMetaData = "${adUnit.cpmCeil}@${adUnit.cpmCeil != "0.0" && adUnit.cpmCeil != "1000.0"}" +
                "@${adUnit.cpmFloor}@${adUnit.cpmFloor != "0.0"}@${adUnit.requestBucket}@$bucket" +
                "@${adUnit.dynamicBidTrackingData}"

        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
            "multiple_interstitials",
            "load_fail", metaData, baseMetaData, currentMetaData,
            "${adUnit.adUnitId}@${adUnit.name}@${getTopPlacementWithRevenue()}"
        )

        adUnit.incRetryCount()

        val timeDelay: Long

        // Retry delay: exponential backoff, using the configured gaps while within the reload cap
        if (adUnit.gamePlacement == 3) {
            // With game placement 3, retryCount 1 waits 2 s, 3 waits 8 s, and 6 or more waits 64
            // s.
            val powTime = 2.0.pow(min(6.0, adUnit.retryCount.toDouble()))
            timeDelay = powTime.toLong() * 1000
        } else {
            val reloadCap =
                maxSdk.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData?.reloadCap ?: 0
            // reloadCap defaults to 0 without bucket data. Within the cap, gaps [5, 60] give 5 s
            // at retryCount 1, 20 s at 3, and min(80, 60) = 60 s at 5. A first gap of -1 means an
            // immediate retry.
            if (adUnit.retryCount <= reloadCap) {
                val retryIntervals =
                    maxSdk.maxFeatureControllerInstance.itCachingV3.retryTimeGap
                if (retryIntervals[0] != -1 && retryIntervals.size >= 2) {
                    val powTime =
                        retryIntervals[0] * 2.0.pow(adUnit.retryCount - 1)
                    timeDelay =
                        min(powTime.toInt(), retryIntervals[1]).toLong() * 1000
                } else {
                    timeDelay = 0
                }
            } else {
                // Past the cap, a separate counter drives the backoff: 1 → 2 s, 2 → 4 s, capped at
                // 64 s from 6 on; onAdLoaded resets it.
                adUnit.incReloadBucketRetryCount()
                val powTime = 2.0.pow(min(6.0, adUnit.reloadBucketRetryCount.toDouble()))
                timeDelay = powTime.toLong() * 1000
            }
        }

        CoroutineLauncher.scheduleTask({
            // The unit's id is read when the retry runs, so an id replaced by updateAdUnit in the
            // meantime is used.
            checkAndLoad(adUnit.adUnitId)
        }, timeDelay, {
            logRetryLoadError(it)
        })
    }

    /**
     * Clears the loading flag and resets both retry counters. Only if the platform reports the ad
     * ready does it record revenue, network, network placement, creative id (empty if absent), the
     * loaded flag and the load time. It then tracks a load event and informs the decision maker.
     */
    fun onAdLoaded(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial loaded ${ad.adUnitId}")

        val adUnit: InterstitialAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoaded")
            return
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: loaded placement name ${adUnit.name}")

        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        adUnit.resetReloadBucketRetryCount()

        if (maxSdk.maxPlatform.interstitialIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val adLoadedBucketData =
            maxSdk.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = adLoadedBucketData?.bucket ?: -1

        val metaData =
            "${numberOfAdUnitsLoaded}@$numberOfAdUnitsInitialised@" +
                    "${isAvailable("RV_BACKFILL")}@" +
                    "${maxSdk.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits}"
        val baseMetaData = "${adUnit.adTimeSinceRequest}@" +
                "${AdUtils.getCurrentTimestamp() - AdmonSdk.SdkSingleton.instance.applicationData.lastInterstitialShowTime}" +
                "@${adUnit.retryCount}@${adUnit.requestCount}"
        // An empty ceil is reported as "1000.0" and an empty floor as "0.0"; each set flag is true
        // only for a non-empty value other than that default.
        val currentMetaData = "${adUnit.loadedNetwork}@${adUnit.revenue * 1000}@" +
                "${adUnit.cpmCeil.ifEmpty { "1000.0" }}@${adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0"}" +
                "@${adUnit.cpmFloor.ifEmpty { "0.0" }}@${adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0"}" +
                "@${adUnit.requestBucket}@$bucket@${adUnit.dynamicBidTrackingData}"

        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
            "multiple_interstitials",
            "load", metaData, baseMetaData,
            currentMetaData, "${adUnit.adUnitId}@${adUnit.name}@${getTopPlacementWithRevenue()}"
        )

        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!
            .onAdLoaded("INTERSTITIAL")
    }

    /**
     * Runs checkTimeoutReload as a routine task with 30000 ms as its timing; a scheduling failure
     * is only logged. initialize calls this after it succeeds.
     */
    fun scheduleTimeoutReloadCheck() {
        CoroutineLauncher.scheduleRoutineTask({
            checkTimeoutReload()
        }, 30000L, {
            logTimeoutReloadError(it)
        })
    }

    /**
     * Replaces a unit's ad: destroys the platform object, clears revenue and loaded, builds a
     * fresh object and loads it by name. Does nothing for an unknown name or while a load is in
     * progress, so a pending request is never destroyed under it.
     */
    override fun reload(placementName: String) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: reload - $placementName")
        val adUnit: InterstitialAdUnit? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in reload")
            return
        }

        if (adUnit.loadInProgress) {
            return
        }

        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: destroying adObj - ${adUnit.adUnitId}")
        maxSdk.maxPlatform.interstitialDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createInterstitialAdObj(adUnit)
        load(placementName)
    }

    /**
     * Restores the default game placement for every unit: 1 for names containing "interstitial"
     * and 3 for RV_BACKFILL, undoing setInterpretedAdType; other names keep theirs.
     */
    fun resetInterpretedAdType() {
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null) {
                if (adUnit.name.contains("INTERSTITIAL".lowercase())) {
                    adUnit.gamePlacement = 1
                } else if (adUnit.name == "RV_BACKFILL") {
                    adUnit.gamePlacement = 3
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Sends ceil and floor to the platform, passing null for the floor when floorSwitch is off.
     * Ceil, floor, request bucket and tracking data are recorded on the unit only when the call
     * succeeds, so load tracking reports what was last applied.
     */
    fun applyDynamicBids(
        adUnit: InterstitialAdUnit,
        cpmCeilValueToSet: String,
        cpmFloorValueToSet: String,
        requestBucket: Int,
        trackingData: String
    ) {
        val success: Boolean =
            if (maxSdk.maxFeatureControllerInstance.itCachingV3.floorSwitch) {
                maxSdk.maxPlatform.interstitialSetDynamicBids(
                    adUnit,
                    cpmCeilValueToSet,
                    cpmFloorValueToSet,
                    true
                )
            } else {
                maxSdk.maxPlatform.interstitialSetDynamicBids(
                    adUnit,
                    cpmCeilValueToSet,
                    null,
                    true
                )
            }
        if (success) {
            adUnit.cpmCeil = cpmCeilValueToSet
            adUnit.cpmFloor = cpmFloorValueToSet
            adUnit.requestBucket = requestBucket
            adUnit.dynamicBidTrackingData = trackingData
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Overrides one unit's game placement, which decides its retry backoff and whether timeout
     * reload skips it; an unknown name is ignored.
     */
    fun setInterpretedAdType(placementName: String, adType: Int) {
        val adUnit: InterstitialAdUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = adType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Shows a unit by name when isAvailable passes, tracking view_request first, and returns the
     * platform's result. Returns false before initialize, for a suppressed RV_BACKFILL, for
     * unknown names or for units that are not ready.
     */
    override fun show(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: show: placementName - $placementName")

        if (!interstitialsReady) {
            return false
        }

        if (placementName == "RV_BACKFILL" && (AdmonSdk.SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled ||
                    (AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.isFeatureEnabled && ((AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase == 1 &&
                            AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.phase1Strength >= 3) || AdmonSdk.SdkSingleton.instance.featureController.limitedAdTypesInit.currentPhase >= 2)))
        ) {
            return false
        }

        val adUnit: InterstitialAdUnit? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in show")
            return false
        }

        if (isAvailable(placementName)) {
            AdmonSdk.SdkSingleton.instance.mediation.trackAdWithAdUnit(
                adUnit, "view_request", "", "",
                "${adUnit.adUnitId}@@@${adUnit.requestCount}@${adUnit.gameViewRequestCount}"
            )
            // Set only once a show is attempted. Hidden and display-failed callbacks and a failed
            // platform call clear it; onAdDisplayed does not.
            placementPlaying = true
            val shown = maxSdk.maxPlatform.interstitialShow(adUnit)
            if (!shown) placementPlaying = false
            return shown
        } else {
            Logger2.e("Mediation: Max:", "MaxMultipleInterstitials: placement not ready for interstitial in show")
            return false
        }
    }

    /**
     * For INTERSTITIAL, the id at index i becomes unit interstitial_i, so ["a","b"] maps
     * interstitial_0 to a and interstitial_1 to b. New names are only registered, with no ad
     * object or load. Existing units take the new id, are remapped and passed to checkAndLoad. For
     * RV_BACKFILL only the first id is used; other placement names change nothing.
     */
    override fun updateAdUnit(placementName: String, adUnitIdList: List<String>) {
        Logger2.d("Mediation: Max:", "MaxMultipleInterstitials: updateAdUnit $adUnitIdList")

        MediationHealth.checkAdUnitsComputed(placementName, adUnitIdList)

        if (AdUtils.isValidString(placementName) && AdUtils.isValidList(adUnitIdList)) {
            if (placementName == "INTERSTITIAL") {
                for (i in adUnitIdList.indices) {
                    val name = placementName.lowercase() + "_$i"
                    val adUnitId = adUnitIdList[i]
                    val adUnit: InterstitialAdUnit? = getAdUnitForName(name)
                    if (adUnit == null) {
                        initialiseAdUnit(name, adUnitId, false)
                    } else {
                        adUnit.adUnitId = adUnitId
                        updateNameToAdUnitMap(name, adUnit)
                        mapAdUnitIdToName(adUnitId, name)
                        checkAndLoad(adUnit.adUnitId)
                    }
                }
            } else if (placementName == "RV_BACKFILL") {
                initialiseAdUnit(placementName, adUnitIdList[0], false)
            }
        } else {
            Logger2.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: parameter name not valid for multiple interstitial in updateAdUnit"
            )
        }
    }

    /**
     * Writes a unit back into the map owned by maxSdk.maxPlatform under the given name.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        maxSdk.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }
}
