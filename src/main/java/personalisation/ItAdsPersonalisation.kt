package personalisation

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime
import feature.personalisation.AdPersonalisationBuckets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "Feature:"

/**
 * Interstitial personalisation: picks the interstitial cooldown, puzzle interval and frequency
 * switches for the user's buckets (AdPersonalisationBuckets: calendar day, average clear time and
 * active days of the last week) and hands them to the game in the session data ("itap"), together
 * with the puzzles cleared since the last interstitial, which survives restarts through the saved
 * feature state.
 */
class ItAdsPersonalisation {
    private val buckets = AdPersonalisationBuckets()
    private var featureEnabled = false
    private var puzzlesSinceLastIt = 0

    /**
     * Experiment "admon_it_ads_personalisation" picks runtime
     * "admon_it_ads_personalisation_var1/var2" in the layout AdPersonalisationBuckets reads.
     */
    suspend fun initialize() {
        val runtime = FeatureRuntime.forVariant("admon_it_ads_personalisation") ?: run {
            Logger2.d(TAG, "itAdPersonalisation: feature in control")
            return
        }
        val historicalClient = AdmonSdk.getInstance().featureController.historicalClient
        buckets.setPuzzleData(
            historicalClient.getPuzzleClearDetailsLastNDays(
                AdUtils.getDMinusNthDayMidnightTimestamp(7),
                AdUtils.getDMinusNthDayMidnightTimestamp(1),
                "main"
            )
        )
        featureEnabled = buckets.loadRuntimes(runtime)
        FeatureHealth.checkRuntime("ItAdsPersonalisation", featureEnabled, runtime, buckets.toString())
        FeatureHealth.checkEligibility("ItAdsPersonalisation", featureEnabled, "", "")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (!featureEnabled) return data
        val sessionMap = data.toMutableMap()
        sessionMap["itap"] = buildJsonObject {
            put("cd", JsonPrimitive(buckets.coolDownTime))
            put("pi", JsonPrimitive(buckets.puzzleInterval))
            put("fis", JsonPrimitive(if (buckets.frequencyIncSwitch) 1 else 0))
            put("fls", JsonPrimitive(if (buckets.frequencyLogicSwitch) 1 else 0))
            put("psli", JsonPrimitive(puzzlesSinceLastIt))
        }
        return JsonObject(sessionMap)
    }

    /** Restores the saved state (the object saveData's keys were written to). */
    fun loadData(data: JsonObject) {
        val saved = data[PUZZLES_SINCE_LAST_IT_KEY] ?: return
        puzzlesSinceLastIt = saved.jsonPrimitive.intOrNull
            ?: saved.jsonPrimitive.content.toIntOrNull() ?: 0
    }

    /** An interstitial showed on the main puzzle placement: the count starts again. */
    fun resetParameters() {
        puzzlesSinceLastIt = 0
    }

    fun onPuzzleClear(puzzleType: String) {
        if (!featureEnabled || !AdUtils.isValidString(puzzleType)) return
        puzzlesSinceLastIt++
    }

    fun saveData(data: LinkedHashMap<String, String>): Map<String, String> {
        data[PUZZLES_SINCE_LAST_IT_KEY] = puzzlesSinceLastIt.toString()
        return data
    }

    companion object {
        private const val PUZZLES_SINCE_LAST_IT_KEY = "itap_puzzles_since_last_it"
    }
}
