/*
 * Manages a set of MAX banner ad units that share one on-screen banner slot. It loads the units,
 * shows the loaded unit with the highest revenue, and reloads and refreshes on timers. initialize
 * must succeed before any other entry point does anything, because every path checks the
 * initialized flag first. initialize creates and loads the default unit, then adds the other units
 * one at a time in the background while memory allows. Per-unit state such as loaded,
 * loadInProgress, loadScheduled, showScheduled and revenue lives in the platform's maps, so every
 * change is written back through updateNameToAdUnitMap. Load results come back through onAdLoaded
 * and onAdLoadFailed, which in turn show the ad or schedule a retry; loads requested while the app
 * is in the background are queued until handleBannerLoadResume replays them.
 */
package app.mediation.max

import banner.BannerController
import adapter.BannerAdapter
import adunit.AdUnit2
import adunit.BannerAdUnit
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.DeviceUtils as MemoryMonitor
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import adapter.bidmachine.ExternalFlowManager
import app.admon2.AdmonSdk
import app.health.MediationHealth
import kotlin.math.min
import kotlin.math.pow

/** The code reaches the SDK as `instance.instance`; on the SDK object that is the object itself. */
private val AdmonSdk.instance: AdmonSdk
    get() = this

/**
 * Acts as the BannerAdapter for MAX. Apart from the fields below, it keeps no ad-unit state of its
 * own; lookups and updates go through maxController.maxPlatform, and banner positioning is handed
 * to bannerController.
 */
class MaxMultipleBanners(maxController: MaxController, bannerController: BannerController) : BannerAdapter {

    /**
     * Set only once the default unit exists. While false, load, show, hide, checkAndLoad and
     * showPlacement return false and isAvailable reports nothing available.
     */
    private var initialized = false
    val bannerController: BannerController
    private var maxController: MaxController
    private var defaultName = ""
    /**
     * Name of the unit currently on screen, or empty when none is. showPlacement sets it and hide
     * clears it.
     */
    private var shownName = ""
    /**
     * Position flag passed to bannerChangePosition; changePosition stores it here.
     */
    private var bannerPosition = false
    /**
     * Set by changePosition. While it is true, showPlacement reapplies bannerPosition to each unit
     * it shows, and a repeated show call updates every unit's position.
     */
    private var positionChanged = false
    /**
     * True between a show request and hide. The refresh timer and onAdLoaded act only while it is
     * true, and checkAndLoad hides a freshly requested unit's view while it is false.
     */
    private var visible = false

    /**
     * How many more units the background initialiser may still add. It starts at maxBannerAdUnits
     * minus one, because the default unit already takes one slot.
     */
    private var remainingAdUnits = 0
    /**
     * Time of the last show, read through AdUtils.getCurrentTimestamp. Together with the refresh
     * interval it decides whether a refresh-triggered show is still too early.
     */
    private var lastShowTime = 0L
    /**
     * Earliest time a pending refresh timer may act. A timer that fires before this time does
     * nothing.
     */
    private var nextRefreshTime = 0L
    /**
     * Number of background initialisation attempts since the last success; scheduleAdUnitInit uses
     * it to size the backoff delay.
     */
    private var initRetryCount = 0
    /**
     * Makes the "show" tracking event fire only on the first show after construction or after
     * hide.
     */
    private var showTrackingPending = true
    /**
     * Load requests made while the app was in the background, as pairs of (adUnitId,
     * forceSetCeil). Being a set, an identical repeated request is stored once.
     */
    private val pendingLoads: MutableSet<Pair<String?, Boolean>> = mutableSetOf()

    init {
        this.bannerController = bannerController
        this.maxController = maxController
    }

    override fun initialize() {
        Logger2.d(TAG, "MaxMultipleBanners: initialize")
        // Subtracts one because the default unit initialised below counts as the first slot.
        remainingAdUnits = maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits - 1
        var adUnit = getBannerAdUnitForName2(getDefaultPlacementName())
        if (adUnit == null) {
            Logger2.w(TAG, "MaxMultipleBanners: adUnit not created till initialize")
            // Fallback when the platform has no default unit yet. If creation also fails,
            // initialized stays false and the whole adapter stays inert.
            adUnit = createBannerAdUnit(getDefaultPlacementName(), null)
            if (adUnit == null) { // still null, banner init not possible
                Logger2.w(TAG, "MaxMultipleBanners: Banner initialization skipped")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            mapAdUnitIdToName(adUnit.adUnitId, adUnit.name)
        }
        MediationHealth.checkInitialization("BANNER")
        initialized = true
        // Passing view = true creates the default unit's view, starts its first load and schedules
        // the background initialiser for the remaining units.
        initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)

        val adUnitsParam = maxController.maxFeatureControllerInstance.multipleBanner
            .maxBannerAdUnits.toString() + "@" + numberOfAdUnitsInitialised
        val memoryParam = initRetryCount.toString() + "@0@" + MemoryMonitor.getAvailableMemory()
        val idParam = adUnit.adUnitId + "@" + adUnit.name
        AdmonSdk.SdkSingleton.instance.mediation.trackAd(
            "banner", "ad_unit_init", adUnitsParam, "success", memoryParam, idParam
        )
    }

    /**
     * Answers from the unit's own loaded flag. A unit that is currently on screen reports false,
     * because showPlacement clears loaded once it shows the unit.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: isAvailable: placement - $placementName")
        if (!initialized) return false

        val adUnit: BannerAdUnit? = getBannerAdUnitForName2(placementName)

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in isAvailable")
            return false
        }
        return adUnit.loaded
    }

    override fun load(placementName: String): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: load")
        if (!initialized) return false

        // A blank placement name falls back to the default unit name, banner_0.
        val name: String = when {
            AdUtils.isValidString(placementName) -> placementName
            else -> getDefaultPlacementName()
        }

        val adUnit: BannerAdUnit? = getBannerAdUnitForName2(name)

        if (adUnit == null)
            return false

        // Notifies ExternalFlowManager before the load attempt; the return value comes only from
        // checkAndLoad.
        ExternalFlowManager.getInstance().processLoadAdEvent(adUnit.adUnitId, 2)

        return checkAndLoad(adUnit.adUnitId, false)
    }

    /**
     * Ignores placementName and picks the unit itself. Passing null marks this as a user request
     * rather than a timer-driven refresh.
     */
    override fun show(placementName: String): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: show: placement - $placementName")
        return checkAndShow(null)
    }

    override fun hide(): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: hide")
        if (!initialized) return false

        // Cleared first so that pending refresh timers stop acting even if no banner is on screen,
        // which returns true.
        visible = false
        Logger2.d(TAG, "MaxMultipleBanners: Coming here to hide banner ad $shownName")

        if (!AdUtils.isValidString(shownName)) return true

        val adUnit: BannerAdUnit? = getBannerAdUnitForName2(shownName)

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in hide $shownName")
            return false
        }
        // Must be cleared before hideOtherBanners. That method skips only the unit whose name
        // equals shownName, so with the name empty every unit, including the one just shown, is
        // hidden.
        shownName = ""

        hideOtherBanners()
        // Re-arms the "show" tracking event for the next show.
        showTrackingPending = true
        /*Handle click overlay*/
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled)
            maxController.maxPlatform.bannerHideOverlay()

        AdmonSdk.SdkSingleton.instance.mediation.trackAd("banner", "hidden", "", "", "", adUnit.adUnitId)
        return true
    }

    override fun reload(placementName: String) {}

    /**
     * Binds ids to units named by lowercased placement plus index. For example, "BANNER" with ids
     * [x, y] maps banner_0 to x and banner_1 to y. An existing unit takes the new id and is
     * reloaded at once. A new unit is only registered, without a view, so the background
     * initialiser gives it a view later.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger2.d(TAG, "MaxMultipleBanners: updateAdUnit $adUnitIds")
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        // Rejects an invalid name or id list before any unit is touched.
        if (!AdUtils.isValidString(placementName) || !AdUtils.isValidList(adUnitIds)) {
            Logger2.e(TAG, "MaxMultipleBanners: parameter name not valid for multiple banner in updateAdUnit")
            return
        }

        val size = adUnitIds.size

        for (i in 0 until size) {
            val name = placementName.lowercase() + "_" + i
            val bannerAdUnitId = adUnitIds[i]
            val adUnit: BannerAdUnit? = getBannerAdUnitForName2(name)

            if (adUnit != null) {
                adUnit.adUnitId = bannerAdUnitId
                updateNameToAdUnitMap(name, adUnit)
                checkAndLoad(adUnit.adUnitId, false)
            } else {
                initialiseAdUnit(name, bannerAdUnitId, false)
            }
        }
    }

    /**
     * Looks up or creates the named unit, registering both name-to-unit and id-to-name mappings on
     * creation. Only when view is true does it build the ad view, start a load and schedule
     * scheduleAdUnitInit. That scheduling chains the background initialisation: each unit
     * initialised this way schedules the next attempt.
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String, view: Boolean) {
        Logger2.d(
            TAG, "MaxMultipleBanners: initialiseAdUnit: bannerName - $bannerName " +
                    "bannerAdUnitId - $bannerAdUnitId view - $view"
        )
        var adUnit: BannerAdUnit? = getBannerAdUnitForName2(bannerName)
        if (adUnit == null) {
            adUnit = createBannerAdUnit(bannerName, bannerAdUnitId)
            if (adUnit == null) {
                Logger2.w(TAG, "MaxMultipleBanners: Banner could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(bannerName, adUnit)
            mapAdUnitIdToName(bannerAdUnitId, bannerName)
        }
        Logger2.d(
            TAG, "MaxMultipleBanners: init logic: initialiseAdUnit adUnit - " + adUnit.jsonObject +
                    " createView - " + view
        )
        if (view) {
            createBannerAdView(adUnit)
            checkAndLoad(bannerAdUnitId, false)
            Logger2.d(TAG, "MaxMultipleBanners: init logic: scheduleBannerAdUnitInitializer")
            // The first background attempt is scheduled with a delay of 30000.
            CoroutineLauncher.scheduleTask({ scheduleAdUnitInit() }, 30000L) { e ->
                Logger2.e(TAG, "Could not schedule initialization", e)
            }
        }
    }

    /**
     * Adds one more unit per call while slots remain and the platform still returns a unit,
     * provided available memory exceeds minMemoryAvailable; a value of -1 disables the memory
     * check. On low memory the attempt is tracked as failed and retried. initRetryCount has
     * already been incremented at that point, so each retry waits longer. On success the counter
     * resets, and initialiseAdUnit schedules the next unit after 30000.
     */
    private fun scheduleAdUnitInit() {
        if (!maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled()) return
        Logger2.d(TAG, "MaxMultipleBanners: scheduleBannerAdUnitInitializer")
        val instance = AdmonSdk.SdkSingleton.instance
        val schedStart = initRetryCount == 0
        // Back off exponentially between retries, capped at 160 seconds
        val delay: Long = if (schedStart) 0 else (min(160.0, 10.0 * 2.0.pow((initRetryCount - 1).toDouble())) * 1000).toLong()
        Logger2.d(TAG, "MaxMultipleBanners: init logic: maxBannerAdUnitsAllowed: $remainingAdUnits delayMillis: $delay")

        val banner = getAdUnitWithNullAdView()
        val recordParams = maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits
            .toString() + "@" + numberOfAdUnitsInitialised
        // When no slots remain or no unit is returned, a single "completed" event is tracked and
        // the chain stops.
        if (remainingAdUnits > 0 && banner != null) {
            val task: suspend () -> Unit = {
                val availableMemory = MemoryMonitor.getAvailableMemory()
                val minMemoryAvailable = maxController.maxFeatureControllerInstance.multipleBanner.minMemoryAvailable
                val params = initRetryCount.toString() + "@" + delay + "@" + availableMemory
                Logger2.d(
                    TAG, "MaxMultipleBanners: init logic: availableMemory: " + availableMemory +
                            " " + minMemoryAvailable
                )
                if (minMemoryAvailable == -1 || availableMemory > minMemoryAvailable) {
                    Logger2.d(TAG, "MaxMultipleBanners: init logic")
                    initialiseAdUnit(banner.name, banner.adUnitId, true)
                    instance.mediation.trackAd(
                        "banner", "ad_unit_init", recordParams, "success", params,
                        banner.adUnitId + "@" + banner.name
                    )
                    remainingAdUnits--
                    initRetryCount = 0
                } else {
                    instance.mediation.trackAd(
                        "banner", "ad_unit_init", recordParams, "failed", params,
                        banner.adUnitId + "@" + banner.name
                    )
                    scheduleAdUnitInit()
                }
            }
            // Incremented before the task runs, so a retry made from inside the task already sees
            // the larger count.
            initRetryCount++
            CoroutineLauncher.scheduleTask(task, delay) { e ->
                Logger2.e(
                    TAG,
                    "Could not schedule initialization", e
                )
            }
        } else {
            Logger2.d(TAG, "MaxMultipleBanners: init logic: init completed for all adUnits")
            instance.mediation.trackAd("banner", "ad_unit_init", recordParams, "completed", "", "")
        }
    }

    /**
     * Starts a load for one unit, chosen by id or, when the id is blank, the default unit. Returns
     * false without loading when the adapter is not initialised, the app is in the background (the
     * request is queued instead), the unit is unknown, a reload timer is already pending for it,
     * or it already holds a loaded ad. Otherwise it records the request, applies a price ceiling
     * or floor, and asks the platform to load. It returns the platform's answer.
     */
    private fun checkAndLoad(adUnitId: String?, forceSetCeil: Boolean): Boolean {
        Logger2.d(
            TAG, "MaxMultipleBanners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil"
        )
        if (!initialized) return false

        val instance = AdmonSdk.instance

        if (!instance.instance.mediation.onAppActivity) {
            Logger2.d(TAG, "MaxMultipleBanners: Pausing the request since app in background $adUnitId")
            pendingLoads.add(Pair(adUnitId, forceSetCeil))
            return false
        }

        Logger2.d(TAG, "MaxMultipleBanners: Calling to load banner $adUnitId")

        val adUnit: BannerAdUnit? = when {
            !AdUtils.isValidString(adUnitId) -> getBannerAdUnitForName2(getDefaultPlacementName())
            else -> getAdUnitForAdUnitId(adUnitId!!) as BannerAdUnit?
        }

        if (adUnit == null) {
            Logger2.e(
                TAG, "MaxMultipleBanners: adUnit not present for multiple banner in load $adUnitId"
            )
            return false
        }

        // A pending reload timer will call this method itself when it fires, so loading now would
        // duplicate that request.
        if (adUnit.loadScheduled) {
            Logger2.d(TAG, "MaxMultipleBanners: Load is already scheduled $adUnitId")
            return false
        }

        if (adUnit.loaded) {
            Logger2.d(TAG, "MaxMultipleBanners: Banner load already in progress")
            return false
        }

        // The unit is marked as loading before the platform call. showPlacement refuses units in
        // this state until onAdLoaded or onAdLoadFailed clears it.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)
        var ceilSet = false
        var floorSet = false
        Logger2.d(TAG, "MaxMultipleBanners: Load call for $adUnitId")
        if (maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled) {
            val cpmCeilToSet = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val cpmFloorToSet = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmFloorToSet
            val adUnitsLoadedAndBelowThreshold = countLoadedAdUnits()
            val bannerAdUnitsThreshold = maxController.maxFeatureControllerInstance.multipleBanner.bannerThreshold
            // A ceiling is applied while fewer units are loaded than bannerThreshold, or when
            // forced by a failed-load retry; otherwise a floor is applied. With threshold 2, one
            // loaded unit gets the ceiling and two loaded units get the floor. Only one of the two
            // is sent per load, the other as an empty string.
            if (adUnitsLoadedAndBelowThreshold < bannerAdUnitsThreshold || forceSetCeil) {
                if (AdUtils.isValidString(cpmCeilToSet)) {
                    applyDynamicBids(adUnit, cpmCeilToSet, "")
                    ceilSet = true
                }
            } else {
                if (AdUtils.isValidString(cpmFloorToSet)) {
                    applyDynamicBids(adUnit, "", cpmFloorToSet)
                    floorSet = true
                }
            }
            if (instance.instance.isAutomationRunning())
                Logger2.d(
                    TAG, "MaxMultipleBanners: Call to set price data " + adUnit.name + ": " + adUnitsLoadedAndBelowThreshold +
                            " " + bannerAdUnitsThreshold + " " + forceSetCeil + " " + cpmFloorToSet + "@" + floorSet + " " +
                            cpmCeilToSet + "@" + ceilSet
                )
        }
        // ceilSet and floorSet mark that a value was sent, whether or not the platform accepted
        // it. adUnit.cpmCeil and cpmFloor reflect only accepted values.
        if (maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature() && (ceilSet || floorSet))
            instance.instance.mediation.trackAd(
                "banner", "pcf_set",
                countLoadedAdUnits().toString() + "@" + numberOfAdUnitsInitialised, adUnit.cpmCeil + "@" + adUnit.cpmFloor,
                buildRevenueString(), adUnit.adUnitId + "@" + adUnit.name
            )
        instance.instance.featureController.uidIntegration.setUidTokenToNetworks()
        Logger2.d(TAG, "MaxMultipleBanners: Request banner placement")
        val load = maxController.maxPlatform.bannerLoad(adUnit, maxController.maxAmazon.isBannerEligible, true)
        // No load callback follows a refused load, so the flag is cleared here.
        if (!load) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        // Keeps a unit that was loaded while no banner is meant to be visible hidden.
        if (!visible) maxController.maxPlatform.bannerHide(adUnit)

        // The request event carries the screen, request count, and
        // "ceil@floor@loadedUnits@initialisedUnits".
        if (instance.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()) {
            instance.instance.mediation.trackAd(
                "banner", "request", instance.instance.applicationData.screen,
                adUnit.requestCount.toString(), adUnit.cpmCeil + "@" + adUnit.cpmFloor +
                        "@" + countLoadedAdUnits() + "@" + numberOfAdUnitsInitialised, adUnit.adUnitId + "@" + adUnit.name
            )
        }
        return load
    }

    /**
     * Writes a unit back into the platform's map; callers invoke it after each change to unit
     * fields so that later lookups see the change.
     */
    fun updateNameToAdUnitMap(name: String, ad: BannerAdUnit?) {
        maxController.maxPlatform.updateBannerNameToAdUnitMap(name, ad)
    }

    private fun getBannerAdUnitForName2(bannerName: String): BannerAdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForName(bannerName)
    }

    private fun createBannerAdUnit(name: String, adUnitId: String?): BannerAdUnit? {
        Logger2.d(TAG, "MaxMultipleBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId")
        // Only names containing "banner" are accepted. A valid name with a missing or blank id
        // yields null, as does any other name.
        if (AdUtils.isValidString(name) && name.contains("BANNER".lowercase())) {
            if (!AdUtils.isValidString(adUnitId)) return null
            return BannerAdUnit(name, 2, 2, adUnitId!!, "banner", 1)
        }
        return null
    }

    /**
     * Produces "banner_0", matching index 0 of the naming scheme in updateAdUnit.
     */
    private fun getDefaultPlacementName(): String {
        return "BANNER".lowercase() + "_0"
    }

    private fun createBannerAdView(adUnit: BannerAdUnit?) {
        Logger2.d(TAG, "MaxMultipleBanners: createBannerAdView: adUnit - $adUnit")
        // A null unit is ignored. The confirmed-click flag tells the platform whether the view
        // needs overlay support.
        if (adUnit == null) return
        val featureEnabled = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled
        maxController.maxPlatform.bannerCreateAdView(adUnit, featureEnabled)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    private fun mapAdUnitIdToName(adUnitId: String, name: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Counts only non-null units whose loaded flag is set, so units on screen or still loading are
     * excluded.
     */
    private fun countLoadedAdUnits(): Int {
        var count = 0
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                count++
            }
        }
        return count
    }

    /**
     * Returns the id of the loaded unit with the highest revenue, or an empty string when none is
     * loaded. The comparison is strict and starts from 0.0, so a unit with zero revenue is never
     * picked. On a tie the unit met first in HashMap iteration wins.
     */
    private fun getAdUnitIdWithBestCpm(): String {
        var revenue = 0.0
        var adUnitId = ""
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                if (revenue < value.revenue) {
                    revenue = value.revenue
                    adUnitId = value.adUnitId
                }
                Logger2.d(TAG, "MaxMultipleBanners: getAdUnitIdWithBestLoadedCpm: ${value.name} ${value.revenue}")
            }
        }
        return adUnitId
    }

    val nameToAdUnitMap: HashMap<String, BannerAdUnit?>
        get() {
            return maxController.maxPlatform.getBannerNameToAdUnitMap()
        }

    private fun getAdUnitWithNullAdView(): BannerAdUnit? {
        return maxController.maxPlatform.getBannerAdUnitWithNullAdView()
    }

    /**
     * During limited-init phase 2 or later, a positive bannerRefreshRate overrides the
     * multiple-banner refreshInterval.
     */
    private fun getRefreshInterval2(): Int {
        val tmpRefreshInterval: Int
        val tmpBannerRefreshInterval: Int
        val instance = AdmonSdk.instance
        if (instance.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val launchPhase = instance.instance.featureController.limitedAdTypesInit.currentPhase
            tmpBannerRefreshInterval = instance.instance.featureController.limitedAdTypesInit.bannerRefreshRate
            if (launchPhase >= 2 && tmpBannerRefreshInterval > 0) return tmpBannerRefreshInterval
        }
        tmpRefreshInterval = maxController.maxFeatureControllerInstance.multipleBanner.refreshInterval
        return tmpRefreshInterval
    }

    /**
     * Uses the same override as getRefreshInterval2, so in that phase the reload and refresh
     * intervals are equal.
     */
    private fun getReloadInterval2(): Int {
        var tmpReloadInterval: Int
        val tmpBannerReloadInterval: Int
        val instance = AdmonSdk.instance
        if (instance.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val launchPhase = instance.instance.featureController.limitedAdTypesInit.currentPhase
            tmpBannerReloadInterval = instance.instance.featureController.limitedAdTypesInit.bannerRefreshRate
            if (launchPhase >= 2 && tmpBannerReloadInterval > 0) return tmpBannerReloadInterval
        }
        tmpReloadInterval = maxController.maxFeatureControllerInstance.multipleBanner.reloadInterval
        return tmpReloadInterval
    }

    /**
     * Minimum adTimeSinceLoad over all registered units; Long.MAX_VALUE when the map holds no
     * non-null unit.
     */
    fun getAdTimeSinceLoad(): Long {
        var value: Long = Long.MAX_VALUE
        for ((_, banner) in nameToAdUnitMap) {
            if (banner != null && value > banner.adTimeSinceLoad) {
                value = banner.adTimeSinceLoad
            }
        }
        return value
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    /**
     * Picks a unit and shows it, then arms one reload timer and one refresh timer for it. A null
     * argument means a caller request; a non-null argument means a refresh timer or a fresh load.
     * A repeated caller request while visible only reapplies a pending position change. It returns
     * whether showPlacement showed something.
     */
    private fun checkAndShow(adUnitToShow: BannerAdUnit?): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: checkAndShowPlacement: adUnitToShow - $adUnitToShow")
        if (!initialized) return false

        val instance = AdmonSdk.instance

        if (!instance.instance.mediation.onAppActivity)
            return false

        if (adUnitToShow == null && visible) {
            if (positionChanged && AdUtils.isValidString(shownName)) updateAllPositions()
            return true
        }

        visible = true
        Logger2.d(TAG, "MaxMultipleBanners: show: $adUnitToShow")
        // Picks the best loaded unit. When none is loaded it falls back to the default unit, which
        // showPlacement then only loads.
        val bestLoadedAdUnitId = getAdUnitIdWithBestCpm()
        // Snapshot taken before showPlacement changes the field, so the comparison below uses the
        // name that was on screen when this call began.
        val shownName = this.shownName
        Logger2.d(TAG, "MaxMultipleBanners: show: $adUnitToShow $bestLoadedAdUnitId $shownName")

        var adUnit: BannerAdUnit? = when {
            !AdUtils.isValidString(bestLoadedAdUnitId) ->
                getBannerAdUnitForName2(getDefaultPlacementName())

            else -> getAdUnitForAdUnitId(bestLoadedAdUnitId) as BannerAdUnit?
        }

        if (adUnit == null)
            return false

        val currentTimeStamp = AdUtils.getCurrentTimestamp()
        var show = false

        if (!AdUtils.isValidString(shownName)) {
            if (visible) {
                lastShowTime = currentTimeStamp
                show = showPlacement(adUnit.adUnitId)
            }
        } else {
            // A refresh that arrives before lastShowTime plus the refresh interval is rejected
            // unless it concerns the unit already on screen. In that case its showScheduled flag
            // is cleared, so a new refresh timer can be armed, and the flow continues to show that
            // unit again.
            if (adUnitToShow != null &&
                currentTimeStamp < lastShowTime + getRefreshInterval2()
            ) {
                if (shownName == adUnitToShow.name) {
                    adUnit = getBannerAdUnitForName2(this.shownName)
                    if (adUnit == null)
                        return false
                    adUnit.showScheduled = false
                    updateNameToAdUnitMap(adUnit.name, adUnit)
                    if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled)
                        maxController.maxPlatform.bannerHideOverlay()
                } else return false
            } else {
                // The refresh interval has passed, or this is a caller request. The shown unit is
                // hidden only when at least one other unit is loaded to replace it.
                val adUnitShown: BannerAdUnit? = getBannerAdUnitForName2(this.shownName)
                if (adUnitShown != null && countLoadedAdUnits() > 0) {
                    maxController.maxPlatform.bannerHide(adUnitShown)

                    if (maxController.maxFeatureControllerInstance.confirmedClick
                            .isFeatureEnabled
                    ) maxController.maxPlatform.bannerHideOverlay()
                }
            }
            // The view event carries "screen@reloadInterval@requestCount",
            // "sinceLoad@sinceView@viewCount", the loaded network and "id@name".
            instance.instance.mediation.trackAd(
                "banner", "view", instance.instance.applicationData.screen + "@" + getReloadInterval2() + "@" +
                        adUnit.requestCount,
                adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount,
                adUnit.loadedNetwork, adUnit.adUnitId + "@" + adUnit.name
            )
            lastShowTime = currentTimeStamp

            show = showPlacement(adUnit.adUnitId)
        }

        if (show) {
            // After a successful show, the unit reloads once the reload interval has passed: the
            // interval times 1000 is the delay, e.g. 30 gives 30000. loadScheduled blocks
            // checkAndLoad for this unit until the timer clears it.
            if (!adUnit.loadScheduled) {
                adUnit.loadScheduled = true
                updateNameToAdUnitMap(adUnit.name, adUnit)
                val schedInterval = (1000 * getReloadInterval2()).toLong()
                val anAdUnit = adUnit
                CoroutineLauncher.scheduleTask({
                    anAdUnit.loadScheduled = false
                    updateNameToAdUnitMap(anAdUnit.name, anAdUnit)
                    Logger2.d(
                        TAG, "MaxMultipleBanners: Reload time elapsed for " + anAdUnit.name + ": " + schedInterval / 1000
                    )
                    checkAndLoad(anAdUnit.adUnitId, false)
                }, schedInterval) { e ->
                    Logger2.e(
                        TAG,
                        "Could not schedule banner load", e
                    )
                }
            }

            if (!adUnit.showScheduled) {
                adUnit.showScheduled = true
                updateNameToAdUnitMap(adUnit.name, adUnit)
                // A timer that fires while nextRefreshTime is still in the future, or after hide,
                // only clears showScheduled and does nothing else.
                nextRefreshTime = lastShowTime + getRefreshInterval2()
                val schedInterval = (1000 * getRefreshInterval2()).toLong()
                val anAdUnit = adUnit
                CoroutineLauncher.scheduleTask({
                    anAdUnit.showScheduled = false
                    updateNameToAdUnitMap(anAdUnit.name, anAdUnit)

                    if (nextRefreshTime > AdUtils.getCurrentTimestamp() || !visible) return@scheduleTask
                    Logger2.d(
                        TAG, "MaxMultipleBanners: Refresh time elapsed for " + anAdUnit.name + ": " + schedInterval / 1000
                    )
                    checkAndShow(anAdUnit)
                }, schedInterval) { e ->
                    Logger2.e(
                        TAG,
                        "Could not schedule banner show", e
                    )
                }
            }
        }

        return show
    }

    /**
     * Records the ad's revenue, network, placement, creative and size on its unit, marks it loaded
     * and resets its retry count. If the banner is meant to be visible it then offers the unit for
     * display. The load timestamp is set only after the show attempt, so a view event tracked
     * during that attempt still reports the time since the previous load.
     */
    fun onAdLoaded(ad: MaxAd2) {
        val adUnitIdParam = ad.adUnitId
        val networkNameParam = ad.networkName
        Logger2.d(
            TAG, "MaxMultipleBanners: Banner loaded: id " + adUnitIdParam + ", network " + networkNameParam +
                    " revenue " + AdUtils.formatStringDouble(ad.revenue, "%.6f")
        )

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in onAdLoaded ${ad.adUnitId}")
            return
        }

        val instance = AdmonSdk.instance
        if (instance.instance.isAutomationRunning())
            Logger2.d(
                TAG, "MaxMultipleBanners: Banner loaded: id " + adUnit.adUnitId + ", network " +
                        adUnit.loadedNetwork + " revenue " + AdUtils.formatStringDouble(adUnit.revenue, "%.6f")
            )

        // Revenue is tracked multiplied by 1000 with six decimals; the stored revenue keeps the
        // raw value.
        instance.instance.mediation.trackAd(
            "banner", "load", instance.instance.applicationData.screen + "@" + countLoadedAdUnits() + "@" +
                    numberOfAdUnitsInitialised, adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount,
            ad.networkName + "@" + AdUtils.formatStringDouble(ad.revenue * 1000, "%.6f"), adUnit.adUnitId + "@" + adUnit.name
        )

        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.setNetworkPlacement(ad.networkPlacement)
        var creativeId = ad.adReviewCreativeId
        // Turns a null creative id into an empty string before storing it.
        creativeId = creativeId?.orEmpty().orEmpty()
        adUnit.setCreativeId(creativeId)
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.resetRetryCount()
        adUnit.setLastLoadedAdHeight(ad.adHeight)
        adUnit.setLastLoadedAdWidth(ad.adWidth)

        updateNameToAdUnitMap(adUnit.name, adUnit)

        bannerController.handleBannerPositionOnAdLoad(maxController.maxPlatform, adUnit, ad)

        // Goes through the refresh timing check in checkAndShow, so a load that arrives early
        // replaces the banner on screen only when it belongs to the unit already shown.
        if (visible) checkAndShow(adUnit)
        adUnit.setLoadTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
        // The `!!` throws if the decision maker has not been set.
        instance.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    /**
     * Clears the unit's loading state and revenue and increments its retry count. It then
     * schedules a forced retry, which applies the price ceiling regardless of how many units are
     * loaded.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger2.d(TAG, "MaxMultipleBanners: Banner load failed $adUnitId - $error")

        val adUnit = getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in onAdLoadFailed $adUnitId")
            return
        }

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.incRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Exponential backoff, capped at 2^6 seconds
        val retryDelay = (1000 * 2.0.pow(min(6.0, adUnit.retryCount.toDouble()))).toLong()
        CoroutineLauncher.scheduleTask({ checkAndLoad(adUnitId, true) }, retryDelay
        ) { e -> Logger2.e(TAG, "Could not schedule retrying load", e) }
    }

    fun onAdDisplayFailed(ad: MaxAd2, error: String) {
        Logger2.d(TAG, "MaxMultipleBanners: Banner view failed " + ad.adUnitId)
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("BANNER", error)
    }

    fun onAdClicked(ad: MaxAd2) {
        Logger2.d(TAG, "MaxMultipleBanners: Banner clicked " + ad.adUnitId)
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("BANNER")
    }

    fun onAdExpanded(ad: MaxAd2) {
        Logger2.d(TAG, "MaxMultipleBanners: Banner expanded " + ad.adUnitId)
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdExpanded("BANNER")
    }

    fun onAdCollapsed(ad: MaxAd2) {
        Logger2.d(TAG, "MaxMultipleBanners: Banner collapsed " + ad.adUnitId)
        AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdCollapsed("BANNER")
    }

    /**
     * Stores the currently configured ceiling as the unit's post-impression ceiling.
     */
    fun onAdRevenuePaid(ad: MaxAd2) {
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }

        adUnit.cpmCeilPostImpression =
            maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
    }

    /**
     * Replays queued loads in insertion order, since mutableSetOf keeps that order, and removes
     * each one after its checkAndLoad call. It is meant to run once the app is in the foreground
     * again.
     */
    fun handleBannerLoadResume() {
        val iterator = pendingLoads.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            val adUnitId = request.first
            val force = request.second
            Logger2.d(TAG, "MaxMultipleBanners: Resuming paused request $adUnitId")
            checkAndLoad(adUnitId, force)
            iterator.remove()
        }
    }

    /**
     * Hides every registered unit except the one named by shownName; when shownName is empty it
     * hides them all.
     */
    fun hideOtherBanners() {
        for (value in nameToAdUnitMap.values) {
            if (value != null && value.name != shownName) {
                maxController.maxPlatform.bannerHide(value)
            }
        }
    }

    private fun buildRevenueString(): String {
        val revenueString = StringBuilder()
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) revenueString.append(value.revenue).append("@")
        }
        return if (revenueString.isNotEmpty()) revenueString.substring(0, revenueString.length - 1) else ""
    }

    val numberOfAdUnitsInitialised: Int
        get() = maxController.maxPlatform.bannerNumberOfAdUnitsInitialised

    /**
     * The unit's cpmCeil and cpmFloor change only when the platform accepts the values, so
     * tracking reports what was actually applied.
     */
    fun applyDynamicBids(adUnit: BannerAdUnit, cpmCeilToSet: String, cpmFloorToSet: String) {
        val setDynamicBids = maxController.maxPlatform.bannerSetDynamicBids(adUnit, cpmCeilToSet, cpmFloorToSet, true)
        if (setDynamicBids) {
            adUnit.cpmCeil = cpmCeilToSet
            adUnit.cpmFloor = cpmFloorToSet
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Applies the stored position to every registered unit, not only the one on screen.
     */
    private fun updateAllPositions() {
        for (value in nameToAdUnitMap.values) if (value != null) {
            maxController.maxPlatform.bannerChangePosition(value, bannerPosition)
            bannerController.handleBannerPositionOnChange(maxController.maxPlatform, value)
        }
    }

    /**
     * Only records the request. The position is applied at the next show or by a repeated show
     * call while visible.
     */
    fun changePosition(bannerPosition: Boolean) {
        positionChanged = true
        this.bannerPosition = bannerPosition
    }

    companion object {
        private const val TAG: String = "Mediation: Max:"
    }

    /**
     * Shows the unit with this id if it holds a loaded ad. An unloaded unit gets a load request
     * instead and the method returns false, as does a unit still loading. On success it hides the
     * others, and clears loaded and revenue so that the same ad is not picked again and
     * checkAndLoad can fetch a new one.
     */
    fun showPlacement(adUnitId: String): Boolean {
        Logger2.d(TAG, "MaxMultipleBanners: showPlacement: adUnitId - $adUnitId")
        if (!initialized) return false

        Logger2.d(TAG, "MaxMultipleBanners: Coming here to show banner ad for $adUnitId")
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?

        if (adUnit == null) {
            Logger2.e(TAG, "MaxMultipleBanners: adUnit not present for banner in show $adUnitId")
            return false
        }

        if (adUnit.loadInProgress) {
            Logger2.d(TAG, "MaxMultipleBanners: Load already in progress $adUnitId")
            return false
        }

        if (!adUnit.loaded) {
            checkAndLoad(adUnitId, false)
            return false
        }

        // Set before hideOtherBanners so that the unit being shown is the one that stays visible.
        shownName = adUnit.name

        if (positionChanged) {
            maxController.maxPlatform.bannerChangePosition(adUnit, bannerPosition)
            bannerController.handleBannerPositionOnChange(maxController.maxPlatform, adUnit)
        }

        if (showTrackingPending) {
            AdmonSdk.SdkSingleton.instance.mediation.trackAd("banner", "show", "", "", "", adUnit.adUnitId)
        }
        val networkName = adUnit.loadedNetwork.lowercase()
        // Ads whose loaded network name contains this marker also notify ExternalFlowManager on
        // show.
        if (networkName.contains("psmaxcustomadapter")) {
            ExternalFlowManager.getInstance().sendBannerShowCall()
        }
        maxController.maxPlatform.bannerShow(adUnit, true)
        showTrackingPending = false
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        hideOtherBanners()

        // Clearing loaded also makes isAvailable report false and lets the reload timer's
        // checkAndLoad pass its loaded check.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        /*Handle click overlay*/
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled &&
            maxController.maxFeatureControllerInstance.confirmedClick.isBannerOverlayActive(
                adUnit.loadedNetwork, adUnit.adUnitId
            )
        ) maxController.maxPlatform.bannerShowOverlay() else maxController.maxPlatform.bannerHideOverlay()

        return true
    }
}
