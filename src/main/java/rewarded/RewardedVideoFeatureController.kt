package rewarded

import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.interstitial.InterstitialSurfacing
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "Feature:"

/**
 * The rewarded-video features and the ad-surfacing values the game paces its ads with:
 * - reduced rewarded video and rewarded caching (their own parts);
 * - grant approval: the data the game gets when a rewarded video shows (the trigger parameters the
 *   game passed with its show call, and the rv-after-reward offer);
 * - rv after reward: after a rewarded video, the game may offer another one, up to a number per
 *   session;
 * - rewarded cooldown for payers: after a completed rewarded video a payer waits a number of puzzle
 *   clears before the next one; the game is told the clears left;
 * - interstitial surfacing: its values go into the session data until the game reports it has the
 *   ad-surfacing values.
 */
class RewardedVideoFeatureController {
    val reducedRewardedVideo = ReducedRewardedVideo()
    val rvCaching = RvCaching()
    private val interstitialSurfacing = InterstitialSurfacing()

    private var rvTriggerParameters = ""
    private var adSurfacingValuesReceived = false

    private var rvAfterRewardEnabled = false
    private var rvAfterRewardValue = 0
    private var rvAfterRewardMaxPerSession = 0
    private var rvAfterRewardOffered = 0

    private var coolDownPayersEnabled = false
    private var coolDownPuzzles = 0
    private var coolDownPuzzlesLeft = 0

    suspend fun initialize() {
        val adConfig = AdmonSdk.getInstance().admonConfig
        reducedRewardedVideo.initialize()
        rvCaching.initialize()
        if (adConfig.featureAdSurfacingInterstitialEnabled()) interstitialSurfacing.initialize()
        if (adConfig.featureRVAfterReward()) loadRvAfterReward()
        if (adConfig.featureRVCoolDownPayersEnabled()) loadCoolDownPayers()
    }

    /**
     * Experiment "admon_rv_after_reward" picks runtime "admon_rv_after_reward_var1/var2":
     * "offerValue:maxPerSession", e.g. "20:2".
     */
    private fun loadRvAfterReward() {
        val runtime = FeatureRuntime.forVariant("admon_rv_after_reward") ?: return
        try {
            val parts = runtime.split(":")
            if (AdUtils.isValidString(runtime) && parts.size >= 2) {
                rvAfterRewardValue = parts[0].toInt()
                rvAfterRewardMaxPerSession = parts[1].toInt()
                rvAfterRewardEnabled = rvAfterRewardValue > 0 && rvAfterRewardMaxPerSession > 0
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "RVAfterReward: could not read runtime $runtime", e)
        }
        FeatureHealth.checkRuntime("RVAfterReward", rvAfterRewardEnabled, runtime, "$rvAfterRewardValue:$rvAfterRewardMaxPerSession")
    }

    /**
     * Experiment "admon_rv_cooldown_payers" picks runtime "admon_rv_cooldown_payers_var1/var2": the
     * number of puzzle clears a payer waits after a completed rewarded video, e.g. "3".
     */
    private fun loadCoolDownPayers() {
        val runtime = FeatureRuntime.forVariant("admon_rv_cooldown_payers") ?: return
        coolDownPuzzles = runtime.trim().toIntOrNull() ?: 0
        coolDownPayersEnabled = coolDownPuzzles > 0
        FeatureHealth.checkRuntime("RVCoolDownPayers", coolDownPayersEnabled, runtime, coolDownPuzzles.toString())
    }

    /**
     * Keeps the parameters the game passed with its show call, for the grant-approved data of the
     * rewarded video that follows.
     */
    fun setRvTriggerParameters(data: String) {
        rvTriggerParameters = data
    }

    /**
     * A rewarded video ended: displayFailed is true when it could not be shown. A shown one starts
     * a payer's cooldown. Answers the trigger parameters the video was shown with, as its summary.
     */
    fun onRewardedVideoCompleted(displayFailed: Boolean): String {
        Logger2.d(TAG, "RewardedVideoFeatureController: onRewardedVideoCompleted displayFailed $displayFailed")
        val summary = rvTriggerParameters
        rvTriggerParameters = ""
        if (displayFailed) return summary
        if (coolDownPayersEnabled && AdmonSdk.getInstance().applicationData.payerStatus) {
            coolDownPuzzlesLeft = coolDownPuzzles
            sendCoolDownPayersData()
        }
        return summary
    }

    fun onPuzzleClear() {
        if (coolDownPuzzlesLeft <= 0) return
        coolDownPuzzlesLeft--
        sendCoolDownPayersData()
    }

    /**
     * The game closed a popup; for the rv-after-reward popup ("popup": "rvAfterReward") the offer
     * counts against the session's limit.
     */
    fun onPopupDismissed(data: JsonObject) {
        try {
            val popup = data["popup"]?.jsonPrimitive?.contentOrNull ?: return
            if (popup != "rvAfterReward") return
            rvAfterRewardOffered++
            TrackingManager.instance.track(
                "ad_tracking_max", "w2e", "rv_after_reward_popup",
                data["action"]?.jsonPrimitive?.contentOrNull ?: "", rvAfterRewardOffered.toString(), "", ""
            )
        } catch (e: Exception) {
            Logger2.e(TAG, "RewardedVideoFeatureController: could not read the dismissed popup", e)
        }
    }

    fun setAdSurfacingValuesReceived() {
        adSurfacingValuesReceived = true
    }

    /**
     * Adds "rvt" (the trigger parameters, as JSON when they are JSON) and, while the offer is
     * open, "rar" (the rv-after-reward value) to data.
     */
    fun getGrantApprovedData(data: JsonObject): JsonObject {
        val grantMap = data.toMutableMap()
        if (AdUtils.isValidString(rvTriggerParameters)) {
            grantMap["rvt"] = try {
                Json.parseToJsonElement(rvTriggerParameters)
            } catch (e: Exception) {
                JsonPrimitive(rvTriggerParameters)
            }
        }
        if (isRvAfterRewardOpen()) {
            grantMap["rar"] = JsonPrimitive(rvAfterRewardValue)
        }
        return JsonObject(grantMap)
    }

    fun getSessionData(data: JsonObject): JsonObject {
        var sessionData = data
        if (!adSurfacingValuesReceived) {
            sessionData = interstitialSurfacing.getSessionData(sessionData)
        }
        if (!reducedRewardedVideo.isFeatureEnabled && !isRvAfterRewardOpen() && !coolDownPayersEnabled) {
            return sessionData
        }
        val sessionMap = sessionData.toMutableMap()
        sessionMap["rvf"] = buildJsonObject {
            put("rrv", JsonPrimitive(if (reducedRewardedVideo.isFeatureEnabled) 1 else 0))
            if (isRvAfterRewardOpen()) put("rar", JsonPrimitive(rvAfterRewardValue))
            if (coolDownPayersEnabled) put("cdp", JsonPrimitive(coolDownPuzzlesLeft))
        }
        return JsonObject(sessionMap)
    }

    private fun isRvAfterRewardOpen(): Boolean =
        rvAfterRewardEnabled && rvAfterRewardOffered < rvAfterRewardMaxPerSession

    private fun sendCoolDownPayersData() {
        val data = buildJsonObject { put("cd", JsonPrimitive(coolDownPuzzlesLeft)) }
        AdmonSdk.getInstance().featureListeners?.rvCoolDownPayersData(data.toString())
    }
}
