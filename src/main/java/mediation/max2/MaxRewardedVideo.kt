/*
 * Adapts the VIDEO_1 and VIDEO_2 rewarded placements to the Max platform held by maxController.
 * Each placement's RewardedAdUnit is kept in the platform's name and id maps, and each changed
 * unit is written back with updateNameToAdUnitMap. updateAdUnit registers units from configured
 * ids, initialize builds ad objects and starts loads, and isAvailable and show succeed only after
 * initialize finishes. SDK callbacks come in Logic and Properties pairs: Logic reports to tracking
 * and the decision maker, while most Properties methods reset unit state and reload. rewardGranted
 * carries an approval from onUserRewardedLogic to onAdHiddenLogic.
 */
package mediation.max2

import adapter.BannerAdapter
import adunit.AdUnit
import adunit.RewardedAdUnit
import app.health.MediationHealth
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import app.admon2.AdmonSdk.SdkSingleton
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import kotlin.math.min
import kotlin.math.pow

class MaxRewardedVideo(private var maxController: MaxController) : BannerAdapter {
    /**
     * Set only at the end of initialize, after every placement was handled; until then isAvailable
     * and show return false.
     */
    private var initialized = false
    /**
     * Walked in this order by initialize; while the reducedRewardedVideo feature is on, VIDEO_2 is
     * skipped there and refused by isAvailable and show.
     */
    private var placements = listOf("VIDEO_1", "VIDEO_2")
    /**
     * True from a successful show until a display-failed or hidden property callback clears it;
     * read through isPlacementPlaying.
     */
    private var placementPlaying = false
    /**
     * Set by onUserRewardedLogic and cleared only inside the grant branch of onAdHiddenLogic.
     */
    private var rewardGranted = false

    /**
     * Records the id-to-name entry in the platform; updateAdUnit and initialize call it together
     * with updateNameToAdUnitMap for the same unit.
     */
    private fun mapAdUnitIdToName(adunitId: String, name: String) {
        (maxController.maxPlatform).updateVideoAdUnitIdToNameMap(adunitId, name)
    }

    /**
     * Has the platform build the ad object for a unit, ignoring null; initialize and reload call
     * it before load.
     */
    private fun createAdObj(adUnit: RewardedAdUnit?) {
        Logger2.d(
            "Mediation: Max:",
            "MaxRewardedVideos: createRewardedVideoAdObj: adUnit - $adUnit"
        )
        if (adUnit == null) return
        (maxController.maxPlatform).videoCreateAdObj(adUnit)
    }

    private fun createAdUnit(name: String, adUnitId: String?): RewardedAdUnit? {
        Logger2.d(
            "Mediation: Max:",
            "MaxRewardedVideos: createRewardedVideoAdUnit: name - $name adUnitId - $adUnitId"
        )
        // Only the two known placement names are accepted, and the id must pass
        // AdUtils.isValidString; any other name or a rejected id gives null, and callers then skip
        // the placement.
        if (AdUtils.isValidString(name) && (name == "VIDEO_1" || name == "VIDEO_2")) {
            return if (!AdUtils.isValidString(adUnitId)) {
                null
            } else RewardedAdUnit(
                name,
                3,
                3,
                adUnitId!!,
                "w2e",
                1
            )
        }
        return null
    }

    /**
     * Looks only in the platform's name map, so it finds only units stored there through
     * updateNameToAdUnitMap.
     */
    private fun findAdUnitByName(name: String): RewardedAdUnit? {
        return (maxController.maxPlatform).getVideoAdUnitForName(name)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return (maxController.maxPlatform).getVideoAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return (maxController.maxPlatform).getVideoNameForAdUnitId(adUnitId)
    }

    /**
     * resetInterpretedAdType walks this map to touch every stored unit.
     */
    fun getNameToAdUnitMap(): HashMap<String, RewardedAdUnit> {
        return (maxController.maxPlatform).getVideoNameToAdUnitMap()
    }

    override fun hide(): Boolean {
        return false
    }

    override fun initialize() {
        // Reported with the config flag before the early return, so the integration check runs
        // whether rewarded video is enabled or not.
        MediationHealth.checkIntegration(
            "REWARDED",
            SdkSingleton.instance.getAdmonConfig().mediationRewardedVideoEnabled()
        )
        if (!SdkSingleton.instance.getAdmonConfig().mediationRewardedVideoEnabled()) return
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: initialize")
        for (name in placements) {
            var adUnit: RewardedAdUnit?
            if (SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
                if (name == "VIDEO_2") {
                    continue
                }
            }
            adUnit = findAdUnitByName(name)
            // No unit was registered for this name through updateAdUnit, so one is attempted with
            // no id; a null result tracks a "fail" init event and skips only this placement.
            if (adUnit == null) {
                Logger2.w("Mediation: Max:", "MaxRewardedVideos: adUnit not created till initialize")
                adUnit = createAdUnit(name, null)
                if (adUnit == null) {
                    Logger2.w("Mediation: Max:", "MaxRewardedVideos: Rewarded video initialization skipped $name")
                    SdkSingleton.instance.mediation.trackAd(
                        "w2e",
                        "w2e_init",
                        "",
                        "fail",
                        "",
                        ""
                    )
                    continue
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
                mapAdUnitIdToName(adUnit.adUnitId, adUnit.name)
            }
            // Every unit, found or just created, gets a new ad object before its first load.
            createAdObj(adUnit)
            load(adUnit.name)
        }
        // Tracked once after the loop, also when placements were skipped above.
        SdkSingleton.instance.mediation.trackAd(
            "w2e",
            "w2e_init",
            "",
            "success",
            "",
            ""
        )
        MediationHealth.checkInitialization("REWARDED")
        initialized = true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: isAvailable: placement - $placementName"
        )
        if (!initialized) return false
        if (SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
            if (placementName == "VIDEO_2") {
                return false
            }
        }
        val adUnit = findAdUnitByName(placementName) ?: run {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in isAvailable")
            return false
        }
        // Both the unit's own loaded flag, set in onAdLoaded, and the platform's readiness check
        // must hold.
        return adUnit.loaded && (maxController.maxPlatform).videoIsReady(adUnit)
    }

    fun isPlacementPlaying(): Boolean {
        return placementPlaying
    }

    override fun load(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: load: placement - $placementName")
        val adUnit = findAdUnitByName(placementName) ?: run {
            Logger2.e(
                "Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName"
            )
            return false
        }
        // A unit that is loading or already loaded counts as success without a new request, so
        // repeated load calls from callbacks and retries do not stack requests.
        if (adUnit.loadInProgress) {
            Logger2.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger2.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded already")
            return true
        }
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: Calling to load rewarded video")
        adUnit.incRequestCount()
        // Set and stored before videoLoad so overlapping calls return early above; a false from
        // videoLoad clears it again and reports failure.
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // UID tokens are pushed to the networks right before each request.
        SdkSingleton.instance.featureController.uidIntegration.setUidTokenToNetworks()
        if (!(maxController.maxPlatform).videoLoad(
                adUnit, maxController.maxAmazon.isRewardedVideoEligible
            )
        ) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }
        // "retry" only when retryCount is above 1; onAdLoadFailed raises retryCount and onAdLoaded
        // resets it.
        val status =
            if (adUnit.retryCount > 1) "retry" else "fresh"
        // Example: "fresh@<cpmCeil>@<cpmFloor>"; adUnitInfo is the ad unit ID, "@@@" and the request
        // count.
        val networkInfo = "$status@${adUnit.cpmCeil}@${adUnit.cpmFloor}"
        val adUnitInfo = adUnit.adUnitId + "@@@" + adUnit.requestCount
        SdkSingleton.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString(),
            networkInfo,
            adUnitInfo
        )
        return true
    }

    /**
     * Reports the click to the decision maker; the Properties twin only logs.
     */
    fun onAdClickedLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked " + ad.placement)
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdClicked(
            "REWARDED"
        )
    }

    fun onAdClickedProperties(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked property " + ad.placement
        )
    }

    /**
     * Passes the SDK error text on to the decision maker; unit state is reset in the Properties
     * twin.
     */
    fun onAdDisplayFailedLogic(ad: MaxAd2, error: String) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed " + ad.placement
        )
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
            "REWARDED", error
        )
    }

    fun onAdDisplayFailedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed property " + ad.placement)
        // Cleared before the unit lookup, so a failed display ends the playing state even when the
        // unit is missing.
        placementPlaying = false
        val adUnit: RewardedAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as RewardedAdUnit? ?: run {
            Logger2.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayedFailed"
            )
            return
        }
        // Revenue and loaded are reset so isAvailable refuses this unit until the load below
        // completes.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        resetInterpretedAdType()
        var placement = ad.placement
        // Falls back to the unit's own name when the SDK gives no placement that passes
        // isValidString.
        if (!AdUtils.isValidString(placement)) {
            placement = adUnit.name
        }
        load(placement)
    }

    fun onAdDisplayedLogic(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video view " + ad.adUnitId
        )
        // With rvCaching and its reload switch on, showing any placement other than VIDEO_1
        // rebuilds VIDEO_1 through reload, which does nothing while VIDEO_1 is still loading.
        if (SdkSingleton.instance.featureController.rvCaching.isFeatureEnabled) {
            if (SdkSingleton.instance.featureController.rvCaching.rvReloadSwitch) {
                if (ad.placement != "VIDEO_1") reload("VIDEO_1")
            }
        }
        SdkSingleton.instance.applicationData.setRewardedVideoView(true)
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed(
            "REWARDED"
        )
        SdkSingleton.instance.featureListeners?.rvAfterRewardData(SdkSingleton.instance.featureController.grantApprovedData.toString())
        SdkSingleton.instance.mediation.mediationData.screenAfterAppPause =
            "RV"
    }

    fun onAdDisplayedProperties(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video view property " + ad.adUnitId
        )
        val adUnit: RewardedAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as RewardedAdUnit? ?: run {
            Logger2.e(
                "Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayed"
            )
            return
        }
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: view placement name " + adUnit.name
        )
        // Records the view and clears loaded; no new load starts here, as onAdHiddenProperties
        // does that.
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdHiddenLogic(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden " + ad.placement
        )
        val adUnit = maxController.getAdUnitForAdUnitId(ad.adUnitId) ?: run {
            Logger2.e(
                "Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdHidden"
            )
            return
        }
        // Example: with approval, adTimeSinceView 5 grants and 3 does not unless mediationAdType
        // is 1; without approval 16 grants and 15 does not.
        var rewarded = false
        val timeInt = adUnit.adTimeSinceView
        // Grant when the reward was approved and the ad stayed open a while, or it stayed open long enough
        if ((rewardGranted && timeInt >= 5) || timeInt > 15 || (rewardGranted && adUnit.mediationAdType == 1)) {
            rewarded = true
            // Format adUnitId@placement@waterfall@retryCount@gameViewRequestCount, e.g.
            // "id@VIDEO_1@wf@0@2"; a null waterfall name leaves that field empty.
            val value =
                adUnit.adUnitId + "@" + ad.placement + "@" + (ad.waterfallName ?: "") + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
            SdkSingleton.instance.mediation.trackAdWithAdUnit(
                adUnit, "grant", "", ad.networkName, value
            )
            rewardGranted = false
        }
        // Sent on every hidden event, granted or not, with requestCount where the grant value has
        // retryCount.
        val value =
            adUnit.adUnitId + "@" + ad.placement + "@" + (ad.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        SdkSingleton.instance.mediation.trackAdWithAdUnit(
            adUnit, "video_completed", "", ad.networkName, value
        )
        SdkSingleton.instance.applicationData.setLastRewardedVideoCloseTime()
        // The decision maker learns whether this close granted a reward.
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdHidden(
            "REWARDED", rewarded
        )
    }

    fun onAdHiddenProperties(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden property " + ad.placement
        )
        // Playing state and interpreted ad types are reset before the lookup, so they are cleared
        // even when the unit is missing.
        placementPlaying = false
        resetInterpretedAdType()
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as RewardedAdUnit? ?: run {
            Logger2.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdHiddenProperties " + ad.placement
            )
            return
        }
        val placement = ad.placement
        // Loads the next ad for the same placement, or for the unit's name when ad.placement fails
        // isValidString.
        load(if (AdUtils.isValidString(placement)) placement else adUnit.name)
    }

    fun onAdLoadFailed(adUnitId: String, error: String, placement: String?) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video load failed $adUnitId"
        )
        val adUnit = getAdUnitForAdUnitId(adUnitId) as RewardedAdUnit? ?: run {
            Logger2.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoadFailed"
            )
            return
        }
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: load fail placement name " + adUnit.name
        )
        // Load flags are cleared so the scheduled load below sends a new request instead of
        // returning early.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Exponential backoff, capped at 2^6 seconds
        val retryDelay = (2.0.pow(min(6.0, adUnit.retryCount.toDouble())) * 1000).toLong()
        // The task tracks a "retry" event with the current retryCount and then loads by the unit's
        // name; errors given to the handler are only logged.
        CoroutineLauncher.scheduleTask({
            val value = adUnit.adUnitId + "@" + placement
            SdkSingleton.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "retry",
                adUnit.retryCount.toString(),
                "",
                value
            )
            load(adUnit.name)
        }, retryDelay, { e: Exception -> Logger2.e("Mediation: Max:", "Could not schedule retrying load", e) })

    }

    fun onAdLoaded(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded " + ad.adUnitId
        )
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as RewardedAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoaded")
            return
        }
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: loaded placement name " + adUnit.name
        )
        // Cleared even when the platform is not ready, so a later load call can request again.
        adUnit.loadInProgress = false
        //Reseting retryCount
        adUnit.resetRetryCount()
        // Loaded state and ad details are stored only when the platform reports ready; otherwise
        // the unit stays not loaded.
        if ((maxController.maxPlatform).videoIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true

            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Notified on every load callback that found the unit, ready or not.
        SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded(
            "REWARDED"
        )
    }

    fun onUserRewardedLogic(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded " + ad.placement
        )
        val adUnit =
            maxController.getAdUnitForAdUnitId(ad.adUnitId) ?: run {
                Logger2.e(
                    "Mediation: Max:",
                    "MaxController: adUnit not present  in onUserRewarded. AdUnitId - ${ad.adUnitId}"
                )
                return
            }
        Logger2.d("Mediation: Max:", "MaxController: Ad video rewarded - ${adUnit.name}")
        val value =
            adUnit.adUnitId + "@" + ad.placement + "@" + (ad.waterfallName ?: "") + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        SdkSingleton.instance.mediation.trackAdWithAdUnit(
            adUnit, "grant_approved", "", ad.networkName, value
        )
        // onAdHiddenLogic reads this to decide the grant.
        rewardGranted = true
    }

    fun onUserRewardedProperties(ad: MaxAd2) {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded property " + ad.placement
        )
    }

    override fun reload(placementName: String) {
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: reload - $placementName")
        val adUnit = findAdUnitByName(placementName) ?: run {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in reload")
            return
        }
        // A reload during a running load is dropped, so the pending request is left alone.
        if (adUnit.loadInProgress) return
        (maxController.maxPlatform).videoDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createAdObj(adUnit)
        load(placementName)
    }

    fun resetInterpretedAdType() {
        // Sets gamePlacement to 3 on every stored unit and writes each back; the let skips null
        // entries.
        for ((_, adUnit) in getNameToAdUnitMap()) {
            adUnit?.let {
                adUnit.gamePlacement = 3
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    fun setInterpretedAdType(placementName: String, adType: Int) {
        // Unknown placements are ignored without logging.
        val adUnit = findAdUnitByName(placementName) ?: return
        adUnit.gamePlacement = adType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun show(placementName: String): Boolean {
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: show: placement - $placementName"
        )
        // Same checks in the same order as isAvailable, which runs them again below before
        // showing.
        if (!initialized) return false
        if (SdkSingleton.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
            if (placementName == "VIDEO_2") {
                return false
            }
        }
        val adUnit =
            findAdUnitByName(placementName) ?: run {
                Logger2.e(
                    "Mediation: Max:",
                    "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName"
                )
                return false
            }
        return if (isAvailable(placementName)) {
            // Set before the show call. It is cleared by the display-failed and hidden property
            // callbacks, and below when the show call fails.
            placementPlaying = true
            //Calling to show ad
            if (!(maxController.maxPlatform).videoShow(adUnit)) {
                // A failed show call undoes the playing flag and tracks "request_fail"; the unit
                // keeps its loaded state.
                placementPlaying = false
                SdkSingleton.instance.mediation.trackAdWithAdUnit(
                    adUnit, "request_fail", "", "", ""
                )
                false
            } else {
                // Format adUnitId@@@requestCount@gameViewRequestCount, e.g. "id@@@4@2".
                val value = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                SdkSingleton.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    value
                )
                true
            }
        } else {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: ad is not ready to show $placementName")
            false
        }
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!SdkSingleton.instance.getAdmonConfig().mediationRewardedVideoEnabled()) return
        // VIDEO_1 takes the first id and VIDEO_2 the second; other names or a too short list leave
        // the id empty. Example: ["a"] gives "a" for VIDEO_1 and an empty id for VIDEO_2.
        val adUnitId: String = when {
            placementName == "VIDEO_1" && adUnitIds.isNotEmpty() -> adUnitIds[0]
            placementName == "VIDEO_2" && adUnitIds.size > 1 -> adUnitIds[1]
            else -> {
                ""
            }
        }
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger2.d(
            "Mediation: Max:", "MaxRewardedVideos: updateAdUnit " + adUnitId
        )
        // createAdUnit refuses unknown names and ids failing isValidString; an accepted unit is
        // stored under its name and mapped by its id.
        val adUnit = createAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger2.w("Mediation: Max:", "MaxRewardedVideos: Rewarded video could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        mapAdUnitIdToName(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Writes the unit back under its name; most state changes in this class end with this call so
     * the platform's map sees them.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: RewardedAdUnit?) {
        (maxController.maxPlatform).updateVideoNameToAdUnitMap(name, adUnit)
    }
}
