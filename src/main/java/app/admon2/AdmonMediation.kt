/*
 * Routes the app's ad requests to one of two decision makers: availability checks, showing ads,
 * consent, lifecycle events and ad unit lookups. The mode is picked on the first call to
 * getIsBelvaVoEnabled and is fixed after that. Nearly every public method calls
 * getIsBelvaVoEnabled first, which creates the chosen decision maker if needed, and then forwards
 * the call. Many methods return false or do nothing while SdkSingleton reports it is not
 * initialized. Consent is kept here and pushed to the custom adapter manager, the feature platform
 * and the audio controller. Time-since-last-close counters live in SdkSingleton's applicationData
 * and are adjusted from the resume and pause timestamps stored in HistoricalClient's primitive
 * settings.
 */
package app.admon2

import appdata.MediationData
import app.admon2.AdmonSdk.SdkSingleton
import ad.bridge.AutomationManager
import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon.settings.HistoricalClient as SettingsManager
import decision.DecisionMaker
import app.mediation.SingleMediationDecisionMaker
import app.mediation.customadapter.CustomAdapterManager
import app.mediation2.ConfigDownloadManager
import app.mediation2.MediationConfig
import adunit.AdUnit2
import belvavo.BelvaVoChecker
import belvavo.BelvaVoDecisionMaker
import adunitjson.AdUnitJsonLoader
import `in`.mellavo.admon.util.tracking.TrackingManager
import dalvavel.DalvaVelManager

/**
 * Front for ad mediation that forwards each call to a single-mediation or a multi-mediation
 * decision maker, chosen once by getIsBelvaVoEnabled.
 */
class AdmonMediation {

    /**
     * Null until getIsBelvaVoEnabled picks single mediation, and then the multi field stays
     * null. Every `!!` below relies on the method having just been called in the same branch.
     */
    var singleMediationDecisionMaker: SingleMediationDecisionMaker? = null

    /**
     * Set only when getIsBelvaVoEnabled picks multi mediation. It holds the shared
     * BelvaVoDecisionMaker.instance rather than a new object, and the single-mediation field then
     * stays null.
     */
    var belvaVoDecisionMaker: BelvaVoDecisionMaker? = null
    /**
     * Created eagerly in both modes, but initialize sets it up only on the multi path when its
     * feature flag is on. onAppPause and onAppResume still forward to it in either mode.
     */
    var dalvaVelAds: DalvaVelManager = DalvaVelManager()
    /**
     * Filled only on the single-mediation path of initialize. There it reads the downloaded
     * config, and its banner, interstitial and video variants are passed to the custom adapter
     * manager.
     */
    val mediationConfig = MediationConfig()
    /**
     * Initialized only on the single path of initialize. It is still saved on every onAppPause and
     * receives the screen name from setScreenAfterAppPause in both modes.
     */
    val mediationData = MediationData()
    /**
     * Written by initialize, grantConsent and revokeConsent. It is read by getConsentStatus and
     * pushed to the other consent holders.
     */
    private var consentGranted = false

    /**
     * Meaningful only once isBelvaVoChecked is true. Before that it holds its default false,
     * whatever the flag and checker would say.
     */
    private var isBelvaVoEnabled: Boolean = false

    /**
     * Set on the first call to getIsBelvaVoEnabled, so the choice of mode and decision
     * maker never changes after that.
     */
    private var isBelvaVoChecked: Boolean = false

    /**
     * Starts true, goes false in onAppPause and true again in onAppResume. Nothing in this class
     * reads it.
     */
    var onAppActivity: Boolean = true


    /**
     * Even a plain lookup can trigger the one-time mode decision and the creation of a decision
     * maker.
     */
    fun getAdUnitForAdUnitId(adUnitId: String) : AdUnit2?{
        return if(getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        }else{
            singleMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        }
    }

    fun getAdUnitForName(name : String) : AdUnit2?{
        return if(getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.getAdUnitForAdUnitName(name)
        }else{
            singleMediationDecisionMaker!!.getAdUnitForAdUnitName(name)
        }
    }

    /**
     * Reports false until the SDK is initialized, whatever value consentGranted holds.
     */
    fun getConsentStatus(): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "getConsentStatus - $consentGranted")
        return consentGranted
    }

    /**
     * JvmName renames the Java getter to currentDecisionMaker. The default name getDecisionMaker
     * would clash on the JVM with the function of the same name below.
     */
    val decisionMaker: DecisionMaker?
        @JvmName("currentDecisionMaker") get() = getDecisionMaker()

    /**
     * Returns the decision maker created by getIsBelvaVoEnabled for the chosen mode. Callers get
     * the shared interface type and not the mode-specific one.
     */
    fun getDecisionMaker() : DecisionMaker? {
        if (getIsBelvaVoEnabled()){
            return belvaVoDecisionMaker
        }else{
            return singleMediationDecisionMaker
        }
    }

    /**
     * Decides once whether multi mediation is used and creates the matching decision maker.
     */
    fun getIsBelvaVoEnabled() : Boolean{
        // Multi mediation needs both the feature flag and BelvaVoChecker to agree.
        // Otherwise the single path is used.
        if(!isBelvaVoChecked){
            // If the feature flag is off, BelvaVoChecker is never consulted.
            if(SdkSingleton.instance.admonConfig.featureBelvaVoEnabled()){
                if(BelvaVoChecker.instance.checkIsBelvaVoEnabled()){
                    isBelvaVoEnabled = true
                }
            }
            // This flag is set before the decision maker is created. Later calls skip the whole
            // block and reuse whichever field was filled here.
            isBelvaVoChecked = true

            if(isBelvaVoEnabled){
                belvaVoDecisionMaker = BelvaVoDecisionMaker.instance
                // Unified tracking is initialized only if the historical client is already
                // initialized at this moment. This method never retries it later.
                if(SdkSingleton.instance.featureController.historicalClient.isInitialized){
                    SdkSingleton.instance.featureController.unifiedTracking.initialize(SdkSingleton.instance.featureController.historicalClient)
                }
            } else {
                // A fresh instance is created per AdmonMediation, unlike the shared singleton used
                // for multi mediation.
                singleMediationDecisionMaker = SingleMediationDecisionMaker()
            }
        }
        return isBelvaVoEnabled
    }

    /**
     * In multi mode this returns the current timestamp. Otherwise it returns the stored time since
     * the last close for adType plus the time since the last app resume, or 0 on an unknown type
     * or any exception. Example: timeSinceLastRV 30000, resume at 1000000, now 1005000, adType 3
     * gives 30000 + 5000 = 35000.
     */
    fun getTimeSinceLastClose(adType: Int): Long {
        if (getIsBelvaVoEnabled()) {
            return AdUtils.getCurrentTimestamp()
        }
        return try {
            val settingsManager = SettingsManager.instance
            val prefs = settingsManager.primitiveSettings
            val data = SdkSingleton.instance.applicationData

            // A missing resume key reads as 0, so the session duration becomes the full current
            // timestamp.
            val currentSessionDuration = prefs.getLong("last_app_resume_time", 0L).let { resume ->
                AdUtils.getCurrentTimestamp() - resume
            }

            // These are the same codes passed to the multi-mode maker elsewhere: 1 interstitial, 3
            // rewarded video, 5 mid puzzle. Any other code hits the else branch, whose return
            // exits the whole function with 0 and skips the addition.
            val baseTime = when (adType) {
                1 -> data.timeSinceLastIT
                3 -> data.timeSinceLastRV
                4 -> data.timeSinceLastAO
                5 -> data.timeSinceLastMP
                7 -> data.timeSinceLastSTA
                else -> return 0L
            }

            baseTime + currentSessionDuration
        } catch (e: Exception) {
            Logger2.e("AdmonMediation:", "getTimeSinceLastClose, caught exception " + e + " while getting time since last close for " + adType)
            0L
        }
    }


    /**
     * Grants ads consent to use.
     */
    fun grantConsent() {
        // Before initialization nothing changes, so consentGranted and the other components keep
        // their previous state.
        if(!SdkSingleton.instance.isInitialized()){
            return
        }
        Logger2.d("Mediation:", "grantConsent")
        // The flag is set before the forwarding below, so every later update sends true.
        consentGranted = true
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.grantConsent(true)
        }else{
            singleMediationDecisionMaker!!.grantConsent()
        }

        // The other consent holders are updated after the decision maker, using the value just
        // stored.
        CustomAdapterManager.instance.updateConsentStatus(consentGranted)
        SdkSingleton.instance.featureController.featurePlatform.setConsentStatus(consentGranted)
        SdkSingleton.instance.audioMediation.audioController.updateConsent(consentGranted)
    }

    fun hideBanner(): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "hideBanner")
        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.bannerController.hideBanner(true)
        }else{
            singleMediationDecisionMaker!!.hideBanner()
        }
    }

    /**
     * Initializes the ad mediation.
     * @param consentOnInitialize Indicates whether initial consent should be granted or not.
     */
    suspend fun initialize(consentOnInitialize: Boolean) {
        Logger2.d("Mediation:", "initialize")
        // The single path runs in a fixed order: mediation data, config download, config update,
        // mediation features, session config, optional custom adapter data, then mediation start.
        if (!getIsBelvaVoEnabled()){
            mediationData.initialize()
            val configDownloadManager = ConfigDownloadManager()
            configDownloadManager.initialize()
            // The download manager is initialized on the line above, so the config is read from it
            // after its own setup.
            mediationConfig.updateConfig(configDownloadManager)

            singleMediationDecisionMaker!!.initializeMediationFeatures()
            // maxController may be null, and the safe call then passes null into
            // updateSessionConfig.
            mediationConfig.updateSessionConfig(singleMediationDecisionMaker!!.maxController?.featureControllerInstance)
            // The external flow (MAX's custom adapter) starts with the user's MAX variants, before MAX does.
            if (SdkSingleton.instance.admonConfig.featureCustomAdapterEnabled()) CustomAdapterManager.instance.loadCustomAdapterData(SdkSingleton.instance.admonConfig.gameId(), AdUtils.getEnvString(), false,
                mediationConfig.bannerVariant, mediationConfig.interstitialVariant, mediationConfig.videoVariant, consentOnInitialize)

            singleMediationDecisionMaker!!.initializeMediation(consentOnInitialize)

            // Consent is recorded only after mediation has been initialized, and in the multi path
            // only after the decision maker's initialize.
            consentGranted = consentOnInitialize
        }else{
            // The multi path updates feature eligibility, downloads the ad unit JSON, then
            // initializes the decision maker.
            SdkSingleton.instance.featureController.updateFeatureEligibilityForBelvaVo()
            AdUnitJsonLoader.downloadAndSaveAdUnitJson()
            belvaVoDecisionMaker!!.initialize()

            // DalvaVel needs its feature flag, multi mode and a non-null decision maker, all read
            // through SdkSingleton.instance.mediation. Otherwise dalvaVelAds stays uninitialized.
            if(SdkSingleton.instance.admonConfig.featureDalvaVelEnabled() && SdkSingleton.instance.mediation.getIsBelvaVoEnabled() && SdkSingleton.instance.mediation.belvaVoDecisionMaker != null){
                SdkSingleton.instance.mediation.dalvaVelAds.initialize(SdkSingleton.instance.mediation.belvaVoDecisionMaker!!, SdkSingleton.instance.featureController.historicalClient)
            }

            consentGranted = consentOnInitialize
        }
    }

    fun isAdBreakScreenVisibleForSta(): Boolean {
        // Always false in multi mode. In single mode it is false whenever any link in the
        // controller chain is null.
        val isVisible = if (getIsBelvaVoEnabled()) {
            false
        } else {
            SdkSingleton.instance.mediation.singleMediationDecisionMaker!!
                .maxController
                ?.getMaxFeatureControllerInstance()
                ?.getMediationStaHandler()
                ?.isAdBreakScreenVisibleForSta() ?: false
        }
        return isVisible
    }


    /**
     * Checks if ads on screen can be shown.
     * Ad shown due to inactivity.
     */
    fun isAdsOnInactivityAvailable(): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "isAdsOnInactivityAvailable")
        // Ads on inactivity are offered only by the single-mediation path.
        return if (getIsBelvaVoEnabled()){
            false
        }else{
            singleMediationDecisionMaker!!.isAdsOnInactivityAvailable()
        }

    }

    /**
     * Checks if any full screen ad is actively playing on the screen.
     */
    fun isAnyFullScreenAdPlaying() : Boolean{
        // Unlike most methods, this one has no SDK initialization check before forwarding.
        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.isAnyFullScreenAdPlaying()
        }else{
            singleMediationDecisionMaker!!.isAnyFullScreenAdPlaying()
        }

    }

    /**
     * Checks if interstitial is available to be shown.
     */
    fun isInterstitialAvailable(userTriggered: Boolean): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "isInterstitialAvailable")

        // Code 1 requests interstitials. userTriggered reaches only the multi path and is ignored
        // by the single-mediation check.
        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.isAnyAdAvailable(1, userTriggered)
        }else{
            singleMediationDecisionMaker!!.isInterstitialAvailable()
        }
    }

    /**
     * Checks if mid puzzle ad is available to be shown.
     */
    fun isMidPuzzleAdAvailable(userTriggered: Boolean): Boolean{
        Logger2.d("Mediation:", "MidPuzzleAds: isMidPuzzleAdAvailable called with isUserTriggered: $userTriggered")

        if(!SdkSingleton.instance.isInitialized()){
            Logger2.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }


        // Code 5 requests mid puzzle ads in multi mode.
        if (getIsBelvaVoEnabled()){
            Logger2.d("Mediation:", "MidPuzzleAds: using belvaVoDecisionMaker flow")
            return belvaVoDecisionMaker!!.isAnyAdAvailable(5, userTriggered)
        }else{
            Logger2.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
            return singleMediationDecisionMaker!!.isMidPuzzleAdAvailable()
        }
    }

    /**
     * Checks if rewarded video is available to be shown.
     */
    fun isRewardedVideoAvailable(userTriggered: Boolean): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "isRewardedVideoAvailable")

        // Code 3 requests rewarded video in multi mode.
        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.isAnyAdAvailable(3, userTriggered)
        }else{
            singleMediationDecisionMaker!!.isRewardedVideoAvailable()
        }
    }

    /**
     * Checks if STA is available to be shown.
     */
    fun isScreenTransitionAdsAvailable(): Boolean{
        Logger2.d("Mediation:", "sta: isScreenTransitionAdsAvailable called")

        if(!SdkSingleton.instance.isInitialized()){
            Logger2.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }

        // Screen transition ads are offered only by single mediation.
        return if (getIsBelvaVoEnabled()){
            Logger2.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            false
        }else{
            Logger2.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
            singleMediationDecisionMaker!!.isScreenTransitionAdsAvailable()
        }
    }

    /**
     * To be called on app pause.
     */
    fun onAppPause(){
        // The flag changes first and mediation data is saved in both modes. Then the decision
        // maker, DalvaVel and the custom adapter manager are told of the pause.
        onAppActivity = false
        mediationData.saveData()
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.onAppPause()
        }else{
            singleMediationDecisionMaker!!.onAppPause()
        }
        dalvaVelAds.onAppPause()
        CustomAdapterManager.instance.onAppPause()
    }

    /**
     * To be called on app resume.
     */
    fun onAppResume(){
        // Resume mirrors pause except that mediation data and the custom adapter manager are not
        // touched.
        onAppActivity = true
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.onAppResume()
        }else{
            singleMediationDecisionMaker!!.onAppResume()
        }
        dalvaVelAds.onAppResume()
    }

    /**
     * Only single mediation handles puzzle clears. In multi mode the call has no effect.
     */
    fun onPuzzleClear(){
        if (!getIsBelvaVoEnabled()){
            singleMediationDecisionMaker!!.onPuzzleClear()
        }
    }

    /**
     * Revokes ads consent to use.
     */
    fun revokeConsent() {
        if(!SdkSingleton.instance.isInitialized()){
            return
        }
        Logger2.d("Mediation:", "revokeConsent")
        // Same order as grantConsent: store false, forward to the decision maker, then the other
        // consent holders.
        consentGranted = false
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.revokeConsent(true)
        }else{
            singleMediationDecisionMaker!!.revokeConsent()
        }

        CustomAdapterManager.instance.updateConsentStatus(consentGranted)

        SdkSingleton.instance.featureController.featurePlatform.setConsentStatus(consentGranted)
        SdkSingleton.instance.audioMediation.audioController.updateConsent(consentGranted)
    }

    /**
     * Forwards without any mode or initialization check.
     */
    fun setScreenAfterAppPause(screen: String){
        mediationData.setScreenAfterAppPause(screen)
    }

    /**
     * Will show ads on the screen in case of inactivity.
     */
    fun showAdsOnInactivity(): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "showAdsOnInactivity")

        return if (getIsBelvaVoEnabled()) {
            false
        } else{
            singleMediationDecisionMaker!!.showAdsOnInactivity()
        }
    }

    /**
     * Shows a banner if available.
     */
    fun showBanner(): Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }

        // During automation runs, a non-empty ShowBanner value other than "1" blocks the banner.
        // Example: "0" returns false, while "1" or an invalid string falls through to the normal
        // path.
        if(SdkSingleton.instance.isAutomationRunning){
            val showBanner = AutomationManager.instance.getPrimitiveUserData("ShowBanner")
            if (AdUtils.isValidString(showBanner) && showBanner != "1") {
                return false
            }
        }

        Logger2.d("Mediation:", "showBanner")

        // Code 2 requests a banner in multi mode.
        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.showAnyAdAvailable(2)
        }else{
            singleMediationDecisionMaker!!.showBanner()
        }
    }

    /**
     * Shows an interstitial if available.
     */
    fun showInterstitial() : Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "showInterstitial")

        return if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.showAnyAdAvailable(1)
        }else{
            singleMediationDecisionMaker!!.showInterstitial()
        }
    }

    /**
     * Shows the ad mediation debugger.
     */
    fun showMediationDebugger(){
        if(!SdkSingleton.instance.isInitialized()){
            return
        }
        Logger2.d("Mediation:", "showMediationDebugger")
        // The multi-mode debugger is opened with the argument 1.
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.showMediationDebugger(1)
        }else{
            singleMediationDecisionMaker!!.showMediationDebugger()
        }
    }

    /**
     * Shows a mid puzzle ad if available.
     */
    fun showMidPuzzleAds(): Boolean{
        Logger2.d("Mediation:", "MidPuzzleAds: showMidPuzzleAds called")

        if(!SdkSingleton.instance.isInitialized()){
            Logger2.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }

        return if (getIsBelvaVoEnabled()){
            Logger2.d("Mediation:", "MidPuzzleAds: using belvaVoDecisionMaker flow")
            belvaVoDecisionMaker!!.showAnyAdAvailable(5)
        }else{
            Logger2.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
            singleMediationDecisionMaker!!.showMidPuzzleAd()
        }
    }

    /**
     * Shows an rewarded video if available.
     */
    fun showRewardedVideo(): Boolean{
        // Delegates with an empty data string, so the trigger parameters are still set.
        return showRewardedVideo("")
    }

    /**
     * Shows an rewarded video if available.
     * The data is passed on as rewarded video trigger parameters.
     */
    fun showRewardedVideo(data: String) : Boolean{
        if(!SdkSingleton.instance.isInitialized()){
            return false
        }
        Logger2.d("Mediation:", "showRewardedVideo - data: $data")
        // The trigger parameters are set before any attempt to show, even when no ad ends up
        // playing.
        SdkSingleton.instance.featureController.rewardedVideoFeatureController.setRvTriggerParameters(data)

        val isPlayed : Boolean = if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.showAnyAdAvailable(3)
        }else{
            singleMediationDecisionMaker!!.showRewardedVideo()
        }

        // The cap and session counters grow only when the decision maker reports that a video
        // played.
        if(isPlayed){
            SdkSingleton.instance.applicationData.incrementCapRVCount()
            SdkSingleton.instance.applicationData.incrementSessionRVWatched()
        }

        return isPlayed
    }

    /**
     * Shows a sta if available.
     */
    suspend fun showScreenTransitionAds(): Boolean{
        Logger2.d("Mediation:", "sta: showScreenTransitionAds called")

        if(!SdkSingleton.instance.isInitialized()){
            Logger2.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }

        return if (getIsBelvaVoEnabled()){
            Logger2.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            false
        }else{
            Logger2.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
            singleMediationDecisionMaker!!.showScreenTransitionAds()
        }
    }

    /**
     * Passes all seven arguments straight to TrackingManager, so the caller supplies the event key
     * as k.
     */
    fun track(k: String, p: String, c: String, o : String, f : String, g : String, s : String){
        TrackingManager.instance.track(k, p, c, o, f, g, s)
    }

    /**
     * The same as track, with the event key fixed to ad_tracking_max.
     */
    fun trackAd(p: String, c: String, o: String, f : String, g : String, s : String){
        TrackingManager.instance.track("ad_tracking_max", p, c, o, f, g, s)
    }

    fun trackAdWithAdUnit(adUnit: AdUnit2, c: String, f: String, g: String, s: String) {
        // The second field is the name derived from the ad unit's game placement. The fourth field
        // is the current screen from applicationData instead of a caller value.
        TrackingManager.instance.track("ad_tracking_max", AdUtils.getNameForGamePlacement(adUnit.gamePlacement), c, SdkSingleton.instance.applicationData.screen, f, g, s)
    }

    fun trackConsent(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("consent", p, c, o, f, g, s)
    }

    fun trackConsentSdk(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("consent_sdk", p, c, o, f, g, s)
    }

    fun trackCreativeWithAdUnit(adUnit: AdUnit2, c: String, o: String, f: String, g: String, s: String) {
        // Uses the placement name like trackAdWithAdUnit but keeps the caller's o argument in the
        // fourth field.
        TrackingManager.instance.track("ad_tracking_creative", AdUtils.getNameForGamePlacement(adUnit.gamePlacement), c, o, f, g, s)
    }

    fun trackDebug(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("debug", p, c, o, f, g, s)
    }

    fun trackException(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("exception", p, c, o, f, g, s)
    }

    fun trackHealth(c: String, o: String, f: String, g: String, s: String) {
        // Sent only while health tracking is enabled, under ad_tracking_max with the fixed second
        // field "health".
        if(SdkSingleton.instance.isHealthTrackingEnabled) {
            TrackingManager.instance.track("ad_tracking_max", "health", c, o, f, g, s)
        }
    }

    fun trackILRD(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("max_ilrd", p, c, o, f, g, s)
    }

    fun trackId(p: String, c: String, o: String, f: String, g: String, s: String){
        TrackingManager.instance.track("ad_tracking_id", p, c, o, f, g, s)
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit2) {
        // The multi maker takes the ad type and name separately, while the single maker takes the
        // whole unit.
        if (getIsBelvaVoEnabled()){
            belvaVoDecisionMaker!!.updateNameToAdUnitMap(adUnit.mediationAdType, adUnit.name, adUnit)
        }else{
            singleMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit)
        }
    }

    /**
     * Adds the length of the last resume-to-pause session to all five time-since-last-close
     * counters, in either mode. Example: resume 1000 and pause 6000 add 5000 to each counter. If
     * pause is not later than resume, for example when both keys are missing and read 0, nothing
     * is added.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        val prefs = SettingsManager.instance.primitiveSettings

        val lastResumeTime = prefs.getLong("last_app_resume_time", 0L)
        val lastPauseTime = prefs.getLong("last_app_pause_time", 0L)

        // Calculate how long the user spent in the last session
        val sessionDuration = if (lastPauseTime > lastResumeTime) {
            lastPauseTime - lastResumeTime
        } else {
            0L
        }

        if (sessionDuration > 0) {
            val applicationData = SdkSingleton.instance.applicationData
            applicationData.timeSinceLastIT += sessionDuration
            applicationData.timeSinceLastRV += sessionDuration
            applicationData.timeSinceLastAO += sessionDuration
            applicationData.timeSinceLastMP += sessionDuration
            applicationData.timeSinceLastSTA += sessionDuration
        }
    }

    /**
     * Updates user identifier.
     */
    fun updateUserIdentifier(userId: String){
        if(!SdkSingleton.instance.isInitialized()){
            return
        }
        Logger2.d("Mediation:", "updateUserIdentifier")
        // In multi mode the user identifier is not passed on.
        if (getIsBelvaVoEnabled()){
            return
        }
        singleMediationDecisionMaker!!.updateUserIdentifier(userId)
    }

}
