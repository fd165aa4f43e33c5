/*
 * Picks one of two remote runtime strings by experiment variant and parses it into an
 * InterstitialConfig. When parsing succeeds, the feature marks itself enabled so its settings get
 * added to session data. initialize fixes the order: loadRuntime runs first, and updateEligibility
 * runs only after a successful load. getSessionData reads the config fields filled during loading
 * and returns data untouched while the feature is disabled.
 */
package ads.interstitial

import ad.util.Utils as AdUtils
import ad.util.Logger2 as Logger
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import feature.AdFeature
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class InterstitialSurfacing : AdFeature {
    var isFeatureEnabled: Boolean = false
        private set
    private val config: InterstitialConfig = InterstitialConfig()


    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: initialize")
        if (!loadRuntime())
            return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtimeData = ""
        val runtime1 = AdmonSdk.instance.getAdmonConfig().getRuntime("interstitial_surfacing_var1")
        val runtime2 = AdmonSdk.instance.getAdmonConfig().getRuntime("interstitial_surfacing_var2")
        // Both runtimes must be valid even though only the one matching the variant is used.
        if(!AdUtils.isValidString(runtime1) || !AdUtils.isValidString(runtime2))
            return false
        val experimentVariant = AdmonSdk.instance.getAdmonConfig().getExperimentVariant("admon_inter_surfacing")
        // Any variant other than 1 or 2 yields an empty string, which the config rejects, so
        // loading fails.
        runtimeData = when (experimentVariant) {
            1 -> {
                runtime1
            }

            2 -> {
                runtime2
            }

            else -> {
                ""
            }
        }
        val loaded = config.loadRuntime(runtimeData)
        // Reports the raw string, the parse result and the re-serialized config, whether or not
        // parsing succeeded.
        FeatureHealth.checkRuntime("AdSurfacing_IT", loaded, runtimeData, config.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: updateEligibility")
        FeatureHealth.checkEligibility("AdSurfacing_IT", true, "", "")
        // Nothing is checked here; eligibility depends only on initialize having loaded the
        // runtime first.
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Interstitial: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (isFeatureEnabled) {
            try {
                val asi = buildJsonObject {
                    put("itsp", JsonPrimitive(config.interstitialStartPuzzle))
                    put("itpb", JsonPrimitive(config.interstitialPuzzleBucket))
                    put("itf", JsonPrimitive(config.interstitialFrequency))
                    put("itcd", JsonPrimitive(config.interstitialCooldown))
                }
                // Builds a new map so the incoming object stays as it was; any existing "asi" key
                // is replaced.
                var sessionData = data.toMutableMap()
                sessionData["asi"] = asi
                return JsonObject(sessionData)
            } catch (e: Exception) {
                Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
            }
        }
        return data
    }
}
