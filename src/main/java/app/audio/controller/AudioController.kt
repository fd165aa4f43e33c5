package app.audio.controller

import ad.util.AppKeyProvider
import ad.util.Logger2
import ad.util.Utils as AdUtils
import adapter.MediationSource2Adapter
import app.admon2.AdmonSdk
import app.admon2.EvtaVioOdeeoApi
import app.admon2.PlatformProvider
import audio.evtavio.EvtaVioCachingAds
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Decides when an audio ad plays over the game and follows it until it closes.
 *
 * The runtime comes from "admon_audio_ads_var1" or "_var2", picked by the experiment
 * "admon_audio_ads" (see AudioAdsRuntime); without a valid runtime the user is not eligible and
 * nothing else happens. Experiment "admon_audio_caching" = 1 plays the ads through the decision
 * maker's audio caching (Evtavio source 7 and Odeeo source 2); otherwise Evtavio ads play directly
 * through the audio platform and report to evtaVioController.
 *
 * An ad is tried on a trigger screen (AdSettings.audioTriggerScreens) when the screen changes, or,
 * when the game sends a words UI variant, on the next word clear there. At most one ad plays per
 * puzzle: a puzzle clear on a trigger screen opens the next try, and a cancel by the user blocks
 * tries until then. A playing ad is closed when the game moves to a discontinue popup, or to a
 * screen that is neither a continue screen nor a trigger screen (when continue screens are set).
 */
class AudioController {
    val evtaVioController = EvtaVioController(this)

    @JvmName("evtaVioControllerRef")
    fun getEvtaVioController(): EvtaVioController = evtaVioController

    private val runtime = AudioAdsRuntime()
    private var runtimeData = ""
    private var eligibility = false
    private var cachingEnabled = false
    private var placementNamePlaying = ""
    private var networkPlaying = ""
    private var uiVariantPlaying = -1
    private var isAudioAdCanceledByUser = false
    private var adShownSinceReset = false
    private var pendingWordsVariant = -1

    private val audioPlatform: EvtaVioOdeeoApi by lazy { PlatformProvider.getAudioPlatform() }

    fun getAudioAdsEligibility(): Boolean = eligibility

    fun isAdPlaying(): Boolean = placementNamePlaying.isNotEmpty() && placementNamePlaying != SKIPPED

    private fun loadRuntime(): Boolean {
        val config = AdmonSdk.instance.admonConfig
        val runtime1 = config.getRuntime("admon_audio_ads_var1")
        val runtime2 = config.getRuntime("admon_audio_ads_var2")
        runtimeData = when (config.getExperimentVariant("admon_audio_ads")) {
            1 -> runtime1
            2 -> runtime2
            else -> ""
        }
        val loaded = AdUtils.isValidString(runtimeData) && runtime.loadRuntime(runtimeData)
        Logger2.d(TAG, "AudioController: runtime loaded = $loaded, $runtime")
        return loaded
    }

    suspend fun initialize(isColdStart: Boolean) {
        if (!loadRuntime()) {
            eligibility = false
            return
        }
        val sdk = AdmonSdk.instance
        cachingEnabled = sdk.admonConfig.getExperimentVariant("admon_audio_caching") == 1
        eligibility = true
        sdk.featureListeners?.updateAudioAdsGameSideRuntime(runtimeData)
        try {
            if (cachingEnabled) {
                // The mediation takes its consent later in the start (onStarted); the settings
                // hold the user's consent now.
                updateConsent(sdk.admonConfig.hasConsent())
                sdk.mediation.getDecisionMaker()?.initAudioCachingController()
            } else {
                audioPlatform.evtaVioInitialize(AppKeyProvider.evtaVioApiKey(), sdk.admonConfig.testMode())
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "AudioController: could not start the audio SDKs", e)
        }
        sdk.audioMediation.trackAd("init", if (isColdStart) "cold" else "warm",
            if (cachingEnabled) "caching" else "direct", runtimeData, "")
    }

    /**
     * Hands the user's consent to the audio caching's sources: at the start, then on each change
     * (AdmonMediation.grantConsent and revokeConsent). Ads played directly through Evtavio take none.
     */
    fun updateConsent(granted: Boolean) {
        if (!cachingEnabled) return
        if (granted) {
            EvtaVioCachingAds.grantConsent()
            MediationSource2Adapter.grantConsent()
        } else {
            EvtaVioCachingAds.revokeConsent()
            MediationSource2Adapter.revokeConsent()
        }
    }

    /**
     * Adds "aud" to the session data while the user is eligible: caching on (1/0), ads this
     * session, ads today, cooldown.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!eligibility) return data
        return try {
            val audioData = AdmonSdk.instance.audioMediation.audioMediationData
            val aud = buildJsonObject {
                put("ac", JsonPrimitive(if (cachingEnabled) 1 else 0))
                put("as", JsonPrimitive(audioData?.adsShownInSession ?: 0))
                put("ad", JsonPrimitive(audioData?.getAdsShownTodayCount() ?: 0))
                put("acd", JsonPrimitive(runtime.cooldown))
            }
            val sessionData = data.toMutableMap()
            sessionData["aud"] = aud
            JsonObject(sessionData)
        } catch (e: Exception) {
            Logger2.e(TAG, "AudioController: error in sending session data", e)
            data
        }
    }

    /**
     * Pauses (false) or resumes (true) the audio SDKs with the app, so a playing ad stops while
     * the app is in the background.
     */
    fun handleActivityState(isResumed: Boolean) {
        try {
            if (cachingEnabled) {
                if (isResumed) {
                    EvtaVioCachingAds.onResume()
                    MediationSource2Adapter.onResume()
                } else {
                    EvtaVioCachingAds.onPause()
                    MediationSource2Adapter.onPause()
                }
            } else if (evtaVioController.sdkInitialized) {
                if (isResumed) audioPlatform.evtaVioResumeAd() else audioPlatform.evtaVioPauseAd()
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "AudioController: could not pass the app state to the audio SDKs", e)
        }
    }

    fun resetAudioAdsParams() {
        adShownSinceReset = false
        isAudioAdCanceledByUser = false
        pendingWordsVariant = -1
    }

    fun setIsAudioAdCanceledByUser() {
        isAudioAdCanceledByUser = true
        AdmonSdk.instance.audioMediation.audioMediationData?.onAdCanceledByUser()
        AdmonSdk.instance.audioMediation.trackAdWithNetwork(networkPlaying, "canceled_by_user", screenPuzzle())
        if (isAdPlaying()) forceCloseAd()
    }

    fun onScreenChange(gridCellOverlapClearedUiVariant: Int, gridCellOverlapClearedUiVariantOnWords: Int) {
        val screen = AdmonSdk.instance.applicationData.getScreen()
        if (isAdPlaying()) {
            if (shouldDiscontinue(screen)) {
                AdmonSdk.instance.audioMediation.trackAdWithNetwork(networkPlaying, "discontinued", screen)
                forceCloseAd()
            }
            return
        }
        pendingWordsVariant = -1
        if (!isTriggerScreen(screen)) return
        if (gridCellOverlapClearedUiVariantOnWords >= 0) {
            pendingWordsVariant = gridCellOverlapClearedUiVariantOnWords
            return
        }
        tryShowAd(gridCellOverlapClearedUiVariant, "screen_change")
    }

    fun onWordClear(gridCellOverlapClearedUiVariantOnWords: Int) {
        val uiVariant =
            if (gridCellOverlapClearedUiVariantOnWords >= 0) gridCellOverlapClearedUiVariantOnWords else pendingWordsVariant
        if (uiVariant < 0 || isAdPlaying()) return
        if (!isTriggerScreen(AdmonSdk.instance.applicationData.getScreen())) return
        pendingWordsVariant = -1
        tryShowAd(uiVariant, "word_clear")
    }

    fun setPlacementNamePlaying(placementName: String) {
        placementNamePlaying = placementName
    }

    /**
     * Called once an audio ad has started playing.
     */
    fun afterAudioAdView() {
        val audio = AdmonSdk.instance.audioMediation
        networkPlaying = placementNamePlaying
        audio.audioMediationData?.onAdShown()
        AdmonSdk.instance.audioMediationListeners?.onAudioAdDisplayed()
        AdmonSdk.instance.featureListeners?.showAudioAdToasterOnStart(
            uiVariantPlaying,
            audio.audioMediationData?.adsShownInSession ?: 0
        )
        audio.trackAdWithNetwork(networkPlaying, "view", uiVariantPlaying.toString())
    }

    /**
     * Called once an audio ad has closed, after setPlacementNamePlaying("") or ("skipped"). The
     * close starts the cooldown.
     */
    fun afterAudioAdClose() {
        val audio = AdmonSdk.instance.audioMediation
        val skipped = placementNamePlaying == SKIPPED
        placementNamePlaying = ""
        val applicationData = AdmonSdk.instance.applicationData
        applicationData.setLastAudioCloseTimestamp(AdUtils.getCurrentTimestamp())
        applicationData.setTimeSinceLastAudio(0)
        AdmonSdk.instance.audioMediationListeners?.onAudioAdClosed()
        AdmonSdk.instance.featureListeners?.showAudioAdToasterOnEnd(uiVariantPlaying)
        audio.trackAdWithNetwork(networkPlaying, if (skipped) "skipped" else "closed", uiVariantPlaying.toString())
        audio.audioMediationData?.saveData()
        uiVariantPlaying = -1
        networkPlaying = ""
    }

    private fun forceCloseAd() {
        try {
            if (cachingEnabled) {
                when (placementNamePlaying) {
                    EVTAVIO -> EvtaVioCachingAds.forceCloseAd()
                    ODEEO -> MediationSource2Adapter.forceCloseAd()
                }
            } else {
                audioPlatform.evtaVioForceCloseAd()
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "AudioController: could not close the audio ad", e)
        }
    }

    private fun matches(screenSets: Array<String>?, screen: String): Boolean =
        screen.isNotEmpty() && screenSets != null && screenSets.any { it.contains(screen) }

    private fun isTriggerScreen(screen: String): Boolean =
        matches(AdmonSdk.instance.admonConfig.getAudioTriggerScreens(), screen)

    private fun shouldDiscontinue(screen: String): Boolean {
        val config = AdmonSdk.instance.admonConfig
        if (matches(config.getAudioDiscontinuePopups(), screen)) return true
        val continueScreens = config.getAudioContinueScreens()
        if (continueScreens.isNullOrEmpty()) return false
        return !matches(continueScreens, screen) && !isTriggerScreen(screen)
    }

    private fun screenPuzzle(): String {
        val applicationData = AdmonSdk.instance.applicationData
        return applicationData.getScreen() + "@" + applicationData.getPuzzle()
    }

    /**
     * The first reason an audio ad may not play now, or null when it may.
     */
    private fun triggerFailReason(): String? {
        val sdk = AdmonSdk.instance
        val audioData = sdk.audioMediation.audioMediationData
        return when {
            !eligibility -> "not_eligible"
            isAdPlaying() -> "ad_playing"
            isAudioAdCanceledByUser -> "canceled_by_user"
            adShownSinceReset -> "shown_this_puzzle"
            sdk.applicationData.getPuzzle() < runtime.startPuzzle -> "start_puzzle"
            runtime.cooldown >= 0 && sdk.audioMediation.getTimeSinceLastAudio() < runtime.cooldown -> "cooldown"
            runtime.sessionCap >= 0 && (audioData?.adsShownInSession ?: 0) >= runtime.sessionCap -> "session_cap"
            runtime.dailyCap >= 0 && (audioData?.getAdsShownTodayCount() ?: 0) >= runtime.dailyCap -> "daily_cap"
            runtime.cancelCap >= 0 && (audioData?.getCancelsTodayCount() ?: 0) >= runtime.cancelCap -> "cancel_cap"
            sdk.mediation.isAnyFullScreenAdPlaying() -> "full_screen_ad"
            sdk.featureListeners?.isGameSpecificAudioTriggerFail() == true -> "game_side"
            else -> null
        }
    }

    private fun tryShowAd(uiVariant: Int, trigger: String): Boolean {
        val audio = AdmonSdk.instance.audioMediation
        val failReason = triggerFailReason()
        if (failReason != null) {
            audio.trackAd("trigger_fail", screenPuzzle(), failReason, trigger, uiVariant.toString())
            return false
        }
        // Set before the show: a start callback may arrive before the show call returns.
        uiVariantPlaying = uiVariant
        val shown = try {
            if (cachingEnabled) {
                EvtaVioCachingAds.updateUiVariant(uiVariant)
                MediationSource2Adapter.updateUiVariant(uiVariant)
                AdmonSdk.instance.mediation.getDecisionMaker()?.showAnyAdAvailable(CACHING_SOURCE) == true
            } else {
                audioPlatform.evtaVioIsAdAvailable() && audioPlatform.evtaVioShow(uiVariant)
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "AudioController: show failed", e)
            false
        }
        audio.trackAd("show_request", screenPuzzle(), if (shown) "1" else "0", trigger, uiVariant.toString())
        if (shown) {
            adShownSinceReset = true
        } else if (!isAdPlaying()) {
            uiVariantPlaying = -1
        }
        return shown
    }

    companion object {
        private const val TAG = "Audio:"
        private const val SKIPPED = "skipped"
        private const val EVTAVIO = "evtavio"
        private const val ODEEO = "odeeo"
        /** The decision maker's mediation source for the audio caching controller. */
        private const val CACHING_SOURCE = 6
    }
}
