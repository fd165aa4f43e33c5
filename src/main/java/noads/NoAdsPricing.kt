package noads

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private const val TAG = "Feature:"

/**
 * No-ads pricing: picks the price tier of the no-ads purchase that the game offers, from the ad
 * revenue the user brought in over the last days, and hands it to the game in the session data
 * ("noAdsPricing": {"tier", "rev"}). Users who already bought no-ads get nothing.
 */
class NoAdsPricing {
    private var tier = -1
    private var adRevenue = 0.0

    /**
     * Experiment "admon_no_ads_pricing" picks runtime "admon_no_ads_pricing_var1/var2":
     * "days:revenueThresholds:tiers", e.g. "7:0_0.5_2:1_2_3": the ad revenue of the last 7 days
     * falls in the bucket of the highest threshold it reaches, and that bucket's tier is offered.
     */
    suspend fun initialize() {
        val runtime = FeatureRuntime.forVariant("admon_no_ads_pricing") ?: run {
            Logger2.d(TAG, "NoAdsPricing: feature in control")
            return
        }
        try {
            val parts = FeatureRuntime.fields("NoAdsPricing", runtime, 3) ?: return
            val days = parts[0].toLong()
            val thresholds = parts[1].split("_").map { it.toDouble() }
            val tiers = parts[2].split("_").map { it.toInt() }
            if (days <= 0 || thresholds.size != tiers.size) {
                FeatureHealth.checkRuntime("NoAdsPricing", false, runtime, "")
                return
            }
            FeatureHealth.checkRuntime("NoAdsPricing", true, runtime, runtime)

            val historicalClient = AdmonSdk.getInstance().featureController.historicalClient
            if (historicalClient.getUserNoAdsStatus()) {
                FeatureHealth.checkEligibility("NoAdsPricing", false, "no_ads_buyer", "")
                return
            }
            adRevenue = historicalClient.getAdRevenueLastNDays(
                AdUtils.getDMinusNthDayMidnightTimestamp(days),
                AdUtils.getDMinusNthDayMidnightTimestamp(1)
            )
            val bucket = AdUtils.getBucketIndex(adRevenue, thresholds)
            tier = if (bucket in tiers.indices) tiers[bucket] else -1
            FeatureHealth.checkEligibility("NoAdsPricing", tier != -1, "tier", "$tier@$adRevenue")
            Logger2.d(TAG, "NoAdsPricing: ad revenue $adRevenue tier $tier")
        } catch (e: Exception) {
            Logger2.e(TAG, "NoAdsPricing: could not read runtime $runtime", e)
            tier = -1
        }
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (tier == -1) return data
        val sessionMap = data.toMutableMap()
        sessionMap["noAdsPricing"] = buildJsonObject {
            put("tier", JsonPrimitive(tier))
            put("rev", JsonPrimitive(AdUtils.toNonScientificString(adRevenue)))
        }
        return JsonObject(sessionMap)
    }
}
