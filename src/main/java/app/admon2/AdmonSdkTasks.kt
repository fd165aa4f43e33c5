package app.admon2

import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.Utils as AdUtils
import android.os.Handler
import android.os.Looper
import app.admon.settings.HistoricalClient as SettingsManager
import app.health.IntegrationStatus
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The work behind AdmonSdk's calls that runs in coroutines: the start-up, the game's events and
 * the app's pauses and resumes.
 */
object AdmonSdkTasks {

    private const val TAG = "AdmonSdk:"

    /**
     * The job of the last game event. Each event's job waits for the one before it, so the events
     * are handled one after another, in the order they came.
     */
    private var lastAction: Job? = null

    /** Set on a pause; the first screen change after it is the screen after the app pause. */
    @Volatile
    private var screenAfterPausePending = false

    fun start(sdk: AdmonSdk) {
        CoroutineLauncher.launchDefault({
            val config = sdk.admonConfig
            TrackingManager.instance.initialize()
            sdk.featureController.initialize()
            sdk.mediation.initialize(config.hasConsent())
            sdk.audioMediation.initialize(true)
            sdk.onStarted()
            checkAndSetAppResumeParams(sdk)
            if (config.testMode()) {
                IntegrationStatus.checkConfigIntegrationStatus()
                IntegrationStatus.checkListenerIntegrationStatus()
            }
            val sessionData = sdk.audioMediation.getSessionData(
                sdk.featureController.getSessionData(buildJsonObject { })
            ).toString()
            Logger2.d(TAG, "initialized")
            onMainThread { sdk.mediationListeners?.onInitialized(sessionData) }
        }, { e ->
            Logger2.e(TAG, "initialization failed", e)
            sdk.onStartFailed()
            try {
                sdk.admonConfig?.logException(e)
            } catch (ignored: Exception) {
            }
            onMainThread { sdk.mediationListeners?.onInitializationFailed() }
        })
    }

    fun onAction(sdk: AdmonSdk, json: String) {
        val data: JsonObject = try {
            Json.parseToJsonElement(json).jsonObject
        } catch (e: Exception) {
            Logger2.e(TAG, "onAction: not a JSON object: $json", e)
            return
        }
        val action = try {
            data["action"]?.jsonPrimitive?.contentOrNull ?: ""
        } catch (e: Exception) {
            ""
        }
        synchronized(this) {
            val previous = lastAction
            lastAction = CoroutineLauncher.launchDefault({
                previous?.join()
                when {
                    action == "onScreenChange" || data.containsKey("currScreen") -> onScreenChange(sdk, data)
                    action == "onPuzzleClear" || data.containsKey("isFreshPuzzleClear") ||
                            data.containsKey("puzzleType") || data.containsKey("puzzleTime") -> onPuzzleClear(sdk, data)
                    action == "onPurchase" || data.containsKey("purchaseAmount") ||
                            data.containsKey("isSubscription") || data.containsKey("inab") ->
                        sdk.featureController.onPurchase(data)
                    action == "adOpportunity" || data.containsKey("adType") || data.containsKey("coolDownStatus") ->
                        sdk.featureController.onAdOpportunity(data)
                    action == "onPopupDismissed" || data.containsKey("popup") ->
                        sdk.featureController.onPopupDismissed(data)
                    action == "onWordClear" || data.containsKey("gridCellOverlapClearedUiVariantOnWords") ->
                        sdk.audioMediation.onWordClear(data)
                    else -> Logger2.w(TAG, "onAction: no part takes $json")
                }
            }, { e -> Logger2.e(TAG, "onAction failed for $json", e) })
        }
    }

    /**
     * The screen-transition feature compares against the screen stored so far, so the new screen
     * is stored after it and before audio ads and the inactivity feature look at it.
     */
    private suspend fun onScreenChange(sdk: AdmonSdk, data: JsonObject) {
        val screen = data["currScreen"]?.jsonPrimitive?.contentOrNull ?: ""
        sdk.featureController.onScreenChange(data)
        sdk.applicationData.setScreen(screen)
        sdk.featureController.onScreenChange()
        sdk.audioMediation.onScreenChange(data)
        if (screenAfterPausePending && AdUtils.isValidString(screen)) {
            screenAfterPausePending = false
            sdk.mediation.setScreenAfterAppPause(screen)
        }
    }

    private fun onPuzzleClear(sdk: AdmonSdk, data: JsonObject) {
        sdk.featureController.onPuzzleClear(data)
        sdk.mediation.onPuzzleClear()
        sdk.audioMediation.onPuzzleClear()
    }

    fun onAppPause(sdk: AdmonSdk, isFinishing: Boolean) {
        if (!sdk.isInitialized) return
        try {
            sdk.applicationData.appPause = true
            screenAfterPausePending = true
            sdk.checkAndSetAppPauseParams()
            sdk.mediation.onAppPause()
            sdk.featureController.onAppPause(isFinishing)
            sdk.audioMediation.onAppPause()
            sdk.applicationData.saveData()
            // What is still unsent goes out in the background, also when the process is stopped.
            TrackingManager.instance.syncManager.scheduleBackgroundSync()
        } catch (e: Exception) {
            Logger2.e(TAG, "onAppPause failed", e)
        }
    }

    fun onAppResume(sdk: AdmonSdk, fromBackground: Boolean) {
        if (!sdk.isInitialized) return
        try {
            sdk.applicationData.appPause = false
            sdk.checkAndSetAppResumeParams()
            sdk.mediation.onAppResume()
            sdk.featureController.onAppResume(fromBackground)
            sdk.audioMediation.onAppResume()
        } catch (e: Exception) {
            Logger2.e(TAG, "onAppResume failed", e)
        }
    }

    fun checkAndSetAppPauseParams(sdk: AdmonSdk) {
        try {
            SettingsManager.instance.primitiveSettings.putLong("last_app_pause_time", AdUtils.getCurrentTimestamp())
            sdk.mediation.updateTimeSinceLastCloseOfEligibleAds()
            sdk.audioMediation.updateTimeSinceLastCloseOfEligibleAds()
            sdk.applicationData.saveData()
        } catch (e: Exception) {
            Logger2.e(TAG, "checkAndSetAppPauseParams failed", e)
        }
    }

    fun checkAndSetAppResumeParams(sdk: AdmonSdk) {
        try {
            SettingsManager.instance.primitiveSettings.putLong("last_app_resume_time", AdUtils.getCurrentTimestamp())
        } catch (e: Exception) {
            Logger2.e(TAG, "checkAndSetAppResumeParams failed", e)
        }
    }

    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }
}
