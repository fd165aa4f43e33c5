package mediation.max

import ad.util.Logger2
import ad.util.Utils as AdUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The runtime "admon_custom_adapter_flow_switch": per format, the flow each gradual variant runs
 * ("external_flow", another flow name, or "" for none), and per format the sampling rate of the
 * external flow's tracking:
 * ```
 * {"banner": {"1": "external_flow", "2": ""}, "interstitial": {…}, "w2e": {…},
 *  "sampling_rate": {"banner": 0.1, "interstitial": 0.1, "w2e": 0.1}}
 * ```
 * A variant with no entry runs no flow; a format with no rate gives -1.0 (no rate set).
 */
class CustomAdapterRuntimes {
    private var bannerFlows: Map<String, String> = emptyMap()
    private var interstitialFlows: Map<String, String> = emptyMap()
    private var rewardedFlows: Map<String, String> = emptyMap()
    private var samplingRates: Map<String, Double> = emptyMap()
    private var bnVariant = -1
    private var itVariant = -1
    private var rvVariant = -1

    /**
     * An empty or unreadable runtime leaves every flow empty.
     */
    fun loadCustomAdapterRuntimes(runtime: String, bnVariant: Int, itVariant: Int, rvVariant: Int) {
        this.bnVariant = bnVariant
        this.itVariant = itVariant
        this.rvVariant = rvVariant
        bannerFlows = emptyMap()
        interstitialFlows = emptyMap()
        rewardedFlows = emptyMap()
        samplingRates = emptyMap()
        if (!AdUtils.isValidString(runtime)) {
            return
        }
        try {
            val json = Json.parseToJsonElement(runtime).jsonObject
            bannerFlows = readFlows(json, "banner")
            interstitialFlows = readFlows(json, "interstitial")
            rewardedFlows = readFlows(json, "w2e")
            samplingRates = (json["sampling_rate"] as? JsonObject)
                ?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.doubleOrNull?.let { key to it } }
                ?.toMap() ?: emptyMap()
        } catch (e: Exception) {
            Logger2.e("customAdapter: ", "ECA: could not read the custom adapter runtime: $runtime", e)
        }
    }

    private fun readFlows(json: JsonObject, format: String): Map<String, String> {
        val flows = json[format] as? JsonObject ?: return emptyMap()
        return flows.mapNotNull { (variant, flow) -> (flow as? JsonPrimitive)?.contentOrNull?.let { variant to it } }.toMap()
    }

    fun getFlowToUseForBanners(variant: Int): String = bannerFlows[variant.toString()] ?: ""

    fun getFlowToUseForInterstitials(variant: Int): String = interstitialFlows[variant.toString()] ?: ""

    fun getFlowToUseForRewarded(variant: Int): String = rewardedFlows[variant.toString()] ?: ""

    /**
     * [adType] 1 interstitial, 2 banner, 3 rewarded.
     */
    fun getExternalFlowTrackingSamplingRate(adType: Int): Double {
        return samplingRates[AdUtils.getTrackAdType(adType)] ?: -1.0
    }

    override fun toString(): String {
        return "bn=${getFlowToUseForBanners(bnVariant)}@$bnVariant," +
            "it=${getFlowToUseForInterstitials(itVariant)}@$itVariant," +
            "rv=${getFlowToUseForRewarded(rvVariant)}@$rvVariant,sampling=$samplingRates"
    }
}
