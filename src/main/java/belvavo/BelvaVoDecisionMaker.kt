package belvavo

import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.Utils as AdUtils
import adapter.MediationSource2Adapter
import admob.AdmobAdsManager
import ads.mediation.max.MaxAdsManager
import adunit.AdUnit
import adunit.InterstitialAdUnit
import adunit.RewardedAdUnit
import adunitjson.AdUnitJsonLoader
import app.admon2.AdmonSdk
import audio.evtavio.EvtaVioCachingAds
import audiocaching.AudioCachingController
import audiomodel.AudioAdRewardedModel
import audiomodel.AudioAdSkippableModel
import config.AdUnitNames
import decision.DecisionMaker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The decision maker of multi mediation (BelvaVo): the AdMob (source 5) and MAX (source 1)
 * mediators run side by side over the ad units of the ad unit config (AdUnitJsonLoader), and
 * post-bid (DalvaVel, source 3) adds an interstitial and a rewarded unit once it has started.
 *
 * Each unit is requested through its mediator at its floors, highest first: a failed load goes on
 * at the next floor, and after the lowest one fails the unit starts over at the highest after a
 * pause. A show picks the loaded unit of the ad type that pays most. Every event of the mediators
 * and of post-bid comes back here by mediation source and unit name; it updates the unit, the
 * tracking, the feature modules and the SDK listeners, and a unit that was shown loads again. The
 * audio sources (2, 6, 7) work as with single mediation.
 *
 * The Int of isAnyAdAvailable and showAnyAdAvailable is the ad type: 1 interstitial, 2 banner,
 * 3 rewarded video, 5 mid-puzzle (an interstitial unit), and 6 the audio caching source.
 */
class BelvaVoDecisionMaker private constructor() : DecisionMaker {

    val admobAds = AdmobAdsManager(this)
    val maxAds = MaxAdsManager(this)

    @get:JvmName("interstitialControllerValue")
    val interstitialController = BelvaVoInterstitialController()

    @get:JvmName("rewardedControllerValue")
    val rewardedController = BelvaVoRewardedController()

    override val bannerController = BelvaVoBannerController(this)

    override val bannerAdModel = BannerAdModel()

    @Volatile
    override var consentStatus: Boolean = false

    override val userId: String
        get() = AdmonSdk.getInstance().admonConfig.syncId() ?: ""

    private val nameToAdUnit = ConcurrentHashMap<String, AdUnit>()

    @Volatile
    private var adUnitsLoaded = false

    @Volatile
    private var postBidStarted = false

    /** The unit whose full-screen ad is on screen (or being shown), null for none. */
    @Volatile
    private var playingAdUnitName: String? = null

    @Volatile
    private var pausedDuringAd = false

    /** Rewarded units whose ad granted its reward and is not hidden yet. */
    private val rewardedAdUnits: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private var rewardedModel: AudioAdRewardedModel? = null
    private var skippableModel: AudioAdSkippableModel? = null
    private var cachingController: AudioCachingController? = null

    override val audioAdRewardedModel: AudioAdRewardedModel
        get() = rewardedModel ?: AudioAdRewardedModel().also { rewardedModel = it }

    override val audioAdSkippableModel: AudioAdSkippableModel
        get() = skippableModel ?: AudioAdSkippableModel().also { skippableModel = it }

    override val audioCachingController: AudioCachingController?
        get() = cachingController ?: AudioCachingController(this).also { cachingController = it }

    override fun getInterstitialController(): BelvaVoInterstitialController = interstitialController

    override fun getRewardedController(): BelvaVoRewardedController = rewardedController

    private fun sdk(): AdmonSdk = AdmonSdk.getInstance()

    private fun listeners() = sdk().mediationListeners

    // -- Start ---------------------------------------------------------------

    /**
     * Builds the units from the saved ad unit config (or from the downloaded one once it arrives,
     * when none was saved) and starts both mediators with the game's consent. The units load as
     * soon as their mediator reports it is ready.
     */
    fun initialize() {
        Logger2.d(TAG, "BelvaVoDecisionMaker: initialize")
        try {
            consentStatus = sdk().admonConfig.hasConsent()
            AdUnitJsonLoader.onAdUnitJsonSaved = { config ->
                if (!adUnitsLoaded) {
                    updateAdUnits(config)
                    requestAdUnitsOfSource(1, "init")
                    requestAdUnitsOfSource(5, "init")
                }
            }
            AdUnitJsonLoader.loadAdUnitJson()?.let { updateAdUnits(it) }
            maxAds.initialize()
            admobAds.initialize()
        } catch (e: Exception) {
            Logger2.e(TAG, "BelvaVoDecisionMaker: initialize failed", e)
        }
    }

    @Synchronized
    private fun updateAdUnits(config: JsonObject) {
        val adConfig = sdk().admonConfig
        val units = mutableListOf<AdUnit>()
        // An ad type the game has switched off keeps no units.
        units += interstitialController.loadConfig(if (adConfig.mediationInterstitialEnabled()) section(config, "interstitial") else null)
        units += rewardedController.loadConfig(if (adConfig.mediationRewardedVideoEnabled()) section(config, "rewarded") else null)
        units += bannerController.loadConfig(if (adConfig.mediationBannerEnabled()) section(config, "banner") else null)
        bannerAdModel.loadConfig(section(config, "banner"))
        units.forEach { nameToAdUnit[it.name] = it }
        adUnitsLoaded = units.isNotEmpty()
        if (postBidStarted) addPostBidAdUnits()
        Logger2.d(TAG, "BelvaVoDecisionMaker: ad units ${units.map { it.name }}")
    }

    private fun section(config: JsonObject, key: String): JsonObject? = try {
        config[key]?.jsonObject
    } catch (e: Exception) {
        null
    }

    private fun controllers(): List<BelvaVoAdTypeController> =
        listOf(interstitialController, rewardedController, bannerController)

    private fun controllerFor(adType: Int): BelvaVoAdTypeController? = when (adType) {
        1 -> interstitialController
        2 -> bannerController
        3 -> rewardedController
        else -> null
    }

    fun grantConsent(applyToMediators: Boolean) = updateConsent(true, applyToMediators)

    fun revokeConsent(applyToMediators: Boolean) = updateConsent(false, applyToMediators)

    private fun updateConsent(consent: Boolean, applyToMediators: Boolean) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: consent $consent")
        consentStatus = consent
        if (applyToMediators) {
            maxAds.setUserConsentStatus(consent)
            admobAds.setUserConsentStatus(consent)
        }
    }

    fun showMediationDebugger(mediationSource: Int) {
        when (mediationSource) {
            1 -> maxAds.showMediationDebugger()
            5 -> admobAds.showMediationDebugger()
        }
    }

    // -- Ad units ------------------------------------------------------------

    override fun getAdUnitForAdUnitName(name: String): AdUnit? =
        nameToAdUnit[name] ?: audioAdRewardedModel.getAdUnitForName(name) ?: audioAdSkippableModel.getAdUnitForName(name)

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? =
        nameToAdUnit.values.firstOrNull { it.adUnitId == adUnitId }

    fun updateNameToAdUnitMap(adType: Int, adUnitName: String, adUnit: AdUnit) {
        nameToAdUnit[adUnitName] = adUnit
    }

    /** Post-bid units, for the ad types post-bid serves this user. */
    private fun addPostBidAdUnits() {
        val dalvaVel = sdk().mediation.dalvaVelAds
        if (dalvaVel.isItEnabledForUser()) {
            nameToAdUnit.getOrPut(AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME) {
                InterstitialAdUnit(AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME, 1, 1, AdUnitNames.PB_INTERSTITIAL_AD_UNIT_ID, "interstitial", 3)
            }
            interstitialController.addAdUnitName(AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME)
        }
        if (dalvaVel.isRvEnabledForUser()) {
            nameToAdUnit.getOrPut(AdUnitNames.PB_REWARDED_AD_UNIT_NAME) {
                RewardedAdUnit(AdUnitNames.PB_REWARDED_AD_UNIT_NAME, 3, 3, AdUnitNames.PB_REWARDED_AD_UNIT_ID, "w2e", 3)
            }
            rewardedController.addAdUnitName(AdUnitNames.PB_REWARDED_AD_UNIT_NAME)
        }
    }

    /** Post-bid has started: its units join, and it hears of the types other sources have loaded. */
    override fun dalvaVelInitComplete() {
        Logger2.d(TAG, "BelvaVoDecisionMaker: post-bid started")
        postBidStarted = true
        synchronized(this) { addPostBidAdUnits() }
        val dalvaVel = sdk().mediation.dalvaVelAds
        for (adType in listOf(1, 3)) {
            val controller = controllerFor(adType) ?: continue
            if (loadedAdUnits(controller).any { it.mediationSource != 3 }) dalvaVel.adLoadedOtherSourcesCallback(adType)
        }
    }

    // -- Requests ------------------------------------------------------------

    override fun getInitStatusOfSource(mediationSource: Int): Boolean = when (mediationSource) {
        1 -> maxAds.sdkInitStatus
        5 -> admobAds.getSdkInitStatus()
        3 -> sdk().mediation.dalvaVelAds.isInitialized
        2 -> MediationSource2Adapter.getIsSdkInitialized()
        7 -> EvtaVioCachingAds.getIsSdkInitialized()
        else -> false
    }

    override fun initMediation(mediationSource: Int): Boolean = when (mediationSource) {
        1 -> maxAds.initialize()
        5 -> admobAds.initialize()
        2 -> MediationSource2Adapter.initialize()
        7 -> EvtaVioCachingAds.initialize()
        else -> false
    }

    override fun initAudioCachingController() {
        CoroutineLauncher.launchDefault {
            audioCachingController?.initialize()
        }
    }

    private fun requestAdUnitsOfSource(mediationSource: Int, reason: String) {
        for (controller in controllers()) {
            for (name in controller.eligibleAdUnitNames) {
                val adUnit = nameToAdUnit[name] ?: continue
                if (adUnit.mediationSource == mediationSource) requestAdUnit(adUnit, reason)
            }
        }
    }

    /**
     * Requests the unit through its mediator at the floor of its current floor index. A loaded
     * unit, or one with a request out, counts as requested.
     */
    private fun requestAdUnit(adUnit: AdUnit, reason: String): Boolean {
        if (adUnit.loaded || adUnit.loadInProgress) return true
        val controller = controllerFor(adUnit.mediationAdType) ?: return false
        if (adUnit.mediationSource != 1 && adUnit.mediationSource != 5) return false
        if (!getInitStatusOfSource(adUnit.mediationSource)) return false
        if (adUnit.loadBucketIndex !in 0 until controller.getFloorCount(adUnit.name)) adUnit.loadBucketIndex = 0
        adUnit.cpmFloor = controller.getFloor(adUnit.name, adUnit.loadBucketIndex)
        Logger2.d(TAG, "BelvaVoDecisionMaker: request ${adUnit.name} at floor ${adUnit.cpmFloor}, reason $reason")
        val sent = when (adUnit.mediationSource) {
            1 -> maxAds.requestAdUnit(adUnit)
            else -> admobAds.requestAdUnit(adUnit, reason)
        }
        if (sent) {
            adUnit.loadInProgress = true
            adUnit.loaded = false
            adUnit.revenue = 0.0
            adUnit.updateDataBeforeRequest(reason)
            if (reason != "retry_request") adUnit.setRequestTimeStamp()
            sdk().featureController.unifiedTracking.requestTracking(adUnit, reason)
            sdk().featureController.onAdRequest(adUnit.name)
        }
        return sent
    }

    /** After a failed load: the next lower floor at once, or the highest again after a pause. */
    private fun retryAfterLoadFail(adUnit: AdUnit) {
        val controller = controllerFor(adUnit.mediationAdType) ?: return
        val next = adUnit.loadBucketIndex + 1
        if (next < controller.getFloorCount(adUnit.name)) {
            adUnit.loadBucketIndex = next
            requestAdUnit(adUnit, "retry_request")
        } else {
            adUnit.loadBucketIndex = 0
            CoroutineLauncher.scheduleTask({ requestAdUnit(adUnit, "retry_request") }, RETRY_DELAY_MS)
        }
    }

    /** A shown (or failed) unit loads again: through its mediator, post-bid or the audio path. */
    private fun reload(adUnit: AdUnit, reason: String) {
        when (adUnit.mediationSource) {
            1, 5 -> {
                adUnit.loadBucketIndex = 0
                requestAdUnit(adUnit, reason)
            }
            3 -> sdk().mediation.dalvaVelAds.checkReloadRequired()
            else -> CoroutineLauncher.launchDefault { sendRequestForAdUnit(adUnit.name, reason) }
        }
    }

    override suspend fun sendRequestForAdUnit(adUnitName: String, reason: String): Boolean {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        if (adUnit.mediationSource != 2 && adUnit.mediationSource != 7) return requestAdUnit(adUnit, reason)
        if (adUnit.loaded) return true
        val result = when (adUnit.mediationSource) {
            2 -> MediationSource2Adapter.requestAdUnit(adUnit)
            else -> EvtaVioCachingAds.requestAdUnit(adUnit)
        }
        if (result) {
            adUnit.updateDataBeforeRequest(reason)
            sdk().featureController.unifiedTracking.requestTracking(adUnit, reason)
            adUnit.loaded = false
            adUnit.revenue = 0.0
            if (reason != "retry_request") adUnit.setRequestTimeStamp()
        }
        return result
    }

    // -- Shows ---------------------------------------------------------------

    private fun isShowable(adUnit: AdUnit): Boolean =
        adUnit.mediationSource != 3 || sdk().mediation.dalvaVelAds.isAnyAdUnitAvailable(adUnit.name)

    /** The type's loaded units, the best paying first (priority order among equals). */
    private fun loadedAdUnits(controller: BelvaVoAdTypeController): List<AdUnit> =
        controller.eligibleAdUnitNames.mapNotNull { nameToAdUnit[it] }
            .filter { it.loaded && isShowable(it) }
            .sortedByDescending { it.revenue }

    internal fun getBestLoadedAdUnit(controller: BelvaVoAdTypeController): AdUnit? =
        loadedAdUnits(controller).firstOrNull()

    internal fun showOnMediator(adUnit: AdUnit): Boolean = when (adUnit.mediationSource) {
        1 -> maxAds.showAd(adUnit)
        5 -> admobAds.showAd(adUnit)
        3 -> sdk().mediation.dalvaVelAds.showAnyAdUnitAvailable(adUnit.name)
        else -> false
    }

    internal fun hideBannerOnMediator(adUnit: AdUnit): Boolean = when (adUnit.mediationSource) {
        1 -> maxAds.hideBanner(adUnit.name)
        5 -> admobAds.hideBanner(adUnit.name)
        else -> false
    }

    fun isAnyFullScreenAdPlaying(): Boolean = playingAdUnitName != null

    fun isAnyAdAvailable(adType: Int, userTriggered: Boolean): Boolean {
        val controller = controllerFor(if (adType == 5) 1 else adType) ?: return false
        val available = getBestLoadedAdUnit(controller) != null
        Logger2.d(TAG, "BelvaVoDecisionMaker: ad type $adType available: $available (user triggered: $userTriggered)")
        return available
    }

    override fun showAnyAdAvailable(mediationSource: Int): Boolean {
        Logger2.d(TAG, "BelvaVoDecisionMaker: showAnyAdAvailable $mediationSource")
        return when (mediationSource) {
            1, 3, 5 -> showFullScreenAd(mediationSource)
            2 -> bannerController.showBanner()
            6 -> audioCachingController?.showAnyAdAvailable() == true
            else -> false
        }
    }

    /**
     * Shows the best paying loaded unit of the type (5: an interstitial unit for the mid-puzzle
     * placement). A unit whose mediator has no ad after all loads again, and the next one is tried.
     */
    private fun showFullScreenAd(adType: Int): Boolean {
        if (isAnyFullScreenAdPlaying()) return false
        val controller = if (adType == 3) rewardedController else interstitialController
        for (adUnit in loadedAdUnits(controller)) {
            adUnit.gamePlacement = adType
            playingAdUnitName = adUnit.name
            if (showOnMediator(adUnit)) {
                Logger2.d(TAG, "BelvaVoDecisionMaker: showing ${adUnit.name} (revenue ${adUnit.revenue})")
                sdk().featureController.unifiedTracking.viewRequest(adUnit)
                adUnit.loaded = false
                return true
            }
            playingAdUnitName = null
            adUnit.resetGamePlacement()
            adUnit.loaded = false
            adUnit.revenue = 0.0
            reload(adUnit, "show_failed")
        }
        return false
    }

    override fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        adUnit.resetGamePlacement()
        adUnit.gamePlacement = gamePlacement
        val shown = when (adUnit.mediationSource) {
            2 -> MediationSource2Adapter.showAnyAdUnitAvailable(adUnit)
            7 -> EvtaVioCachingAds.showAnyAdUnitAvailable(adUnit)
            else -> adUnit.loaded && !isAnyFullScreenAdPlaying() && isShowable(adUnit) && showOnMediator(adUnit)
        }
        if (shown) {
            sdk().featureController.unifiedTracking.viewRequest(adUnit)
            if (adUnit.mediationAdType != 2) {
                if (adUnit.mediationSource != 2 && adUnit.mediationSource != 7) playingAdUnitName = adUnit.name
                adUnit.loaded = false
                adUnit.revenue = 0.0
            }
            adUnit.gamePlacement = gamePlacement
            return true
        }
        adUnit.resetGamePlacement()
        return false
    }

    // -- Mediator, post-bid and audio callbacks -------------------------------

    override fun onMediationSdkInitialized(mediationSource: Int) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: source $mediationSource initialized")
        sdk().featureController.unifiedTracking.initCallback()
        if (mediationSource == 1 || mediationSource == 5) requestAdUnitsOfSource(mediationSource, "init")
        CoroutineLauncher.launchDefault {
            audioAdRewardedModel.onSdkInitialized(mediationSource)
            audioAdSkippableModel.onSdkInitialized(mediationSource)
        }
    }

    private fun notifyAvailability() {
        listeners()?.onAdAvailabilityChanged(
            isAdAvailable = isAnyAdAvailable(1, false),
            isVideoAdAvailable = isAnyAdAvailable(3, false)
        )
    }

    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdLoaded $mediationSource $adUnitName revenue $revenue")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.revenue = revenue
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.resetRetryCount()
        sdk().featureController.unifiedTracking.loadTracking(adUnit)
        sdk().featureController.onAdLoaded(adUnitName)
        when (adUnit.mediationAdType) {
            1, 3 -> {
                // Post-bid bids after the mediators: it hears that another source has an ad.
                if (mediationSource != 3) sdk().mediation.dalvaVelAds.adLoadedOtherSourcesCallback(adUnit.mediationAdType)
                notifyAvailability()
            }
            2 -> {
                listeners()?.onBannerAdLoaded()
                bannerController.onBannerLoaded(adUnit)
            }
        }
    }

    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdLoadFailed $mediationSource $adUnitName: $error")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        sdk().featureController.unifiedTracking.loadFail(adUnit, error)
        sdk().featureController.onAdLoadFailed(adUnitName)
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryCount()
        if (mediationSource == 1 || mediationSource == 5) retryAfterLoadFail(adUnit)
    }

    override fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdDisplayed $mediationSource $adUnitName revenue $revenue")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        sdk().featureController.unifiedTracking.viewTracking(adUnit, revenue, -1L)
        adUnit.setViewTimeStamp()
        adUnit.incViewCount()
        sdk().featureController.onAdDisplayed(adUnit)
        when (adUnit.mediationAdType) {
            1 -> {
                sdk().applicationData.setLastInterstitialShowTime()
                sdk().mediation.mediationData.screenAfterAppPause = "IT"
                if (adUnit.gamePlacement == 5) listeners()?.onMidPuzzleAdDisplayed() else listeners()?.onInterstitialAdDisplayed()
            }
            3 -> {
                sdk().applicationData.setRewardedVideoView(true)
                sdk().mediation.mediationData.screenAfterAppPause = "RV"
                listeners()?.onRewardedVideoAdDisplayed()
            }
        }
    }

    override fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, reason: String) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdDisplayFailed $mediationSource $adUnitName: $reason")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        sdk().featureController.unifiedTracking.viewFailTracking(adUnit, reason)
        sdk().featureController.onAdDisplayFailed(adUnit)
        if (playingAdUnitName == adUnitName) playingAdUnitName = null
        when (adUnit.mediationAdType) {
            1 -> if (adUnit.gamePlacement == 5) listeners()?.onMidPuzzleAdDisplayFailed(reason)
            else listeners()?.onInterstitialAdDisplayFailed(reason)
            3 -> {
                rewardedAdUnits.remove(adUnitName)
                sdk().featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(true)
                listeners()?.onRewardedVideoAdDisplayFailed(reason)
            }
            2 -> {
                bannerController.onBannerFailed(adUnitName)
                listeners()?.onBannerAdDisplayFailed(reason)
                return
            }
        }
        adUnit.resetGamePlacement()
        adUnit.loaded = false
        adUnit.revenue = 0.0
        reload(adUnit, "view_fail")
    }

    override fun onAdClicked(mediationSource: Int, adUnitName: String) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdClicked $mediationSource $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setClickTimeStamp()
        sdk().featureController.unifiedTracking.clickTracking(adUnit)
        sdk().featureController.onAdClicked(adUnit, mediationSource)
        when (adUnit.mediationAdType) {
            1 -> if (adUnit.gamePlacement == 5) listeners()?.onMidPuzzleAdClicked() else listeners()?.onInterstitialAdClicked()
            2 -> listeners()?.onBannerAdClicked()
            3 -> listeners()?.onRewardedVideoAdClicked()
        }
    }

    override fun onUserRewarded(adUnitName: String) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onUserRewarded $adUnitName")
        rewardedAdUnits.add(adUnitName)
        sdk().featureController.onUserRewarded()
    }

    override fun onAdHidden(mediationSource: Int, adUnitName: String) {
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAdHidden $mediationSource $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setCloseTimeStamp()
        val fc = sdk().featureController.forceClose.didForceCloseAd()
        sdk().featureController.unifiedTracking.closeTracking(adUnit, fc)
        sdk().featureController.onAdHidden(adUnit)
        if (playingAdUnitName == adUnitName) playingAdUnitName = null
        when (adUnit.mediationAdType) {
            1 -> {
                sdk().applicationData.setLastInterstitialCloseTime()
                if (adUnit.gamePlacement == 5) listeners()?.onMidPuzzleAdHidden() else listeners()?.onInterstitialAdHidden()
            }
            3 -> {
                val rewarded = rewardedAdUnits.remove(adUnitName)
                sdk().applicationData.setLastRewardedVideoCloseTime()
                sdk().featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(false)
                listeners()?.onRewardedVideoAdHidden(rewarded, "")
            }
            2 -> {
                // A banner's full-screen part (an expanded banner) was closed; the banner stays.
                listeners()?.onBannerAdCollapsed()
                return
            }
        }
        adUnit.resetGamePlacement()
        adUnit.loaded = false
        adUnit.revenue = 0.0
        reload(adUnit, "view")
    }

    override fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        revenue: Double,
        notifyListeners: Boolean,
        revenueData: String,
        customAdapterNetwork: String,
        adLabel: String,
        networkName: String
    ) {
        try {
            Logger2.d(TAG, "BelvaVoDecisionMaker: onRevenuePaid $mediationSource $adUnitName revenue $revenue")
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
            adUnit.setRevenueReceivedTimeStamp()
            val network = networkName.ifEmpty { adUnit.loadedNetwork }
            if (notifyListeners) {
                listeners()?.onAdRevenuePaid(
                    adUnit.name, adUnit.adUnitId, network, adUnit.networkPlacement, revenue.toString(),
                    adLabel.ifEmpty { AdUtils.getTrackAdType(adUnit.mediationAdType) }, mediationSource
                )
            }
            sdk().featureController.onImpressionReceived(adUnit, revenue, 1, 1.0)
            sdk().mediation.track(
                AdUtils.getILRDTrackK(mediationSource),
                AdUtils.getNameForGamePlacement(adUnit.gamePlacement),
                network,
                adUnit.networkPlacement,
                AdUtils.toNonScientificString(revenue),
                revenueData,
                adUnit.adUnitId + "@" + adUnit.name
            )
        } catch (e: Exception) {
            Logger2.e(TAG, "BelvaVoDecisionMaker: onRevenuePaid failed", e)
        }
    }

    override fun updateAdInfo(
        adUnitName: String,
        networkName: String?,
        networkPlacement: String?,
        creativeId: String?,
        adReviewCreativeId: String?,
        extraInfo: Any?
    ) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        if (AdUtils.isValidString(networkName)) adUnit.loadedNetwork = networkName!!
        if (AdUtils.isValidString(networkPlacement)) adUnit.networkPlacement = networkPlacement!!
        if (AdUtils.isValidString(creativeId)) adUnit.creativeId = creativeId!!
    }

    // -- App state -----------------------------------------------------------

    override fun onAppPause() {
        pausedDuringAd = isAnyFullScreenAdPlaying()
        Logger2.d(TAG, "BelvaVoDecisionMaker: onAppPause, ad playing - $pausedDuringAd")
    }

    /** Back in the foreground: units left without an ad and without a request load again. */
    override fun onAppResume() {
        val pausedByAd = pausedDuringAd
        pausedDuringAd = false
        if (pausedByAd) return
        for (mediationSource in listOf(1, 5)) {
            if (getInitStatusOfSource(mediationSource)) requestAdUnitsOfSource(mediationSource, "app_resume")
        }
    }

    companion object {
        private const val TAG = "BelvaVo:"

        /** The pause before a unit whose lowest floor failed starts over at the highest. */
        private const val RETRY_DELAY_MS = 30_000L

        val instance: BelvaVoDecisionMaker by lazy { BelvaVoDecisionMaker() }
    }
}
