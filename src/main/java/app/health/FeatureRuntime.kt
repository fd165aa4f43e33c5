package app.health

import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk

/**
 * The runtime loading the feature modules share: an experiment's test variant picks the runtime
 * "<experiment>_var1" or "_var2", whose ":"-separated fields hold the feature's values.
 */
object FeatureRuntime {
    /**
     * The runtime of the user's test variant (1 or 2) of [experiment]; null in control (any other
     * variant).
     */
    fun forVariant(experiment: String): String? {
        val adConfig = AdmonSdk.getInstance().admonConfig
        val variant = adConfig.getExperimentVariant(experiment)
        if (variant != 1 && variant != 2) return null
        val runtime: String = adConfig.getRuntime("${experiment}_var$variant")
        return runtime
    }

    /**
     * The ":"-separated fields of [runtime]; null, reported as a refused runtime of [featureName],
     * when it is blank or has fewer than [minFields] fields.
     */
    fun fields(featureName: String, runtime: String, minFields: Int): List<String>? {
        val parts = runtime.split(":")
        if (!AdUtils.isValidString(runtime) || parts.size < minFields) {
            FeatureHealth.checkRuntime(featureName, false, runtime, "")
            return null
        }
        return parts
    }
}
