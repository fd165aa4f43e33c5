/*
 * Coordinates the SDK's ad feature modules, building each one when the controller is created and
 * starting most of them in initialize only when the matching flag in
 * SdkSingleton.instance.admonConfig is on. Ad, app, purchase, screen and puzzle events enter
 * through the on* methods and are passed to the modules concerned. Calls into historicalClient run
 * on background coroutines through CoroutineLauncher.launchDefault, with a companion handler
 * logging each failure. itAdsPersonalisation state is kept as a flat JSON string under
 * "ADMON_FEATURES_STATE_STORE": saveData writes it when the app pauses while finishing, and
 * initialize reads it back through loadSavedState before any feature starts.
 */
package app.admon.settings

import adunit.AdUnit2
import app.admon2.AdmonSdk as SdkSingleton
import admon.UnifiedTracking
import admon.getFeaturePlatform
import banner.BannerController
import forceclose.ForceClose
import forceclosev2.ForceCloseV2
import app.valvotia.HistoricalClient
import app.admon.settings.HistoricalClient as StorageManager
import inactivity.AdsOnInactivity
import itavailability.ItAvailabilityTracking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import limitedadtypes.LimitedAdTypesInit
import memory.MemoryTracking
import noads.NoAdsPricing
import personalisation.ItAdsPersonalisation
import rewarded.RewardedVideoFeatureController
import feature.screentransition.ScreenTransitionAds
import sound.SoundTracking
import uid.UidIntegration
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import tallara.TallaRaFeature

/**
 * Other SDK code reaches this controller through SdkSingleton.instance.featureController, as
 * onAdDisplayFailed does below.
 */
class FeatureController {

    /**
     * The modules are built here, when the controller is created, but most do no work until
     * initialize starts them.
     */
    val featurePlatform = getFeaturePlatform()
    val forceClose = ForceClose()
    val historicalClient = HistoricalClient()
    val limitedAdTypesInit = LimitedAdTypesInit()
    val memoryTracking = MemoryTracking()
    val soundTracking = SoundTracking()
    /**
     * Java sees this getter as getUIDIntegration, so the Kotlin function of the same name below is
     * given the JVM name uidIntegrationOf to keep the two JVM signatures apart.
     */
    @get:JvmName("getUIDIntegration")
    val uidIntegration = UidIntegration()
    val unifiedTracking = UnifiedTracking()
    /**
     * The private modules are reached only through this class: tallaRa and noAdsPricing through
     * initialize and getSessionData, itAvailabilityTracking also through onAdOpportunity.
     */
    private val tallaRa = TallaRaFeature()
    private val noAdsPricing = NoAdsPricing()
    val screenTransitionAds = ScreenTransitionAds()
    val itAdsPersonalisation = ItAdsPersonalisation()
    val forceCloseV2 = ForceCloseV2()
    val adsOnInactivity = AdsOnInactivity()

    val bannerController = BannerController()
    private val itAvailabilityTracking = ItAvailabilityTracking()
    val rewardedVideoFeatureController = RewardedVideoFeatureController()

    // Getter forms of the properties above, for the Kotlin callers that use them
    @JvmName("uidIntegrationOf") fun getUIDIntegration() = uidIntegration
    /**
     * This JVM name avoids a clash with the property getter getScreenTransitionAds, and the next
     * line does the same for forceCloseV2.
     */
    @JvmName("screenTransitionAdsOf") fun getScreenTransitionAds() = screenTransitionAds
    @JvmName("forceCloseV2Of") fun getForceCloseV2() = forceCloseV2

    /**
     * Threads one JSON object through six modules in a fixed order, each one receiving the
     * previous module's result. The returned object is whatever itAdsPersonalisation, the last
     * module, returns.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        var jsonObject = data
        jsonObject = bannerController.getSessionData(jsonObject)
        jsonObject = itAvailabilityTracking.getSessionData(jsonObject)
        jsonObject =
            rewardedVideoFeatureController.getSessionData(
                jsonObject
            )
        jsonObject = tallaRa.getSessionData(jsonObject)
        jsonObject = noAdsPricing.getSessionData(jsonObject)
        jsonObject = itAdsPersonalisation.getSessionData(jsonObject)
        return jsonObject
    }

    suspend fun initialize() {
        Logger2.d(FEATURE_TAG, "FeatureController: initialize")
        // A new StorageManager is created here, while loadSavedState and saveData use
        // StorageManager.instance.
        val storage = StorageManager()
        if (storage.isInitialized) {
            // Without initialized storage, historicalClient is never initialized, yet the event
            // methods below still call into it.
            historicalClient.initialize(storage.database, storage.primitiveSettings)
        }
        // Runs before any feature's initialize, so itAdsPersonalisation receives its saved data
        // before its own initialize on a later line.
        loadSavedState()
        // Force close v2 is only initialised together with force close
        if (SdkSingleton.instance.admonConfig.featureForceClose()) {
            forceClose.initialize()
            forceCloseV2.initialize()
        }
        if (SdkSingleton.instance.admonConfig.featureLimitedAdTypesInit()) limitedAdTypesInit.initialize()
        if (SdkSingleton.instance.admonConfig.featureMemoryTrackingEnabled()) memoryTracking.initialize()
        if (SdkSingleton.instance.admonConfig.featureSoundTracking()) soundTracking.initialize()
        if (SdkSingleton.instance.admonConfig.featureUIDIntegration()) uidIntegration.initialize()
        if (SdkSingleton.instance.admonConfig.featureTallaRaWithAdsEnabled()) tallaRa.initialize()
        if (SdkSingleton.instance.admonConfig.featureNoAdsPricingEnabled()) noAdsPricing.initialize()
        // Screen-transition ads need both their config flag and initialized storage.
        if (SdkSingleton.instance.admonConfig.featureScreenTransitionAdsEnabled() && storage.isInitialized)
            screenTransitionAds.initialize()
        if (SdkSingleton.instance.admonConfig.featureItAdsPersonalisationEnabled())
            itAdsPersonalisation.initialize()
        if (SdkSingleton.instance.admonConfig.featureAdsOnInactivityEnabled())
            adsOnInactivity.initialize()
        // These three modules start on every initialize, whatever the config says.
        bannerController.initialize()
        itAvailabilityTracking.initialize()
        rewardedVideoFeatureController.initialize()
    }

    /**
     * A missing or blank stored string skips loading altogether. Text that is not valid JSON, or
     * JSON that is not an object (jsonObject throws), is logged and leaves itAdsPersonalisation
     * without saved data. The expected format is the flat string-valued object that saveData
     * writes.
     */
    fun loadSavedState() {
        val keyValueStore = StorageManager.instance.primitiveSettings
        val savedState = keyValueStore.getStringOrNull("ADMON_FEATURES_STATE_STORE")
        if (!savedState.isNullOrBlank()) {
            try {
                val data = Json.parseToJsonElement(savedState).jsonObject
                itAdsPersonalisation.loadData(data)
            } catch (e: Exception) {
                Logger2.e(
                    FEATURE_TAG,
                    "Exception while loading admon features data",
                    e
                )
            }
        }
    }

    /**
     * The history record runs in the background, while both force-close calls run at once on the
     * caller's thread and do not wait for it.
     */
    fun onAdClicked(adUnit: AdUnit2, networkIndex: Int) {
        CoroutineLauncher.launchDefault({
            historicalClient.onAdClick(
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                networkIndex,
                adUnit.name
            )
        }, { handleAdClickedError(it) })
        forceClose.onAdClicked()
        forceCloseV2.onFullScreenAdClicked()
    }

    /**
     * Only placements 1 and 3 get handling; any other placement does nothing. Placement 3 is
     * reported to the rewarded-video controller as completed with true.
     */
    fun onAdDisplayFailed(adUnit: AdUnit2) {
        when (adUnit.gamePlacement) {
            1 -> SdkSingleton.instance.applicationData.setItViewCallFromMainPuzzle(
                false
            )
            3 ->
                SdkSingleton.instance.featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(
                    true
                )
        }
    }

    /**
     * forceClose hears about every displayed ad. Placement 1 also resets personalisation
     * parameters and clears the main-puzzle view flag. forceCloseCurrentAd runs for every
     * placement except 2.
     */
    fun onAdDisplayed(adUnit: AdUnit2) {
        forceClose.onAdDisplayed(
            adUnit.gamePlacement,
            adUnit.loadedNetwork,
            adUnit.mediationAdType, adUnit
        )
        if (adUnit.gamePlacement == 1) {
            itAdsPersonalisation.resetParameters()
            SdkSingleton.instance.applicationData.setItViewCallFromMainPuzzle(
                false
            )
        }
        // A screen-transition ad (placement 7) engages that feature's caps and gaps.
        if (adUnit.gamePlacement == 7) screenTransitionAds.onAdDisplayed()
        if (adUnit.gamePlacement != 2) {
            forceCloseV2.forceCloseCurrentAd(adUnit, 0)
        }
    }

    /**
     * Unlike onAdClicked, the force-close calls run inside the background block, and only for
     * mediation ad types 1, 3 and 4. If historicalClient.onAdHidden throws, those calls do not
     * run.
     */
    fun onAdHidden(adUnit: AdUnit2) {
        CoroutineLauncher.launchDefault(
            {
                historicalClient.onAdHidden()
                if (adUnit.mediationAdType == 1 ||
                    adUnit.mediationAdType == 3 ||
                    adUnit.mediationAdType == 4) {
                    forceClose.onAdHidden()
                    forceCloseV2.onAdHidden()
                }
            },
            {
                handleAdHiddenError(it)
            }
        )
    }

    fun onAdLoadFailed(adUnitName: String) {
        CoroutineLauncher.launchDefault(
            {
                historicalClient.onAdLoadFailed(adUnitName)
            },
            {
                handleAdLoadFailedError(it)
            }
        )
    }

    /**
     * adsOnInactivity is notified at once, whether or not the background history update succeeds.
     */
    fun onAdLoaded(adUnitName: String) {
        CoroutineLauncher.launchDefault(
            {
                historicalClient.onAdLoaded(adUnitName)
            },
            {
                handleAdLoadedError(it)
            }
        )
        adsOnInactivity.onAdLoaded(adUnitName)
    }

    /**
     * Builds a priority list of ad unit names for "INTERSTITIAL" or "REWARDED", taken from the
     * BelvaVo controllers when that mode is on and from the single-mediation decision maker
     * otherwise. Any other adType leaves the list empty. The first name is the unit credited with
     * the request. If the parse or any lookup throws, the catch logs the error and nothing further
     * happens.
     */
    suspend fun onAdOpportunity(data: JsonObject) {
        try {
            val coolDownStatus = data["coolDownStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            val adType = data["adType"]?.jsonPrimitive?.contentOrNull ?: ""
            var prioList: List<String> = ArrayList()

            if (adType == "INTERSTITIAL") {
                prioList = if (SdkSingleton.instance.mediation.getIsBelvaVoEnabled()) {
                    SdkSingleton.instance.mediation.belvaVoDecisionMaker?.interstitialController?.eligibleAdUnitNames ?: ArrayList()
                } else {
                    SdkSingleton.instance.mediation.singleMediationDecisionMaker?.getInterstitialPlacementNames() ?: ArrayList()
                }
            } else if (adType == "REWARDED") {
                prioList = if (SdkSingleton.instance.mediation.getIsBelvaVoEnabled()) {
                    SdkSingleton.instance.mediation.belvaVoDecisionMaker?.rewardedController?.eligibleAdUnitNames ?: ArrayList()
                } else {
                    SdkSingleton.instance.mediation.singleMediationDecisionMaker?.getRewardedVideoPlacementNames() ?: ArrayList()
                }
            }

            // Maps the incoming type to the name used in tracking: "interstitial" or "w2e", and ""
            // for anything else.
            var adTypeName = if (adType == "INTERSTITIAL") "interstitial"
            else if (adType == "REWARDED") "w2e" else ""

            if (!AdUtils.isValidList(prioList)) {
                return
            }
            // An unknown first name ends the call before any tracking or counting.
            val unit = SdkSingleton.instance.mediation.getAdUnitForName(prioList[0]) ?: return

            // Availability tracking is sent even during cool-down, because it happens before the
            // cool-down return below.
            if (adType == "INTERSTITIAL") {
                itAvailabilityTracking.itAvailableTracking.sendTracking(unit, coolDownStatus)
            }

            if (coolDownStatus) return
            // Counts loaded units across the whole list, the first included. Example: list
            // ["a","b","c"] with only a and c loaded gives orderCount 2.
            var orderCount = 0
            val count = prioList.size
            for (i in 0 until count) {
                val v = SdkSingleton.instance.mediation.getAdUnitForName(prioList[i])
                if (v == null || !v.loaded) {
                    continue
                }
                orderCount++
            }

            // The unit's counter and timestamp change on the object, which is then written back to
            // the mediation's name map.
            unit.incGameViewRequestCount()
            unit.setGameViewRequestTimeStamp()
            SdkSingleton.instance.mediation.updateNameToAdUnitMap(unit)

            var gameViewRequestCount = 0

            // The app-wide counter for the matching ad type is incremented before it is read, so
            // the first request tracks "1". Any other ad type tracks "0".
            if (adType == "INTERSTITIAL") {
                SdkSingleton.instance.applicationData.incInterstitialGameViewRequestCount()
                gameViewRequestCount = SdkSingleton.instance.applicationData.interstitialGameViewRequestCount
            } else if (adType == "REWARDED") {
                SdkSingleton.instance.applicationData.incRewardedVideoGameViewRequestCount()
                gameViewRequestCount = SdkSingleton.instance.applicationData.rewardedVideoGameViewRequestCount
            }

            SdkSingleton.instance.mediation.trackAd(
                adTypeName,
                "game_view_request",
                SdkSingleton.instance.applicationData.screen,
                "",
                orderCount.toString(),
                gameViewRequestCount.toString()
            )
        } catch (e: Exception) {
            Logger2.e("Mediation: Max:", "Could not parse data for puzzle clear in feature controller", e)
        }
    }

    fun onAdRequest(adUnitName: String) {
        CoroutineLauncher.launchDefault({
            historicalClient.onAdRequest(adUnitName)
        }, { handleAdRequestError(it) })
    }

    /**
     * Saving, the history pause and the screen-transition pause happen only when the app is
     * finishing. adsOnInactivity is told about every pause. saveData returns before the write
     * completes.
     */
    fun onAppPause(isFinishing: Boolean) {
        if (isFinishing) {
            saveData()
            historicalClient.onAppPause()
            screenTransitionAds.onAppPause()
        }
        adsOnInactivity.onAppPause()
    }

    fun onAppResume(fromBackground: Boolean) {
        if (fromBackground) {
            forceClose.onAppResume()
        }
        adsOnInactivity.onAppResume()
    }

    /**
     * Reuses the generic impression record with 6 as both the ad type and the placement, count in
     * the integer revenue slot and 1.0 in the last slot.
     */
    fun onAudioImpressionReceived(placementName: String, revenue: Double, count: Int) {
        CoroutineLauncher.launchDefault({
            historicalClient.onImpressionReceived(
                placementName,
                6,
                6,
                count,
                revenue,
                1.0
            )
        }, { handleAudioImpressionError(it) })
    }

    /**
     * The arguments are reordered for historicalClient: inrRevenue goes before adRevenue, matching
     * the slot order that onAudioImpressionReceived uses.
     */
    fun onImpressionReceived(
        adUnit: AdUnit2,
        adRevenue: Double,
        inrRevenue: Int,
        fiveSecondRevenue: Double
    ) {
        CoroutineLauncher.launchDefault({
            historicalClient.onImpressionReceived(
                adUnit.name,
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                inrRevenue,
                adRevenue,
                fiveSecondRevenue
            )
        }, { handleImpressionReceivedError(it) })
    }

    /**
     * Payer changes reach screen-transition ads only while that feature is eligible.
     */
    fun onPayerStatusUpdate() {
        if (screenTransitionAds.featureEligibility) {
            screenTransitionAds.onPayerStatusUpdate()
        }
    }

    /**
     * rewardedVideoFeatureController gets the data after the try block, so it is called even when
     * the popup type is blank, is another type, or failed to parse.
     */
    fun onPopupDismissed(data: JsonObject) {
        try {
            val popupType = data["popup"]?.jsonPrimitive?.contentOrNull ?: ""

            if (!AdUtils.isValidString(popupType)) return

            if (popupType == "adsOnInactivity")
                adsOnInactivity.onToasterClose(data)
        } catch (e: Exception) {
            Logger2.e("Mediation: Max: Feature:", "Exception in onPopupDismissed in video feature controller")
        }

        rewardedVideoFeatureController.onPopupDismissed(data)
    }

    /**
     * Missing fields default to 0.0 and false, and a purchaseAmount that is not numeric also reads
     * as 0.0. The payer flag is set synchronously before the background history update. A parse
     * exception skips both steps.
     */
    fun onPurchase(data: JsonObject) {
        try {
            val iR = data["purchaseAmount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val isSubscription =
                data["isSubscription"]?.jsonPrimitive?.booleanOrNull ?: false
            val isInAppBundle = data["inab"]?.jsonPrimitive?.booleanOrNull ?: false
            SdkSingleton.instance.applicationData.updatePayerStatus(true)
            CoroutineLauncher.launchDefault(
                {
                    historicalClient.updateUserPurchase(iR, isSubscription, isInAppBundle)
                },
                {
                    handlePurchaseError(it)
                }
            )
        } catch (e: Exception) {
            Logger2.e("Mediation: Max:", "Could not parse data for purchase in feature controller", e)
        }
    }

    suspend fun onRuntimeUpdated() {
        bannerController.onRuntimeUpdated()
    }

    /**
     * Handles only screen-transition ads; the no-argument overload further down serves
     * adsOnInactivity. The debug log runs even when the feature is not eligible.
     */
    suspend fun onScreenChange(data: JsonObject) {
        try {
            val applicationData = SdkSingleton.instance.applicationData
            if (screenTransitionAds.featureEligibility) {
                var lastSanitizeScreen = data["prevScreen"]?.jsonPrimitive?.contentOrNull ?: ""
                // The app's own current screen overrides the sender's prevScreen when it is valid
                // and differs. Example: prevScreen "menu" with applicationData.screen "level" uses
                // "level".
                if (AdUtils.isValidString(applicationData.screen) && lastSanitizeScreen != applicationData.screen)
                    lastSanitizeScreen = applicationData.screen
                val currSanitizedScreen = data["currScreen"]?.jsonPrimitive?.contentOrNull ?: ""
                val isPopup = data["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false
                val isUpcomingPopup = data["upcomingPopup"]?.jsonPrimitive?.booleanOrNull ?: false
                val upcomingAd = data["upcomingAd"]?.jsonPrimitive?.booleanOrNull ?: false
                val upcomingFTUE = data["upcomingFTUE"]?.jsonPrimitive?.booleanOrNull ?: false
                screenTransitionAds.onScreenChange(
                    AdUtils.sanitizeToLowercaseAlphabets(currSanitizedScreen),
                    isPopup,
                    AdUtils.sanitizeToLowercaseAlphabets(lastSanitizeScreen),
                    isUpcomingPopup,
                    upcomingAd,
                    upcomingFTUE
                )
            }
            Logger2.d(
                FEATURE_TAG,
                "FeatureController: onScreenChange: screen data updated - curScreen: " + applicationData.screen + ", lastScreen: " + applicationData.lastSanitizeScreen
            )
        } catch (e: Exception) {
            Logger2.e(
                FEATURE_TAG,
                "FeatureController: Could not handle screen change for screen transition ads",
                e
            )
        }
    }

    fun onUserInteraction() {
        adsOnInactivity.onUserInteraction()
    }

    fun onUserRewarded() {
        forceClose.onUserRewarded()
        forceCloseV2.onUserRewarded()
    }

    /**
     * Guards only the putString call in saveData; each snapshot is built before the lock is taken.
     */
    private val saveMutex = Mutex()

    /**
     * itAdsPersonalisation fills a LinkedHashMap, so the keys keep their insertion order in the
     * JSON. Every value is stored as a JSON string, the format loadSavedState parses. Failures
     * inside the block are logged by the inner catch.
     */
    fun saveData() {
        CoroutineLauncher.launchDefault(
            {
                try {
                    val settingsStore = StorageManager.instance.primitiveSettings
                    val savedData = itAdsPersonalisation.saveData(LinkedHashMap<String, String>())
                    val savedState = buildJsonObject {
                        for ((key, value) in savedData) {
                            put(key, JsonPrimitive(value))
                        }
                    }.toString()
                    saveMutex.withLock {
                        settingsStore.putString("ADMON_FEATURES_STATE_STORE", savedState)
                    }
                } catch (e: Exception) {
                    Logger2.e(
                        FEATURE_TAG,
                        "Exception while saving admon features data",
                        e
                    )
                }
            },
            {
                handleFeatureSaveError(it)
            }
        )
    }

    fun setAdSurfacingValuesReceived() {
        rewardedVideoFeatureController.setAdSurfacingValuesReceived()
    }

    /**
     * For BelvaVo, the only eligibility change made here is a reset of screen-transition ads.
     */
    fun updateFeatureEligibilityForBelvaVo() {
        screenTransitionAds.resetFeatureEligibility()
    }

    val bannerPosition
        get() = bannerController.bannerPosition

    /**
     * A missing puzzleType, or a JSON null, becomes "". That empty value still reaches
     * screenTransitionAds and itAdsPersonalisation.
     */
    fun onPuzzleClear(data: JsonObject) {
        val puzzleType = if (!data.containsKey("puzzleType")) {
            ""
        } else {
            data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
        }

        // Read as text and passed to toBoolean, so a JSON true or "true" in any letter case counts
        // as a fresh clear, and a missing key counts as not fresh. Only fresh clears are recorded
        // in history, with the whole data object.
        val isFreshClear = data["isFreshPuzzleClear"]?.jsonPrimitive?.contentOrNull
        if (isFreshClear.toBoolean()) {
            CoroutineLauncher.launchDefault({
                historicalClient.onPuzzleClear(data)
            },
            {
                handlePuzzleClearError(it)
            })
        }

        // Runs on every clear. The try around screen-transition ads keeps a failure there from
        // skipping the personalisation call after it.
        rewardedVideoFeatureController.onPuzzleClear()
        try {
            var curScreen = ""
            if (data.containsKey("puzzleType"))
                curScreen = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            screenTransitionAds.onPuzzleClear(curScreen)
        } catch (e: Exception) {
            Logger2.e(FEATURE_TAG, "Feature Controller: onPuzzleClear", e)
        }
        itAdsPersonalisation.onPuzzleClear(puzzleType)
    }

    val bannerRequestTrackingFraction
        get() = bannerController.bannerRequestTrackingFraction

    /**
     * Each read starts from a new empty object that the rewarded-video controller fills, so
     * nothing is shared between reads.
     */
    val grantApprovedData: JsonObject
        get() {
            val grantApprovedData = buildJsonObject {}
            return rewardedVideoFeatureController.getGrantApprovedData(
                grantApprovedData
            )
        }

    val reducedRewardedVideo
        get() = rewardedVideoFeatureController.reducedRewardedVideo

    val rvCaching
        get() = rewardedVideoFeatureController.rvCaching

    /**
     * This overload notifies only adsOnInactivity, while the JsonObject overload handles only
     * screen-transition ads.
     */
    fun onScreenChange() {
        adsOnInactivity.onScreenChange()
    }

    /**
     * The handlers receive the exceptions passed to the error callbacks of
     * CoroutineLauncher.launchDefault and log them under these tags.
     */
    companion object {
        private const val MAX_MEDIATION = "Mediation: Max:"
        private const val FEATURE_TAG = "Feature:"

        private fun handleAdClickedError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onAdClicked", e)
        }

        private fun handleAdHiddenError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onAdHidden", e)
        }

        private fun handleAdLoadFailedError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onAdLoadFailed", e)
        }

        private fun handleAdLoadedError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onAdLoaded", e)
        }

        private fun handleAdRequestError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onAdRequest", e)
        }

        private fun handleAudioImpressionError(e: Exception) {
            Logger2.e(
                MAX_MEDIATION,
                "FeatureController: Could not call onAudioImpressionReceived",
                e
            )
        }

        private fun handleImpressionReceivedError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onImpressionReceived", e)
        }

        private fun handlePurchaseError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onPurchase", e)
        }

        private fun handlePuzzleClearError(e: Exception) {
            Logger2.e(MAX_MEDIATION, "FeatureController: Could not call onPuzzleClear", e)
        }

        private fun handleFeatureSaveError(e: Exception) {
            Logger2.e(FEATURE_TAG, "Exception while saving admon features data", e)
        }
    }
}
