/*
 * Dispatches ad work for one app instance by mediation source number: sources 2 and 7 go to their
 * adapter objects, 6 goes to the audio caching controller, and 1 or MAX-only features go through
 * maxController. Each AdUnit moves through a cycle. requestAdUnit clears loaded and revenue,
 * onAdLoaded sets loaded, checkAndShowAd clears it again after a show, and onAdHidden asks for the
 * next load. That keeps sendRequestForAdUnit from short-circuiting on a stale loaded flag.
 * Callbacks keyed by placement string only forward to AdmonSdk mediationListeners. Callbacks keyed
 * by unit name also change AdUnit state and call unified tracking.
 */
package app.mediation

import adunit.AdUnit
import decision.DecisionMaker
import audiomodel.AudioAdRewardedModel
import audiomodel.AudioAdSkippableModel
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.admon2.AdmonSdk
import ads.max.bridge.MaxController
import audio.evtavio.EvtaVioCachingAds
import adapter.MediationSource2Adapter
import audiocaching.AudioCachingController

/**
 * Routes ad requests, shows and SDK callbacks to the MAX controller, MediationSource2Adapter or
 * EvtaVioCachingAds, keyed by mediation source number. Callbacks locate the unit by name through
 * getAdUnitForAdUnitName and return without side effects when no unit matches.
 */
class SingleMediationDecisionMaker : DecisionMaker {

    /**
     * Backing field for audioAdRewardedModel; it stays null until the getter first runs, and that
     * same instance is returned on every later read.
     */
    private var rewardedModel: AudioAdRewardedModel? = null

    override val audioAdRewardedModel: AudioAdRewardedModel
        get() {
            if (rewardedModel == null) {
                rewardedModel = AudioAdRewardedModel()
            }
            return rewardedModel!!
        }

    /**
     * Backing field for audioAdSkippableModel, created on first read of that property in the same
     * way as the rewarded model.
     */
    private var skippableModel: AudioAdSkippableModel? = null

    override val audioAdSkippableModel: AudioAdSkippableModel
        get() {
            if (skippableModel == null) {
                skippableModel = AudioAdSkippableModel()
            }
            return skippableModel!!
        }

    private var cachingController: AudioCachingController? = null

    /**
     * Declared nullable, but the getter builds the controller with this decision maker when the
     * field is null and returns it, so callers using ?. reach a controller.
     */
    override val audioCachingController: AudioCachingController?
        get() {
            if (cachingController == null) {
                cachingController = AudioCachingController(this)
            }
            return cachingController
        }

    /**
     * Every MAX-only method checks this before using maxController!!, and hasMaxController reads
     * the field again on each call. Because isMediationEnabled returns true, the result depends
     * only on whether maxController is set.
     */
    fun hasMaxController(): Boolean {
        return isMediationEnabled() && maxController != null
    }

    /**
     * Public and mutable, so outside code can replace or clear it. It is declared before init, so
     * its null initializer runs first and init then assigns the controller; moving init above this
     * line would let the null overwrite it.
     */
    var maxController: MaxController? = null

    init {
        if (isMediationEnabled()) {
            maxController = MaxController()
        }
    }

    fun isMediationEnabled(): Boolean {
        return true
    }

    /**
     * Returns false without touching any state when the name resolves to no unit. Only units of
     * source 2 or 7 can be shown here. A unit of source 1 or 6 falls to else and ends with its
     * placement reset.
     */
    override fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        Logger2.d("Audio: Caching", "SingleMediationDecisionMaker: checkAndShowAd: $adUnitName gamePlacement: $gamePlacement")
        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return false
        // Clears any placement left from an earlier show before the new one is stored, so a failed
        // attempt cannot inherit an old value.
        adUnit.resetGamePlacement()
        adUnit.gamePlacement = gamePlacement

        val isAdShown = when (adUnit.mediationSource) {
            2 -> {
                MediationSource2Adapter.showAnyAdUnitAvailable(adUnit = adUnit)
            }
            7 -> {
                EvtaVioCachingAds.showAnyAdUnitAvailable(adUnit = adUnit)
            }
            else -> {
                false
            }
        }

        if (isAdShown) {
            with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
                viewRequest(adUnit = adUnit)
            }
            // Clearing loaded after a successful show is required: sendRequestForAdUnit returns
            // true without loading while loaded is still true, so onAdHidden's reload would
            // otherwise be skipped.
            adUnit.revenue = 0.0
            adUnit.loaded = false
            adUnit.gamePlacement = gamePlacement
            return true
        }
        // On failure the unit is left with no game placement, matching its state before the call.
        adUnit.resetGamePlacement()
        return false
    }

    /**
     * Looks in maxController first, only when present, then the rewarded model, then the skippable
     * model, and the first non-null result wins. A name known to both MAX and a model therefore
     * resolves to the MAX unit, and null means no source knows it.
     */
    override fun getAdUnitForAdUnitName(name: String): AdUnit? {
        return when {
            hasMaxController() -> maxController!!.getAdUnitForName(name)
            else -> null
        } ?: audioAdRewardedModel.getAdUnitForName(name)
        ?: audioAdSkippableModel.getAdUnitForName(name)
    }

    /**
     * Unlike the name lookup, this searches only maxController and never falls back to the audio
     * models, so without MAX it is always null.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (hasMaxController()) {
            maxController!!.getAdUnitForAdUnitId(adUnitId)
        } else {
            null
        }
    }

    /**
     * Source 1 reports MAX status, with == true turning a null controller into false. Sources 2
     * and 7 ask their adapters, and every other number, including 6, reports false.
     */
    override fun getInitStatusOfSource(mediationSource: Int): Boolean {
        return when (mediationSource) {
            1 -> {
                if (hasMaxController()) {
                    maxController?.isSdkInitialized() == true
                } else {
                    false
                }
            }
            2 -> {
                MediationSource2Adapter.getIsSdkInitialized()
            }
            7 -> {
                EvtaVioCachingAds.getIsSdkInitialized()
            }
            else -> {
                false
            }
        }
    }

    /**
     * Builds a fresh list on each call, so callers may change it freely; it is empty when there is
     * no MAX controller.
     */
    suspend fun getInterstitialPlacementNames(): List<String> {
        val list = mutableListOf<String>()
        if(hasMaxController()) list.addAll(maxController!!.getInterstitialPlacementNames())
        return list
    }

    fun getMidPuzzleAdsPlacementNames(): List<String> {
        val list = mutableListOf<String>()
        if(hasMaxController()) list.addAll(maxController!!.getMidPuzzlePlacementNames())
        return list
    }

    fun getRewardedVideoPlacementNames(): List<String> {
        val list = mutableListOf<String>()
        if(hasMaxController()) list.addAll(maxController!!.getRewardedVideoPlacementNames())
        return list
    }

    fun grantConsent() {
        if (hasMaxController()) {
            maxController!!.grantConsent()
        }
    }

    fun hideBanner(): Boolean {
        return if (hasMaxController()) {
            maxController!!.hideBanner()
        } else {
            false
        }
    }

    /**
     * Returns at once; initialize runs later in a launched coroutine, so callers cannot assume the
     * controller is ready when this returns.
     */
    override fun initAudioCachingController() {
        CoroutineLauncher.launchDefault {
            audioCachingController?.initialize()
        }
    }

    /**
     * Handles only sources 2 and 7, and any other number returns false. MAX is started by
     * initializeMediation instead.
     */
    override fun initMediation(mediationSource: Int): Boolean {
        return when (mediationSource) {
            2 -> {
                MediationSource2Adapter.initialize()
            }
            7 -> {
                EvtaVioCachingAds.initialize()
            }
            else -> {
                false
            }
        }
    }

    /**
     * No-op without a MAX controller; the flag is passed through unchanged to mediationInitialize.
     */
    fun initializeMediation(shouldInitWithEnhancedTaggedAudience: Boolean) {
        if (hasMaxController()) {
            maxController!!.mediationInitialize(shouldInitWithEnhancedTaggedAudience)
        }
    }

    /**
     * Both branches end with Unit, so callers get no signal of whether MAX features were
     * initialized.
     */
    suspend fun initializeMediationFeatures() {
        return if (hasMaxController()) {
            maxController!!.featureInitialize()
        } else {
            return
        }
    }

    fun isAdsOnInactivityAvailable(): Boolean {
        return if (hasMaxController()) {
            maxController!!.isAdsOnInactivityAvailable()
        } else {
            false
        }
    }

    fun isAnyFullScreenAdPlaying(): Boolean {
        return if (hasMaxController()) {
            maxController!!.isPlacementPlaying()
        } else {
            false
        }
    }

    fun isInterstitialAvailable(): Boolean {
        return if (hasMaxController()) {
            maxController!!.isInterstitialPlacementAvailable()
        } else {
            false
        }
    }

    /**
     * Logs the answer under the MAX tag before returning it, including the false returned when
     * there is no controller.
     */
    fun isMidPuzzleAdAvailable(): Boolean {
        val result = if (hasMaxController()) {
            maxController!!.isMidPuzzlePlacementAvailable()
        } else {
            false
        }
        Logger2.d(
            tag = "Mediation: Max:",
            message = "MidPuzzle: isMidPuzzleAdAvailable returning: $result",
        )
        return result
    }

    fun isRewardedVideoAvailable(): Boolean {
        return if (hasMaxController()) {
            maxController!!.isRewardedVideoPlacementAvailable()
        } else {
            false
        }
    }

    fun isScreenTransitionAdsAvailable(): Boolean {
        return if (hasMaxController()) {
            maxController!!.isScreenTransitionAdsPlacementAvailable()
        } else {
            false
        }
    }

    /**
     * Placement-string version used for listener notification only. Unknown placements and a null
     * mediationListeners are ignored silently, and no AdUnit state or tracking changes here;
     * onAdClicked(mediationSource, adUnitName) does that.
     */
    fun onAdClicked(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onInterstitialAdClicked()
                }
            }

            "REWARDED" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onRewardedVideoAdClicked()
                }
            }

            "MID_INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onMidPuzzleAdClicked()
                }
            }

            "APP_OPEN" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAppOpenAdClicked()
                }
            }

            "BANNER" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onBannerAdClicked()
                }
            }

            "AD_ON_INACTIVITY" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAdOnInactivityClicked()
                }
            }

            "SCREEN_TRANSITION" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onScreenTransitionAdClicked()
                }
            }
        }
    }

    /**
     * Only BANNER has a collapsed callback; every other placement string does nothing.
     */
    fun onAdCollapsed(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onBannerAdCollapsed()
                }
            }
        }
    }

    /**
     * The error text is passed through unchanged to the matching listener; unknown placements drop
     * it.
     */
    fun onAdDisplayFailed(adPlacement: String, error: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onInterstitialAdDisplayFailed(error)
                }
            }

            "REWARDED" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onRewardedVideoAdDisplayFailed(error)
                }
            }

            "MID_INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onMidPuzzleAdDisplayFailed(error)
                }
            }

            "APP_OPEN" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAppOpenAdDisplayFailed(error)
                }
            }

            "BANNER" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onBannerAdDisplayFailed(error)
                }
            }

            "AD_ON_INACTIVITY" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAdOnInactivityDisplayFailed(error)
                }
            }

            "SCREEN_TRANSITION" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onScreenTransitionAdDisplayFailed(error)
                }
            }
        }
    }

    /**
     * BANNER has no displayed listener branch here, yet it still reaches the iOS check below and
     * is excluded there.
     */
    fun onAdDisplayed(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onInterstitialAdDisplayed()
                }
            }

            "REWARDED" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onRewardedVideoAdDisplayed()
                }
            }

            "MID_INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onMidPuzzleAdDisplayed()
                }
            }

            "APP_OPEN" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAppOpenAdDisplayed()
                }
            }

            "AD_ON_INACTIVITY" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAdOnInactivityDisplayed()
                }
            }

            "SCREEN_TRANSITION" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onScreenTransitionAdDisplayed()
                }
            }
        }

        // On iOS, every non-banner placement, including unknown strings, triggers the pause-params
        // call after the listener; onAdHidden makes the matching resume call.
        if (adPlacement != "BANNER" && AdUtils.isIOS()) {
            AdmonSdk.SdkSingleton.instance.checkAndSetAppPauseParams()
        }
    }

    fun onAdExpanded(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onBannerAdExpanded()
                }
            }
        }
    }

    /**
     * rewarded defaults to false and only the REWARDED branch reads it.
     */
    fun onAdHidden(adPlacement: String, rewarded: Boolean = false) {
        when (adPlacement) {
            "INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onInterstitialAdHidden()
                }
            }

            "REWARDED" -> {

                // Called before and regardless of any listener, so the completion status is
                // computed even when mediationListeners is null; its result is passed on as
                // completionSummaryStatus.
                val status =
                    AdmonSdk.SdkSingleton.instance.featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(
                        false
                    )
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onRewardedVideoAdHidden(callback = rewarded, completionSummaryStatus = status)
                }
            }

            "MID_INTERSTITIAL" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onMidPuzzleAdHidden()
                }
            }

            "APP_OPEN" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAppOpenAdHidden()
                }
            }

            "AD_ON_INACTIVITY" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAdOnInactivityHidden()
                }
            }

            "SCREEN_TRANSITION" -> {
                val sta = AdmonSdk.SdkSingleton.instance.featureController.screenTransitionAds
                // Passes the reward only when eligibility and the reward switch are both on and
                // rewardValue is positive. For example, rewardValue 5 with both flags true sends
                // 5, while 5 with either flag false, or a value of 0 or below, sends 0.
                val pushResValue =
                    if (sta.featureEligibility && sta.rewardFlowSwitch && sta.rewardValue > 0) {
                        sta.rewardValue
                    } else {
                        0
                    }

                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onScreenTransitionAdHidden(pushResValue)
                }
            }
        }

        // Mirror of the pause call in onAdDisplayed, made for the same non-banner placements on
        // iOS.
        if (adPlacement != "BANNER" && AdUtils.isIOS()) {
            AdmonSdk.SdkSingleton.instance.checkAndSetAppResumeParams()
        }
    }

    /**
     * A name no source knows returns before tracking. Otherwise the unit is marked neither loading
     * nor loaded and its retry count grows, which onAdLoaded resets on the next success.
     */
    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        Logger2.d(
            message = "SingleMediationDecisionMaker: onAdLoadFailed. mediationSource: $mediationSource adUnitName: $adUnitName error: $error",
            tag = "Audio: Caching"
        )
        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return
        AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking.loadFail(
            adUnit = adUnit,
            error = error
        )
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryCount()
    }

    /**
     * A load of either interstitial or rewarded re-queries both availabilities with userTriggered
     * false and reports them together, so listeners always get a matching pair of flags.
     */
    fun onAdLoaded(adPlacement: String) {
        when (adPlacement) {
            // INTERSTITIAL + REWARDED
            "INTERSTITIAL", "REWARDED" -> {
                val ad =
                    AdmonSdk.SdkSingleton.instance.mediation.isInterstitialAvailable(userTriggered = false)
                val rv =
                    AdmonSdk.SdkSingleton.instance.mediation.isRewardedVideoAvailable(userTriggered = false)
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onAdAvailabilityChanged(
                        isAdAvailable = ad,
                        isVideoAdAvailable = rv
                    )
                }
            }

            "BANNER" -> {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    onBannerAdLoaded()
                }
            }
        }
    }

    /**
     * All work runs in a launched coroutine, so the unit's state changes after this method
     * returns. Revenue, loadInProgress and loaded are written before loadTracking receives the
     * unit, and loaded true makes later sendRequestForAdUnit calls return early.
     */
    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        CoroutineLauncher.launchDefault {
            Logger2.d(
                "Audio: Caching",
                "SingleMediationDecisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
            )
            val adUnit =
                getAdUnitForAdUnitName(name = adUnitName) ?: return@launchDefault
            adUnit.revenue = revenue
            adUnit.loadInProgress = false
            adUnit.loaded = true
            with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
                loadTracking(adUnit = adUnit)
            }
            adUnit.setLoadTimeStamp()
            // A successful load resets the counter that onAdLoadFailed increments.
            adUnit.resetRetryCount()
        }
    }

    /**
     * The click timestamp is set before clickTracking receives the unit; unknown names return with
     * no tracking.
     */
    override fun onAdClicked(mediationSource: Int, adUnitName: String) {
        Logger2.d(
            "Audio: Caching",
            "SingleMediationDecisionMaker: onAdClicked. mediationSource: $mediationSource adUnitName: $adUnitName"
        )
        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return
        adUnit.setClickTimeStamp()
        with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
            clickTracking(adUnit = adUnit)
        }
    }

    /**
     * Only tracking runs here; loaded and the game placement stay as they were, unlike the cleanup
     * done on hide or load failure.
     */
    override fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, reason: String) {
        Logger2.d(
            "Audio: Caching",
            "SingleMediationDecisionMaker: onAdDisplayFailed. mediationSource: $mediationSource adUnitName: $adUnitName reason: $reason"
        )
        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return
        with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
            viewFailTracking(adUnit = adUnit, error = reason)
        }
    }

    /**
     * The callback's revenue goes to tracking as customSSPRevenue, and gamePlacementInConfig is
     * fixed at -1L. The view timestamp and count are updated after tracking.
     */
    override fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
        Logger2.d(
            "Audio: Caching",
            "SingleMediationDecisionMaker: onAdDisplayed. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
        )

        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return
        AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking.viewTracking(
            adUnit = adUnit,
            customSSPRevenue = revenue,
            gamePlacementInConfig = -1L
        )

        adUnit.setViewTimeStamp()
        adUnit.incViewCount()
    }

    /**
     * Runs in a coroutine because sendRequestForAdUnit suspends. It stamps the close, reads
     * whether the ad was force-closed for closeTracking, clears the placement, and then requests
     * the next load with reason "view".
     */
    override fun onAdHidden(mediationSource: Int, adUnitName: String) {

        CoroutineLauncher.launchDefault {
            Logger2.d(
                "Audio: Caching",
                "SingleMediationDecisionMaker: onAdHidden. mediationSource: $mediationSource adUnitName: $adUnitName"
            )
            val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return@launchDefault
            adUnit.setCloseTimeStamp()

            val fc =
                AdmonSdk.SdkSingleton.instance.featureController.forceClose.didForceCloseAd()
            with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
                closeTracking(adUnit = adUnit, fc = fc)
            }

            adUnit.resetGamePlacement()
            // The request uses the resolved unit's own name, so it finds the same unit again
            // through getAdUnitForAdUnitName.
            sendRequestForAdUnit(adUnitName = adUnit.name, reason = "view")
        }
    }

    override fun onAppPause() {
        if (hasMaxController()) {
            maxController!!.onAppPause()
        }
    }

    override fun onAppResume() {
        if (hasMaxController()) {
            maxController!!.onAppResume()
        }
    }

    /**
     * initCallback runs synchronously, while both audio models are told later in one coroutine,
     * rewarded first and then skippable, whatever the source number.
     */
    override fun onMediationSdkInitialized(mediationSource: Int) {
        Logger2.d("Audio: Caching", "SingleMediationDecisionMaker: onMediationSdkInitialized. mediationSource: $mediationSource")
        with(AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking) {
            initCallback()
        }
        CoroutineLauncher.launchDefault {
            audioAdRewardedModel.onSdkInitialized(mediationSource)
            audioAdSkippableModel.onSdkInitialized(mediationSource)
        }
    }

    fun onPuzzleClear() {
        if (hasMaxController()) {
            maxController!!.onPuzzleClear()
        }
    }

    /**
     * revenueData, customAdapterNetwork and networkName are accepted for the interface, and only
     * adLabel is passed on.
     */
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
        // Any exception from lookup, tracking or listeners is logged and swallowed, so the SDK
        // callback never throws out of this method.
        try {
            Logger2.d(
                "Audio: Caching",
                "SingleMediationDecisionMaker: onRevenuePaid. mediationSource: $mediationSource adUnitName: $adUnitName adRevenue: $revenue"
            )
            val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return
            // Stamped for every known unit, even when listeners are not notified.
            adUnit.setRevenueReceivedTimeStamp()

            if (notifyListeners) {
                AdmonSdk.SdkSingleton.instance.mediationListeners?.apply {
                    // Revenue reaches listeners as text from Double.toString, so 0.0125 arrives as
                    // "0.0125".
                    onAdRevenuePaid(
                        adUnit.name,
                        adUnit.adUnitId,
                        adUnit.loadedNetwork,
                        adUnit.networkPlacement,
                        revenue.toString(),
                        adLabel,
                        mediationSource
                    )
                }
            }
        } catch (e: Exception) {
            Logger2.e(
                "Audio: Caching",
                "SingleMediationDecisionMaker: Exception occurred in onRevenuePaid:",
                e
            )
        }
    }

    fun revokeConsent() {
        if (hasMaxController()) {
            maxController!!.revokeConsent()
        }
    }

    /**
     * Returns false for an unknown name. A loaded unit returns true with no new request, so
     * callers get success without a load.
     */
    override suspend fun sendRequestForAdUnit(adUnitName: String, reason: String): Boolean {
        Logger2.d(message = "sending load call to adUnit $adUnitName", tag = "Mediation:")
        val adUnit = getAdUnitForAdUnitName(name = adUnitName) ?: return false

        if (adUnit.loaded) {
            Logger2.d(
                tag = "Mediation:",
                message = "$adUnitName adUnit already loaded, returning "
            )
            return true
        }

        // The unit is held while it is requested and its request is recorded, and a loader that
        // answers on its own thread holds it to answer (AudioAdLoader), so the answer comes after.
        return synchronized(adUnit) { requestAdUnit(adUnit, reason) }
    }

    /**
     * Only units of source 2 or 7 can be requested, and any other source returns false with no
     * state change. After an accepted request the unit's data and tracking are updated, loaded and
     * revenue are cleared, and the request time is refreshed unless the reason is "retry_request",
     * which keeps the earlier time.
     */
    private fun requestAdUnit(adUnit: AdUnit, reason: String): Boolean {
        val result = when (adUnit.mediationSource) {
            2 -> {
                MediationSource2Adapter.requestAdUnit(adUnit = adUnit)
            }

            7 -> {
                EvtaVioCachingAds.requestAdUnit(adUnit = adUnit)
            }

            else -> {
                false
            }
        }

        if (result) {
            adUnit.updateDataBeforeRequest(reason = reason)
            AdmonSdk.SdkSingleton.instance.featureController.unifiedTracking.requestTracking(
                adUnit = adUnit,
                reason = reason
            )
            adUnit.loaded = false
            adUnit.revenue = 0.0
            if (reason != "retry_request") {
                adUnit.setRequestTimeStamp()
            }
        }

        return result
    }

    fun showAdsOnInactivity(): Boolean {
        return if (hasMaxController()) {
            maxController!!.showAdsOnInactivity()
        } else {
            false
        }
    }

    /**
     * Only source 6 is handled, through the audio caching controller, and == true maps a null
     * result to false; every other source returns false.
     */
    override fun showAnyAdAvailable(mediationSource: Int): Boolean {
        Logger2.d("Audio: Caching", "SingleMediationDecisionMaker: showAnyAdAvailable: $mediationSource")
        return when (mediationSource) {
            6 -> {
                audioCachingController?.showAnyAdAvailable() == true
            }
            else -> {
                false
            }
        }
    }

    fun showBanner(): Boolean {
        return if (hasMaxController()) {
            maxController!!.showBanner()
        } else {
            false
        }
    }

    fun showInterstitial(): Boolean {
        return if (hasMaxController()) {
            maxController!!.showInterstitialPlacement()
        } else {
            false
        }
    }

    fun showMediationDebugger() {
        if (hasMaxController()) {
            maxController!!.showMediationDebugger()
        }
    }

    fun showMidPuzzleAd(): Boolean {
        val result = if (hasMaxController()) {
            maxController!!.showMidPuzzlePlacement()
        } else {
            false
        }
        Logger2.d(
            tag = "Mediation: Max:",
            message = "MidPuzzle: showMidPuzzleAd returning: $result"
        )
        return result
    }

    fun showRewardedVideo(): Boolean {
        return if (hasMaxController()) {
            maxController!!.showRewardedVideoPlacement()
        } else {
            false
        }
    }

    /**
     * Returns false at once without a MAX controller; otherwise the MAX placement call's result is
     * returned directly.
     */
    suspend fun showScreenTransitionAds(): Boolean {
        if (!hasMaxController()) return false
        return maxController!!.showScreenTransitionAdsPlacement()
    }

    /**
     * Updates only the MAX name map; the audio models' lookups are not changed here, and without
     * MAX the call does nothing.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (hasMaxController()) {
            maxController!!.updateNameToAdUnitMap(adUnit = adUnit)
        }
    }

    /**
     * The id is passed through to MAX only; nothing is stored on this object.
     */
    fun updateUserIdentifier(userId: String) {
        if (hasMaxController()) {
            maxController!!.updateUserIdentifier(userId = userId)
        }
    }
}
