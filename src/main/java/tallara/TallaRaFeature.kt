/*
 * Decides once a day whether a user in the experiment qualifies for three tile-based flows (gate,
 * double and auto-trigger), then reports the result to tracking and to session data. initialize
 * first counts puzzle clears from seven days back to one day back and stores the total in the
 * shared TallaRaRuntime. It does this before loadRuntime parses the config string, because the
 * bucket calculation reads that total. Eligibility is recomputed and tracked only on the first
 * session of the day with a loaded runtime. getSessionData later reads the same flags and the
 * runtime's tile lists.
 */
package tallara

import app.admon2.AdmonSdk
import feature.AdFeature
import app.health.FeatureHealth
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ad.util.Logger2
import ad.util.Utils
import kotlin.math.round

class TallaRaFeature : AdFeature {

    override suspend fun initialize() {
        Logger2.d("Feature:", "tallaRa: initialize")
        val configDay = Utils.getDMinusNthDayMidnightTimestamp(1)
        val firstDay = Utils.getDMinusNthDayMidnightTimestamp(7)
        // Only the first component of the result is kept, as the clear total for the seven-day
        // window.
        val totalPuzzleClears = AdmonSdk.instance.featureController.historicalClient.getPuzzleClearDetailsLastNDays(firstDay, configDay, "main").first
        // This must be assigned before loadRuntime runs, because loadRuntimes divides this total
        // by active days to choose the clear bucket.
        runtimeConfig.totalPuzzleClears = totalPuzzleClears
        runtimeLoaded = loadRuntime()

        // On any later session of the day, or when parsing failed, the eligibility flags are
        // neither recomputed nor tracked.
        if (!AdmonSdk.instance.applicationData.firstSessionOfTheDay || !runtimeLoaded) {
            return
        }

        updateEligibility()
        trackEligibility()
    }

    override fun loadRuntime(): Boolean {
        val experimentVariant = AdmonSdk.instance.admonConfig.getExperimentVariant("admon_word_master")
        // Variant 0 is the control group, so inExperiment stays false and getSessionData writes an
        // empty object.
        if (experimentVariant == 0) {
            Logger2.d("Feature:", "tallaRa: Feature in control")
            return false
        }

        // Set before parsing, so a failed parse still yields an empty tallaRaWithAds object in
        // session data.
        inExperiment = true
        // Only variants 1 and 2 have their own runtime key.
        val runtimeConstant = when (experimentVariant) {
            1 -> "admon_word_master_var1"
            2 -> "admon_word_master_var2"
            else -> ""
        }
        val runtime = AdmonSdk.instance.admonConfig.getRuntime(runtimeConstant)
        val runtimeLoaded = runtimeConfig.loadRuntimes(runtime)
        // The health check receives the success flag, the raw string and the parsed summary from
        // TallaRaRuntime.toString.
        FeatureHealth.checkRuntime("TallaRaWithAds", runtimeLoaded, runtime, runtimeConfig.toString())
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        val reason = StringBuilder()
        val result = StringBuilder()
        val calendarDay = AdmonSdk.instance.applicationData.calendarDay

        // A flow is eligible when the runtime loaded, its minimum day is not the -1 marker, and
        // the calendar day has reached it; for example, a minimum of 3 makes day 3 eligible and
        // day 2 not.
        gateEligible = runtimeLoaded && runtimeConfig.gateLogicMinDiff != -1 && calendarDay >= runtimeConfig.gateLogicMinDiff
        doubleEligible = runtimeLoaded && runtimeConfig.doubleLogicMinDiff != -1 && calendarDay >= runtimeConfig.doubleLogicMinDiff
        autoTriggerEligible = runtimeLoaded && runtimeConfig.autoTriggerLogicMinDiff != -1 && calendarDay >= runtimeConfig.autoTriggerLogicMinDiff

        var anyEligible = true
        // reason and result stay empty whenever at least one flow is eligible; only the case where
        // every flow is ineligible fills them.
        if (!gateEligible && !doubleEligible && !autoTriggerEligible) {
            reason.append("not_eligible_any_flow")
            result.append(false)
            anyEligible = false
        }

        FeatureHealth.checkEligibility("TallaRaWithAds", anyEligible, reason.toString(), result.toString())
    }

    private fun trackEligibility() {
        // Tile lists are joined with "@", and clears per active day are rounded to two decimals
        // before the bucket is appended; for example, 4.567 in bucket 2 gives "4.57@2".
        TrackingManager.instance.track(
            "ad_tracking_max",
            "word_master",
            "eligibility",
            gateTileNumbers.joinToString("@"),
            doubleTileNumbers.joinToString("@"),
            "${round(runtimeConfig.clearsPerDauDays * 100) / 100}@${runtimeConfig.clearBucket}",
            autoTriggerTileNumbers.joinToString("@")
        )
    }

    /**
     * Adds the "tallaRaWithAds" entry only on the first session of the day and otherwise returns
     * the input unchanged; if an exception occurs, the input is also returned as is.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        val isFirstSession = AdmonSdk.instance.applicationData.firstSessionOfTheDay
        if (!isFirstSession) {
            return data
        }

        try {
            val wmwaData = if (!inExperiment) {
                buildJsonObject { }
            } else {
                buildJsonObject {
                    // Each list is written only under its own eligibility flag, so the object for
                    // an ineligible flow simply lacks that key.
                    if (gateEligible) {
                        put("gtn", JsonArray(gateTileNumbers.map { JsonPrimitive(it) }))
                    }
                    if (doubleEligible) {
                        put("drtn", JsonArray(doubleTileNumbers.map { JsonPrimitive(it) }))
                    }
                    if (autoTriggerEligible) {
                        put("attn", JsonArray(autoTriggerTileNumbers.map { JsonPrimitive(it) }))
                    }
                }
            }

            // Copying into a mutable map leaves the input object untouched, and any existing
            // "tallaRaWithAds" entry is replaced.
            val sessionMap = data.toMutableMap()
            sessionMap["tallaRaWithAds"] = wmwaData
            return JsonObject(sessionMap)

        } catch (e: Exception) {
            Logger2.e("Feature:", "tallaRa: error in sending session data", e)
        }

        return data
    }


    /**
     * These read the runtime on every access, so they always reflect the latest parse in sorted
     * order.
     */
    private val gateTileNumbers get() = runtimeConfig.gateTileNumbers
    private val doubleTileNumbers get() = runtimeConfig.doubleTileNumbers
    private val autoTriggerTileNumbers get() = runtimeConfig.autoTriggerTileNumbers

    private val runtimeConfig = TallaRaRuntime()
    /**
     * Set only by initialize; updateEligibility relies on it being current.
     */
    private var runtimeLoaded = false
    private var inExperiment = false
    private var gateEligible = false
    private var doubleEligible = false
    private var autoTriggerEligible = false
}
