package rewarded

import ad.util.Logger2
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime

/**
 * Rewarded caching: with rvReloadSwitch on, showing a rewarded placement other than VIDEO_1
 * reloads VIDEO_1 at once; itInclusionSwitch says which extra interstitial units
 * (interstitial_1, interstitial_2, ...) also serve as rewarded placements (1 = included).
 */
class RvCaching {
    var isFeatureEnabled = false
        private set
    var rvReloadSwitch = false
        private set
    var itInclusionSwitch: List<Int> = emptyList()
        private set

    /**
     * Needs the feature flag; experiment "admon_rv_caching" picks runtime
     * "admon_rv_caching_var1/var2": "rvReloadSwitch:itInclusionSwitch", e.g. "1:1_0_1".
     */
    fun initialize() {
        if (!AdmonSdk.getInstance().admonConfig.featureRVCachingEnabled()) return
        val runtime = FeatureRuntime.forVariant("admon_rv_caching") ?: return
        try {
            val parts = FeatureRuntime.fields("RVCaching", runtime, 2) ?: return
            rvReloadSwitch = parts[0] == "1"
            itInclusionSwitch = parts[1].split("_").filter { it.isNotEmpty() }.map { it.toInt() }
            isFeatureEnabled = true
            FeatureHealth.checkRuntime("RVCaching", true, runtime, runtime)
        } catch (e: Exception) {
            Logger2.e("Feature:", "RvCaching: could not read runtime $runtime", e)
            rvReloadSwitch = false
            itInclusionSwitch = emptyList()
        }
    }
}
