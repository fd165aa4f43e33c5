/*
 * Connects app lifecycle and game events to one AudioController, and sends audio ad tracking
 * events. initialize must run first: it sets isInitialized only when the audio ad feature is
 * enabled and the user has no no-ads status, and until then every lifecycle and game hook returns
 * early. Those hooks also return early when the controller reports the audio ads as not eligible.
 * Time since the last audio is kept as a stored accumulator in the application data plus a live
 * span, and the tracking methods run without either check.
 */
package app.audio

import `in`.mellavo.admon.util.tracking.TrackingManager
import ad.util.Utils as AdUtils
import ad.util.Logger2 as Logger
import app.admon.data.AudioMediationData
import app.admon.settings.HistoricalClient as SettingsManager
import app.admon2.AdmonSdk
import app.audio.controller.AudioController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.max

class AudioManager2 {
    /**
     * Set to true only as the last step of initialize and never reset in this class.
     */
    var isInitialized = false
    /**
     * Stays null until initialize passes its feature checks.
     */
    var audioMediationData: AudioMediationData? = null
    val audioController = AudioController()

    /**
     * The audioController property already gets a JVM getter named getAudioController, so this
     * explicit function needs another JVM name to avoid a signature clash.
     */
    @JvmName("audioControllerRef")
    fun getAudioController(): AudioController = audioController

    fun getSessionData(data: JsonObject): JsonObject {
        return audioController.getSessionData(data)
    }

    /**
     * Returns the stored accumulated time plus the live span since the later of the last app
     * resume and the last audio close, in the same units as the timestamps.
     */
    fun getTimeSinceLastAudio(): Long {
        var timeSinceLastAudio = 0L
        try {
            val primitiveSettings = SettingsManager.instance.primitiveSettings
            val globalApplicationData = AdmonSdk.instance.applicationData
            val storedTimeSinceLastAudio = globalApplicationData.getTimeSinceLastAudio()
            // Count from whichever happened later: the last app resume or the last audio close
            val referenceTimestamp = max(
                primitiveSettings.getLong("last_app_resume_time", 0),
                globalApplicationData.getLastAudioCloseTimestamp()
            )
            // Example: stored 30000, resume at 1000, audio close at 5000, now 9000 gives 9000 -
            // 5000 + 30000 = 34000.
            timeSinceLastAudio = AdUtils.getCurrentTimestamp() - referenceTimestamp + storedTimeSinceLastAudio
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Audio:", "getTimeSinceLastClose, " +
                        "caught exception while getting " +
                        "time since last close for audio", e
            )
        }
        // Stays 0 if reading the settings or application data throws.
        return timeSinceLastAudio
    }

    suspend fun initialize(isColdStart: Boolean) {
        if (!AdmonSdk.instance.admonConfig.featureAudioAdsEnabled()
            || AdmonSdk.instance.featureController.historicalClient.getUserNoAdsStatus()
        ) return
        // The mediation data is assigned before isInitialized is set, so the guarded hooks always
        // see it non-null.
        audioMediationData = AudioMediationData()
        audioController.initialize(isColdStart)
        // Set only after the controller's initialize returns, so the flag stays false if that call
        // throws.
        isInitialized = true
    }

    fun onAppPause() {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) return
        // Mediation data is saved before the controller is told the activity went to the
        // background.
        audioMediationData!!.saveData()
        audioController.handleActivityState(false)
    }

    fun onAppResume() {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) return
        audioController.handleActivityState(true)
    }

    /**
     * The controller parameters are reset only if the current screen is in one of the configured
     * trigger screen sets. The return after the first match means at most one reset per call.
     */
    fun onPuzzleClear() {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) return
        val screen = AdmonSdk.instance.applicationData.getScreen()
        for (screenSet in AdmonSdk.instance.admonConfig.audioTriggerScreens) {
            if (screenSet.contains(screen)) {
                audioController.resetAudioAdsParams()
                return
            }
        }
    }

    fun setIsAudioAdCanceledByUser() {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) return
        audioController.setIsAudioAdCanceledByUser()
    }

    /**
     * The second tracking field is fixed to "audio" here, while the six-argument overload lets the
     * caller pass it.
     */
    fun trackAd(c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.getInstance().track(
            "ad_tracking_audio",
            "audio",
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Builds the fourth field as screen@puzzle, for example screen "home" and puzzle "12" give
     * "home@12". The network goes in the sixth field and the last field is empty.
     */
    fun trackAdWithNetwork(network: String, c: String, f: String) {
        val screenPuzzle =
            AdmonSdk.instance.applicationData.getScreen() + "@" + AdmonSdk.instance.applicationData.getPuzzle()
        TrackingManager.getInstance().track(
            "ad_tracking_audio",
            "audio",
            c,
            screenPuzzle,
            f,
            network,
            ""
        )
    }

    /**
     * Builds a dotted network.screen.puzzle label and sends the revenue as the Double's default
     * string, for example 0.0125 becomes "0.0125".
     */
    fun trackILRDWithNetwork(
        networkName: String,
        placementId: String,
        o: String,
        g: String,
        revenue: Double
    ) {
        val adMonRevenue = "$networkName.${AdmonSdk.instance.applicationData.getScreen()}.${AdmonSdk.instance.applicationData.getPuzzle()}"
        TrackingManager.getInstance().track(
            "audio_ilrd",
            placementId,
            "audio",
            o,
            adMonRevenue,
            g,
            "$revenue"
        )
    }

    fun trackAd(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.getInstance().track(
            "ad_tracking_audio",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Same as the three-argument overload, except the caller supplies the last field instead of an
     * empty string.
     */
    fun trackAdWithNetwork(
        network: String,
        c: String,
        f: String,
        s: String,
    ) {
        val screenPuzzle =
            AdmonSdk.instance.applicationData.getScreen() + "@" + AdmonSdk.instance.applicationData.getPuzzle()
        TrackingManager.getInstance().track(
            "ad_tracking_audio",
            "audio",
            c,
            screenPuzzle,
            f,
            network,
            s
        )
    }

    /**
     * Adds the last foreground span to the stored accumulator, but only when the recorded pause is
     * later than the recorded resume.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        try {
            val primitiveSettings = SettingsManager.instance.primitiveSettings
            val globalApplicationData = AdmonSdk.instance.applicationData
            val lastAppResumeTimestamp =
                primitiveSettings.getLong("last_app_resume_time", 0)
            val lastAppPauseTimestamp =
                primitiveSettings.getLong("last_app_pause_time", 0)
            if (lastAppPauseTimestamp - lastAppResumeTimestamp > 0) {
                // Example: resume 1000, audio close 4000, pause 10000 adds 10000 - 4000 = 6000.
                val timeDiff = lastAppPauseTimestamp - max(
                    lastAppResumeTimestamp,
                    globalApplicationData.getLastAudioCloseTimestamp()
                )
                globalApplicationData.setTimeSinceLastAudio(globalApplicationData.getTimeSinceLastAudio() + timeDiff)
            }
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Audio:", "getTimeSinceLastClose, " +
                        "caught exception while updating " +
                        "time since last close for audio", e
            )
        }
    }

    /**
     * Reads two optional integers from the screen data and passes them to the controller.
     */
    fun onScreenChange(data: JsonObject) {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) {
            return
        }
        try {
            // An absent first key leaves 0, while a present value that is null or not an integer
            // becomes -1.
            var gridCellOverlapClearedUiVariant = 0
            var gridCellOverlapClearedUiVariantOnWords = -1
            if (data.containsKey("gridCellOverlapClearedUiVariant")) {
                gridCellOverlapClearedUiVariant = data["gridCellOverlapClearedUiVariant"]?.jsonPrimitive?.intOrNull ?: -1
            }
            if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                gridCellOverlapClearedUiVariantOnWords = data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1
            }
            // If a value is an object or array, jsonPrimitive throws, the exception is logged and
            // the controller is not called.
            audioController.onScreenChange(gridCellOverlapClearedUiVariant, gridCellOverlapClearedUiVariantOnWords)
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Audio:",
                "Could not parse data on screen change", e
            )
        }
    }

    /**
     * Unlike onScreenChange, the value here is -1 both when the key is absent and when the value
     * is not an integer.
     */
    fun onWordClear(data: JsonObject) {
        if (!isInitialized || !audioController.getAudioAdsEligibility()) return
        try {
            var gridCellOverlapClearedUiVariantOnWords = -1
            if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                gridCellOverlapClearedUiVariantOnWords = data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1
            }
            audioController.onWordClear(gridCellOverlapClearedUiVariantOnWords)
        } catch (e: java.lang.Exception) {
            Logger.e("Audio:", "Could not parse data on word clear", e)
        }
    }
}
