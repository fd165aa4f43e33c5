package ads.max.bridge

import Kb.MaxAppOpenMediator
import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.max.feature.MaxFeatureController
import adunit.AdUnit
import adunit.AppOpenAdUnit
import adunit.BannerAdUnit
import adunit.InterstitialAdUnit
import adunit.RewardedAdUnit
import amazon.AmazonConfig
import app.admon2.AdPlatformBridge
import app.admon2.AdUnitBridge
import app.admon2.AdmonSdk
import app.health.MediationHealth
import app.mediation.max.MaxMultipleBanners
import banner.BannerController
import mediation.max.banner.MaxBannerAdapter
import mediation.max.interstitial.InterstitialController
import mediation.max2.MaxRewardedVideo

/**
 * AppLovin MAX for single mediation. The decision maker forwards the game's ad calls here; this
 * controller picks the placement and hands it to the placement adapters it creates and keeps
 * (banner, interstitial, rewarded video, app open), which drive the MAX ad objects through
 * maxPlatform. MAX callbacks come back from MaxAdEventBridge and go to the adapter that owns the
 * ad unit, to the decision maker when the ad was shown for another placement (screen transition,
 * mid puzzle, ads on inactivity, rewarded backfill), and to the feature controller.
 *
 * Game placements: 1 interstitial, 2 banner, 3 rewarded video, 4 app open, 5 mid puzzle,
 * 7 screen transition, 10 ads on inactivity.
 */
class MaxController {
    val maxPlatform: AdPlatformBridge = AdUnitBridge()
    val maxAmazon = MaxAmazon()

    val maxFeatureControllerInstance: MaxFeatureController =
        MaxFeatureController { interstitialController.getMaxLoadedCpmCount() }

    @JvmName("maxFeatureControllerInstanceValue")
    fun getMaxFeatureControllerInstance(): MaxFeatureController = maxFeatureControllerInstance

    /** The same object as maxFeatureControllerInstance; it is also the user eligibility. */
    val featureControllerInstance: MaxFeatureController
        get() = maxFeatureControllerInstance

    /** The banner feature of the feature controller (positioning, request tracking). */
    private val bannerController: BannerController by lazy {
        AdmonSdk.instance.featureController.bannerController
    }
    private val singleBanner: MaxBannerAdapter by lazy { MaxBannerAdapter(this, bannerController) }
    private val multipleBanners: MaxMultipleBanners by lazy { MaxMultipleBanners(this, bannerController) }
    private val interstitialController = InterstitialController(this)
    private val rewardedVideo = MaxRewardedVideo(this)
    private val appOpenMediator = MaxAppOpenMediator(this)

    private var sdkInitialized = false

    /** The ad unit ids the SDK was started with when selective init is on; empty otherwise. */
    private var initializedAdUnitIds: List<String> = emptyList()

    /** The banner position last applied (null before the first show). */
    private var bannerOnTop: Boolean? = null

    /**
     * Ad unit id to the placement its current ad was shown for, when that is not the placement
     * of the unit's own adapter (for example an interstitial unit shown as a screen transition ad).
     */
    private val showPlacements = HashMap<String, String>()

    private val isMultipleBannersEnabled: Boolean
        get() = maxFeatureControllerInstance.multipleBanner.isFeatureEnabled

    private val bannerAdapter
        get() = if (isMultipleBannersEnabled) multipleBanners else singleBanner

    // -- Start-up ------------------------------------------------------------

    fun isSdkInitialized(): Boolean = sdkInitialized

    /** Loads the MAX feature runtimes; runs before the session config picks the ad units. */
    suspend fun featureInitialize() {
        maxFeatureControllerInstance.initialize()
    }

    /**
     * Applies consent, hands the picked ad units to the adapters and starts the MAX SDK. The
     * adapters initialize when the SDK reports it is ready (onInitialized).
     */
    fun mediationInitialize(hasConsent: Boolean) {
        Logger2.d(TAG, "MaxController: mediationInitialize consent - $hasConsent")
        try {
            if (hasConsent) grantConsent() else revokeConsent()
            updateAdUnits()
            val adUnitIds = getConfiguredAdUnitIds()
            initializedAdUnitIds =
                if (AdmonSdk.instance.admonConfig.featureSelectiveInitEnabled()) adUnitIds else emptyList()
            maxPlatform.initialize(if (initializedAdUnitIds.isEmpty()) null else initializedAdUnitIds)
            val syncId = AdmonSdk.instance.admonConfig.syncId()
            if (AdUtils.isValidString(syncId)) updateUserIdentifier(syncId)
        } catch (e: Exception) {
            Logger2.e(TAG, "MaxController: could not initialize MAX", e)
        }
    }

    private fun updateAdUnits() {
        val data = AdmonSdk.instance.mediation.mediationData
        bannerAdapter.updateAdUnit("BANNER", data.bannerAdUnit)
        interstitialController.updateAdUnit("INTERSTITIAL", data.interstitialAdUnit)
        interstitialController.updateAdUnit("RV_BACKFILL", data.rvBackfillAdUnit)
        rewardedVideo.updateAdUnit("VIDEO_1", data.videoAdUnit)
        rewardedVideo.updateAdUnit("VIDEO_2", data.videoAdUnit)
        appOpenMediator.updateAdUnit("APP_OPEN", data.appOpenAdUnit)
    }

    private fun getConfiguredAdUnitIds(): List<String> {
        val data = AdmonSdk.instance.mediation.mediationData
        return (data.bannerAdUnit + data.interstitialAdUnit + data.rvBackfillAdUnit +
                data.videoAdUnit + data.appOpenAdUnit).filter { AdUtils.isValidString(it) }.distinct()
    }

    /**
     * An ad unit id may get an ad object when it is valid and, with selective init, was among the
     * ids the SDK started with.
     */
    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        if (!AdUtils.isValidString(adUnitId)) return false
        return initializedAdUnitIds.isEmpty() || initializedAdUnitIds.contains(adUnitId)
    }

    /** The SDK is ready: Amazon, then the placement adapters, then the decision maker. */
    fun onInitialized() {
        Logger2.d(TAG, "MaxController: MAX SDK initialized")
        sdkInitialized = true
        val amazonConfig = AmazonConfig.AmazonConfigHolder.getInstance()
        amazonConfig.init()
        if (amazonConfig.isInitialized) maxPlatform.initializeAmazon(amazonConfig.appId)

        val bannerEnabled = AdmonSdk.instance.admonConfig.mediationBannerEnabled()
        MediationHealth.checkIntegration("BANNER", bannerEnabled)
        if (bannerEnabled) {
            bannerOnTop = AdmonSdk.instance.admonConfig.mediationBannerPlacementAtTop()
            bannerAdapter.initialize()
        }
        interstitialController.initialize()
        rewardedVideo.initialize()
        appOpenMediator.initialize()

        AdmonSdk.instance.mediation.singleMediationDecisionMaker?.onMediationSdkInitialized(MEDIATION_SOURCE)
    }

    // -- Consent, user, debugger ---------------------------------------------

    fun grantConsent() {
        maxPlatform.grantConsent()
    }

    fun revokeConsent() {
        maxPlatform.revokeConsent()
    }

    fun updateUserIdentifier(userId: String) {
        try {
            maxPlatform.updateUserIdentifier(userId)
        } catch (e: Exception) {
            Logger2.e(TAG, "MaxController: could not set the user identifier", e)
        }
    }

    fun showMediationDebugger() {
        maxPlatform.showMediationDebugger()
    }

    // -- Ad units ------------------------------------------------------------

    fun getAdUnitForName(name: String): AdUnit? {
        return maxPlatform.getBannerAdUnitForName(name)
            ?: maxPlatform.getInterstitialAdUnitForName(name)
            ?: maxPlatform.getVideoAdUnitForName(name)
            ?: maxPlatform.getAppOpenAdUnitForName(name)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
            ?: maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
            ?: maxPlatform.getVideoAdUnitForAdUnitId(adUnitId)
            ?: maxPlatform.getAppOpenAdUnitForAdUnitId(adUnitId)
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        when (adUnit) {
            is BannerAdUnit -> maxPlatform.updateBannerNameToAdUnitMap(adUnit.name, adUnit)
            is InterstitialAdUnit -> maxPlatform.updateInterstitialNameToAdUnitMap(adUnit.name, adUnit)
            is RewardedAdUnit -> maxPlatform.updateVideoNameToAdUnitMap(adUnit.name, adUnit)
            is AppOpenAdUnit -> maxPlatform.updateAppOpenNameToAdUnitMap(adUnit.name, adUnit)
            else -> Logger2.w(TAG, "MaxController: updateNameToAdUnitMap: not a MAX unit ${adUnit.name}")
        }
    }

    // -- Placements ----------------------------------------------------------

    fun getInterstitialPlacementNames(): List<String> = interstitialController.getInterstitialPlacementNames()

    /** The interstitial placements a screen transition ad can come from. */
    fun getInterstitialAdTypeNames(): List<String> = interstitialController.getInterstitialPlacementNames()

    /** Mid-puzzle ads are interstitials shown at game placement 5. */
    fun getMidPuzzlePlacementNames(): List<String> = interstitialController.getInterstitialPlacementNames()

    /**
     * VIDEO_1 and VIDEO_2, then the interstitial backfill: RV_BACKFILL and, with rewarded video
     * caching, the interstitials it includes. Only names with an ad unit are listed.
     */
    fun getRewardedVideoPlacementNames(): List<String> {
        val names = mutableListOf<String>()
        for (name in VIDEO_PLACEMENTS) {
            if (maxPlatform.getVideoAdUnitForName(name) != null) names.add(name)
        }
        for (name in getRewardedBackfillNames()) {
            if (!names.contains(name)) names.add(name)
        }
        return names
    }

    private fun getRewardedBackfillNames(): List<String> {
        val names = mutableListOf<String>()
        if (maxPlatform.getInterstitialAdUnitForName("RV_BACKFILL") != null) names.add("RV_BACKFILL")
        if (AdmonSdk.instance.featureController.rvCaching.isFeatureEnabled) {
            for (name in interstitialController.getRewardedVideoPlacementNames()) {
                if (!names.contains(name) && maxPlatform.getInterstitialAdUnitForName(name) != null) names.add(name)
            }
        }
        return names
    }

    fun isPlacementPlaying(): Boolean {
        return interstitialController.isPlacementPlaying() || rewardedVideo.isPlacementPlaying() ||
                appOpenMediator.isPlacementPlaying()
    }

    /** The available interstitial placement with the best loaded revenue, null when none is. */
    private fun getBestAvailableInterstitial(): String? {
        return interstitialController.getInterstitialPlacementNames()
            .filter { interstitialController.isAvailable(it) }
            .maxByOrNull { maxPlatform.getInterstitialAdUnitForName(it)?.revenue ?: 0.0 }
    }

    /**
     * Shows an interstitial unit; for another placement than the unit's own the unit carries that
     * game placement while its ad is up, and the callbacks go to the decision maker under it.
     */
    private fun showInterstitialUnit(name: String, placement: String?, gamePlacement: Int): Boolean {
        val adUnit = maxPlatform.getInterstitialAdUnitForName(name) ?: return false
        if (placement != null) {
            interstitialController.setInterpretedAdType(name, gamePlacement)
            showPlacements[adUnit.adUnitId] = placement
        }
        val shown = interstitialController.show(name)
        if (!shown && placement != null) {
            showPlacements.remove(adUnit.adUnitId)
            interstitialController.resetInterpretedAdType()
        }
        Logger2.d(TAG, "MaxController: show $name for ${placement ?: "INTERSTITIAL"}: $shown")
        return shown
    }

    fun isInterstitialPlacementAvailable(): Boolean = getBestAvailableInterstitial() != null

    fun showInterstitialPlacement(): Boolean {
        if (isPlacementPlaying()) return false
        val name = getBestAvailableInterstitial() ?: return false
        return showInterstitialUnit(name, null, 1)
    }

    fun isMidPuzzlePlacementAvailable(): Boolean = getBestAvailableInterstitial() != null

    fun showMidPuzzlePlacement(): Boolean {
        if (isPlacementPlaying()) return false
        val name = getBestAvailableInterstitial() ?: return false
        return showInterstitialUnit(name, MID_PUZZLE, 5)
    }

    fun isAdsOnInactivityAvailable(): Boolean = getBestAvailableInterstitial() != null

    fun showAdsOnInactivity(): Boolean {
        if (isPlacementPlaying()) return false
        val name = getBestAvailableInterstitial() ?: return false
        return showInterstitialUnit(name, AD_ON_INACTIVITY, 10)
    }

    fun isRewardedVideoPlacementAvailable(): Boolean {
        return VIDEO_PLACEMENTS.any { rewardedVideo.isAvailable(it) } ||
                getRewardedBackfillNames().any { interstitialController.isAvailable(it) }
    }

    /** A rewarded video; without one, the interstitial backfill shown as a rewarded video. */
    fun showRewardedVideoPlacement(): Boolean {
        if (isPlacementPlaying()) return false
        for (name in VIDEO_PLACEMENTS) {
            if (rewardedVideo.isAvailable(name)) return rewardedVideo.show(name)
        }
        for (name in getRewardedBackfillNames()) {
            if (interstitialController.isAvailable(name)) return showInterstitialUnit(name, REWARDED, 3)
        }
        return false
    }

    fun isScreenTransitionAdsPlacementAvailable(): Boolean =
        maxFeatureControllerInstance.getMediationStaHandler().isAnyAdAvailable()

    suspend fun showScreenTransitionAdsPlacement(): Boolean {
        if (isPlacementPlaying()) return false
        return maxFeatureControllerInstance.getMediationStaHandler().showAnyAdAvailable()
    }

    /** Shows the first available of the given placements as a screen transition ad (placement 7). */
    fun showAnyStaAvailable(adUnitNames: Array<String>): Boolean {
        for (name in adUnitNames) {
            if (name == "APP_OPEN") {
                if (!appOpenMediator.isAvailable(name)) continue
                val adUnit = maxPlatform.getAppOpenAdUnitForName(name) ?: continue
                appOpenMediator.setInterpretedAdType(name, 7)
                showPlacements[adUnit.adUnitId] = SCREEN_TRANSITION
                if (appOpenMediator.show(name)) return true
                showPlacements.remove(adUnit.adUnitId)
                appOpenMediator.resetInterpretedAdType()
            } else if (interstitialController.isAvailable(name)) {
                if (showInterstitialUnit(name, SCREEN_TRANSITION, 7)) return true
            }
        }
        return false
    }

    fun numberOfAppOpenAdUnitsLoaded(): Int =
        maxPlatform.getAppOpenNameToAdUnitMap().values.count { it != null && it.loaded }

    // -- Banner --------------------------------------------------------------

    /** Shows the banner at the position the game asks for (mediationBannerPlacementAtTop). */
    fun showBanner(): Boolean {
        val onTop = AdmonSdk.instance.admonConfig.mediationBannerPlacementAtTop()
        if (bannerOnTop != null && bannerOnTop != onTop) {
            if (isMultipleBannersEnabled) multipleBanners.changePosition(onTop)
            else singleBanner.changePosition("BANNER", onTop)
        }
        bannerOnTop = onTop
        return bannerAdapter.show("BANNER")
    }

    fun hideBanner(): Boolean = bannerAdapter.hide()

    // -- App state -----------------------------------------------------------

    /** Whether a full-screen ad of this SDK was up when the app went to the background. */
    private var pausedDuringAd = false

    fun onAppPause() {
        pausedDuringAd = isPlacementPlaying()
        Logger2.d(TAG, "MaxController: onAppPause, ad playing - $pausedDuringAd")
    }

    /**
     * Back in the foreground: parked banner loads go out, and an app open ad shows unless the
     * pause came from a full-screen ad of this SDK, the game's state does not allow one, or the
     * session's app open surfacing says no.
     */
    fun onAppResume() {
        if (isMultipleBannersEnabled) multipleBanners.handleBannerLoadResume()
        val pausedByAd = pausedDuringAd
        pausedDuringAd = false
        if (!sdkInitialized || pausedByAd || isPlacementPlaying()) return
        if (!AdmonSdk.instance.admonConfig.getGameStatusToShowAppOpen()) return
        if (!maxFeatureControllerInstance.surfacingAppOpen.canShowAppOpenAd()) return
        if (appOpenMediator.isAvailable("APP_OPEN")) {
            Logger2.d(TAG, "MaxController: showing app open on resume")
            appOpenMediator.show("APP_OPEN")
        }
    }

    /** A break in the game: placements without an ad and without a request get one. */
    fun onPuzzleClear() {
        if (!sdkInitialized) return
        for (name in interstitialController.getInterstitialPlacementNames()) {
            val adUnit = maxPlatform.getInterstitialAdUnitForName(name) ?: continue
            if (!adUnit.loaded && !adUnit.loadInProgress) interstitialController.reload(name)
        }
        for (name in VIDEO_PLACEMENTS) {
            val adUnit = maxPlatform.getVideoAdUnitForName(name) ?: continue
            if (!adUnit.loaded && !adUnit.loadInProgress) rewardedVideo.load(name)
        }
        val appOpen = maxPlatform.getAppOpenAdUnitForName("APP_OPEN")
        if (appOpen != null && !appOpen.loaded && !appOpen.loadInProgress) appOpenMediator.load("APP_OPEN")
    }

    // -- MAX callbacks (from MaxAdEventBridge) -------------------------------

    private enum class Format { BANNER, INTERSTITIAL, REWARDED, APP_OPEN }

    private fun formatOf(adUnitId: String, label: String?): Format? {
        when (label) {
            "BANNER", "MREC", "LEADER" -> return Format.BANNER
            "INTER" -> return Format.INTERSTITIAL
            "REWARDED" -> return Format.REWARDED
            "APPOPEN" -> return Format.APP_OPEN
        }
        return when {
            maxPlatform.getBannerAdUnitForAdUnitId(adUnitId) != null -> Format.BANNER
            maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId) != null -> Format.INTERSTITIAL
            maxPlatform.getVideoAdUnitForAdUnitId(adUnitId) != null -> Format.REWARDED
            maxPlatform.getAppOpenAdUnitForAdUnitId(adUnitId) != null -> Format.APP_OPEN
            else -> null
        }
    }

    private fun decisionMaker() = AdmonSdk.instance.mediation.singleMediationDecisionMaker

    fun onAdRequestStarted(adUnitId: String) {
        val adUnit = getAdUnitForAdUnitId(adUnitId) ?: return
        AdmonSdk.instance.featureController.onAdRequest(adUnit.name)
    }

    fun onAdLoaded(ad: AdInfo) {
        when (formatOf(ad.adUnitId, ad.format)) {
            Format.BANNER -> if (isMultipleBannersEnabled) multipleBanners.onAdLoaded(ad) else singleBanner.onAdLoaded(ad)
            Format.INTERSTITIAL -> interstitialController.onAdLoaded(ad)
            Format.REWARDED -> rewardedVideo.onAdLoaded(ad)
            Format.APP_OPEN -> appOpenMediator.onAdLoaded(ad)
            null -> Logger2.w(TAG, "MaxController: onAdLoaded for an unknown ad unit ${ad.adUnitId}")
        }
        getAdUnitForAdUnitId(ad.adUnitId)?.let { AdmonSdk.instance.featureController.onAdLoaded(it.name) }
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        when (formatOf(adUnitId, null)) {
            Format.BANNER -> if (isMultipleBannersEnabled) multipleBanners.onAdLoadFailed(adUnitId, error)
            else singleBanner.onAdLoadFailed(adUnitId, error)
            Format.INTERSTITIAL -> interstitialController.onAdLoadFailed(adUnitId, error, waterfallName)
            Format.REWARDED -> rewardedVideo.onAdLoadFailed(adUnitId, error, waterfallName)
            Format.APP_OPEN -> appOpenMediator.onAdLoadFailed(adUnitId, error, waterfallName)
            null -> Logger2.w(TAG, "MaxController: onAdLoadFailed for an unknown ad unit $adUnitId")
        }
        getAdUnitForAdUnitId(adUnitId)?.let { AdmonSdk.instance.featureController.onAdLoadFailed(it.name) }
    }

    fun onAdDisplayed(ad: AdInfo) {
        val placement = showPlacements[ad.adUnitId]
        when (formatOf(ad.adUnitId, ad.format)) {
            Format.INTERSTITIAL -> {
                if (placement == null) interstitialController.onAdDisplayedLogic(ad) else onDisplayedFor(placement, "IT")
                interstitialController.onAdDisplayedProperties(ad)
            }
            Format.REWARDED -> {
                rewardedVideo.onAdDisplayedLogic(ad)
                rewardedVideo.onAdDisplayedProperties(ad)
            }
            Format.APP_OPEN -> {
                if (placement == null) appOpenMediator.onAdDisplayedLogic(ad) else onDisplayedFor(placement, "appOpen")
                appOpenMediator.onAdDisplayedProperties(ad)
            }
            Format.BANNER, null -> Unit
        }
        getAdUnitForAdUnitId(ad.adUnitId)?.let { AdmonSdk.instance.featureController.onAdDisplayed(it) }
    }

    private fun onDisplayedFor(placement: String, screen: String) {
        if (placement == REWARDED) AdmonSdk.instance.applicationData.setRewardedVideoView(true)
        decisionMaker()?.onAdDisplayed(placement)
        AdmonSdk.instance.mediation.mediationData.screenAfterAppPause = if (placement == REWARDED) "RV" else screen
    }

    fun onAdDisplayFailed(ad: AdInfo, error: String) {
        val placement = showPlacements.remove(ad.adUnitId)
        when (formatOf(ad.adUnitId, ad.format)) {
            Format.BANNER -> if (isMultipleBannersEnabled) multipleBanners.onAdDisplayFailed(ad, error)
            else singleBanner.onAdDisplayFailed(ad, error)
            Format.INTERSTITIAL -> {
                if (placement == null) interstitialController.onAdDisplayFailedLogic(ad, error)
                else decisionMaker()?.onAdDisplayFailed(placement, error)
                interstitialController.onAdDisplayFailedProperties(ad)
            }
            Format.REWARDED -> {
                rewardedVideo.onAdDisplayFailedLogic(ad, error)
                rewardedVideo.onAdDisplayFailedProperties(ad)
            }
            Format.APP_OPEN -> {
                if (placement == null) appOpenMediator.onAdDisplayFailedLogic(ad, error)
                else decisionMaker()?.onAdDisplayFailed(placement, error)
                appOpenMediator.onAdDisplayFailedProperties(ad)
            }
            null -> Unit
        }
        getAdUnitForAdUnitId(ad.adUnitId)?.let { AdmonSdk.instance.featureController.onAdDisplayFailed(it) }
    }

    fun onAdClicked(ad: AdInfo) {
        val placement = showPlacements[ad.adUnitId]
        when (formatOf(ad.adUnitId, ad.format)) {
            Format.BANNER -> if (isMultipleBannersEnabled) multipleBanners.onAdClicked(ad) else singleBanner.onAdClicked(ad)
            Format.INTERSTITIAL -> {
                if (placement == null) interstitialController.onAdClickedLogic(ad) else decisionMaker()?.onAdClicked(placement)
                interstitialController.onAdClickedProperties(ad)
            }
            Format.REWARDED -> {
                rewardedVideo.onAdClickedLogic(ad)
                rewardedVideo.onAdClickedProperties(ad)
            }
            Format.APP_OPEN -> {
                if (placement == null) appOpenMediator.onAdClickedLogic(ad) else decisionMaker()?.onAdClicked(placement)
                appOpenMediator.onAdClickedProperties(ad)
            }
            null -> Unit
        }
        getAdUnitForAdUnitId(ad.adUnitId)?.let {
            it.setClickTimeStamp()
            AdmonSdk.instance.featureController.onAdClicked(it, it.mediationSource)
        }
    }

    fun onAdHidden(ad: AdInfo) {
        val placement = showPlacements.remove(ad.adUnitId)
        when (formatOf(ad.adUnitId, ad.format)) {
            Format.INTERSTITIAL -> {
                if (placement == null) interstitialController.onAdHiddenLogic(ad) else onHiddenFor(placement)
                interstitialController.onAdHiddenProperties(ad)
            }
            Format.REWARDED -> {
                rewardedVideo.onAdHiddenLogic(ad)
                rewardedVideo.onAdHiddenProperties(ad)
            }
            Format.APP_OPEN -> {
                if (placement == null) appOpenMediator.onAdHiddenLogic(ad) else onHiddenFor(placement)
                appOpenMediator.onAdHiddenProperties(ad)
            }
            Format.BANNER, null -> Unit
        }
        getAdUnitForAdUnitId(ad.adUnitId)?.let {
            it.setCloseTimeStamp()
            AdmonSdk.instance.featureController.onAdHidden(it)
        }
    }

    /** An interstitial shown as a rewarded video grants the reward when it closes. */
    private fun onHiddenFor(placement: String) {
        when (placement) {
            REWARDED -> AdmonSdk.instance.applicationData.setLastRewardedVideoCloseTime()
            MID_PUZZLE -> AdmonSdk.instance.applicationData.apply { setLastInterstitialCloseTime(); restartTimeSinceLastMP() }
            AD_ON_INACTIVITY -> AdmonSdk.instance.applicationData.setLastInterstitialCloseTime()
            SCREEN_TRANSITION -> AdmonSdk.instance.applicationData.restartTimeSinceLastSTA()
        }
        decisionMaker()?.onAdHidden(placement, placement == REWARDED)
    }

    fun onAdExpanded(ad: AdInfo) {
        if (isMultipleBannersEnabled) multipleBanners.onAdExpanded(ad) else singleBanner.onAdExpanded(ad)
    }

    fun onAdCollapsed(ad: AdInfo) {
        if (isMultipleBannersEnabled) multipleBanners.onAdCollapsed(ad) else singleBanner.onAdCollapsed(ad)
    }

    fun onUserRewarded(ad: AdInfo) {
        rewardedVideo.onUserRewardedLogic(ad)
        rewardedVideo.onUserRewardedProperties(ad)
        AdmonSdk.instance.featureController.onUserRewarded()
    }

    /**
     * Impression revenue: the banner adapters keep the ceiling in force, the decision maker tells
     * the game, and the impression goes to the history store and the ILRD tracking.
     */
    fun onAdRevenuePaid(ad: AdInfo) {
        if (formatOf(ad.adUnitId, ad.format) == Format.BANNER) {
            if (isMultipleBannersEnabled) multipleBanners.onAdRevenuePaid(ad) else singleBanner.onAdRevenuePaid(ad)
        }
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) ?: return
        decisionMaker()?.onRevenuePaid(
            MEDIATION_SOURCE, adUnit.name, ad.revenue, true, ad.revenuePrecision ?: "", "", ad.format, ad.networkName
        )
        AdmonSdk.instance.featureController.onImpressionReceived(adUnit, ad.revenue, 1, 1.0)
        AdmonSdk.instance.mediation.trackILRD(
            AdUtils.getNameForGamePlacement(adUnit.gamePlacement),
            ad.networkName,
            ad.networkPlacement,
            AdUtils.toNonScientificString(ad.revenue),
            ad.revenuePrecision ?: "",
            adUnit.adUnitId + "@" + adUnit.name
        )
    }

    fun onCreativeIdGenerated(creativeId: String, ad: AdInfo) {
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) ?: return
        adUnit.creativeId = creativeId
        AdmonSdk.instance.mediation.trackCreativeWithAdUnit(
            adUnit, "creative_id", ad.networkName, creativeId, ad.adReviewCreativeId ?: "", adUnit.adUnitId
        )
    }

    companion object {
        private const val TAG = "Mediation: Max:"
        private const val MEDIATION_SOURCE = 1
        private const val REWARDED = "REWARDED"
        private const val MID_PUZZLE = "MID_INTERSTITIAL"
        private const val SCREEN_TRANSITION = "SCREEN_TRANSITION"
        private const val AD_ON_INACTIVITY = "AD_ON_INACTIVITY"
        private val VIDEO_PLACEMENTS = listOf("VIDEO_1", "VIDEO_2")
    }
}
