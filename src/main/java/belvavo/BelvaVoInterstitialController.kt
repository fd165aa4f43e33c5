package belvavo

import adunit.AdUnit
import kotlinx.serialization.json.JsonObject

/**
 * The interstitial units of multi mediation (also shown for mid-puzzle ads). AdMob preload units
 * ("PRE" in the name) have floor-fix multipliers of their own.
 */
class BelvaVoInterstitialController : BelvaVoAdTypeController(1) {
    @Volatile
    private var admobPreloadFloorFix: List<Double> = emptyList()

    override fun loadConfig(section: JsonObject?): List<AdUnit> {
        admobPreloadFloorFix = readDoubles(section, "admobPreloadFloorFix")
        return super.loadConfig(section)
    }

    fun getAdmobFloorFixMultiplier(loadBucketIndex: Int, preloadAdUnit: Boolean): Double =
        if (preloadAdUnit) admobPreloadFloorFix.getOrNull(loadBucketIndex) ?: 1.0
        else getAdmobFloorFixMultiplier(loadBucketIndex)
}
