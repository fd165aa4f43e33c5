package belvavo

import ad.util.Logger2
import ad.util.Utils as AdUtils
import adunit.AdUnit
import adunit.BannerAdUnit
import adunit.InterstitialAdUnit
import adunit.RewardedAdUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One ad type of multi mediation (1 interstitial, 2 banner, 3 rewarded): the ad units it shows
 * from in priority order, the floors (CPM, highest first) each is requested at, and the AdMob
 * floor-fix multipliers by floor index. Built from the type's section of the ad unit config
 * (see AdUnitJsonLoader); post-bid adds its unit once it has started.
 */
open class BelvaVoAdTypeController(val adType: Int) {
    private val adUnitNames = mutableListOf<String>()
    private val floorsByName = mutableMapOf<String, List<String>>()

    @Volatile
    protected var admobFloorFix: List<Double> = emptyList()

    /** The unit names this ad type shows from, first priority first. */
    val eligibleAdUnitNames: List<String>
        @Synchronized get() = adUnitNames.toList()

    /**
     * Reads the type's config section and returns the units it defines. A unit whose name does not
     * start with a mediator code ("MX" MAX, "AM" AdMob) or has no id is left out.
     */
    @Synchronized
    open fun loadConfig(section: JsonObject?): List<AdUnit> {
        adUnitNames.clear()
        floorsByName.clear()
        admobFloorFix = readDoubles(section, "admobFloorFix")
        val units = mutableListOf<AdUnit>()
        val entries = try {
            section?.get("adUnits")?.jsonArray ?: return units
        } catch (e: Exception) {
            Logger2.e(TAG, "ad type $adType: adUnits is not a list", e)
            return units
        }
        for (entry in entries) {
            try {
                val json = entry.jsonObject
                val name = json["name"]?.jsonPrimitive?.contentOrNull ?: continue
                val adUnitId = json["adUnitId"]?.jsonPrimitive?.contentOrNull ?: ""
                val source = AdUtils.getMediationSourceForAdUnitName(name)
                if (!AdUtils.isValidString(adUnitId) || (source != 1 && source != 5) || adUnitNames.contains(name)) {
                    Logger2.w(TAG, "ad type $adType: skipping ad unit $name ($adUnitId)")
                    continue
                }
                floorsByName[name] = json["floors"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { f -> f.toDoubleOrNull() != null } }
                    ?: emptyList()
                adUnitNames.add(name)
                units.add(createAdUnit(name, adUnitId, source))
            } catch (e: Exception) {
                Logger2.e(TAG, "ad type $adType: bad ad unit entry $entry", e)
            }
        }
        return units
    }

    /** Adds a unit served from elsewhere (post-bid) after the configured ones. */
    @Synchronized
    fun addAdUnitName(name: String) {
        if (!adUnitNames.contains(name)) adUnitNames.add(name)
    }

    /** How many floors the unit is requested at, at least one. */
    @Synchronized
    fun getFloorCount(adUnitName: String): Int = maxOf(1, floorsByName[adUnitName]?.size ?: 0)

    /** The floor of the given index ("0.0" when the unit has none there). */
    @Synchronized
    fun getFloor(adUnitName: String, loadBucketIndex: Int): String =
        floorsByName[adUnitName]?.getOrNull(loadBucketIndex) ?: "0.0"

    /**
     * AdMob reports no price when an ad loads, so its load price is the floor times this
     * multiplier (1.0 when the config has none for the index).
     */
    fun getAdmobFloorFixMultiplier(loadBucketIndex: Int): Double = admobFloorFix.getOrNull(loadBucketIndex) ?: 1.0

    private fun createAdUnit(name: String, adUnitId: String, source: Int): AdUnit = when (adType) {
        1 -> InterstitialAdUnit(name, 1, 1, adUnitId, "interstitial", source)
        2 -> BannerAdUnit(name, 2, 2, adUnitId, "banner", source)
        else -> RewardedAdUnit(name, 3, 3, adUnitId, "w2e", source)
    }

    protected fun readDoubles(section: JsonObject?, key: String): List<Double> = try {
        section?.get(key)?.jsonArray?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: emptyList()
    } catch (e: Exception) {
        Logger2.e(TAG, "ad type $adType: $key is not a list of numbers", e)
        emptyList()
    }

    protected companion object {
        const val TAG = "BelvaVo:"
    }
}
