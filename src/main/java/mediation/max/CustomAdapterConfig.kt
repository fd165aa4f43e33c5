package mediation.max

import ad.util.Logger2
import app.mediation.model.PlacementInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The custom-adapter config, read for the user's gradual variants:
 * ```
 * {"app_ids": {"fyber_app_id": "…", …},
 *  "external_flow": {"banner": {"1": [{"network": "unity", "placement_id": "…", "cpm": 1.2}, …], …},
 *                    "interstitial": {…}, "w2e": {…}}}
 * ```
 * Each format's list is the one under the user's variant (none when the variant has no entry),
 * sorted by CPM, highest first. The config counts as loaded once both parts were read.
 */
class CustomAdapterConfig(json: JsonObject, bnVariant: Int, itVariant: Int, videoVariant: Int) {
    var appIdConfig: AppIdConfig? = null
        private set
    var externalFlowWCConfig: AdapterConfig? = null
        private set
    var isCustomAdapterConfigLoaded = false
        private set

    init {
        try {
            val appIds = json["app_ids"] as? JsonObject
            val externalFlow = json["external_flow"] as? JsonObject
            if (appIds != null && externalFlow != null) {
                appIdConfig = AppIdConfig(appIds)
                externalFlowWCConfig = AdapterConfig(
                    readPlacements(externalFlow, "banner", bnVariant),
                    readPlacements(externalFlow, "interstitial", itVariant),
                    readPlacements(externalFlow, "w2e", videoVariant)
                )
                isCustomAdapterConfigLoaded = true
            }
            Logger2.d("customAdapter: ", "ECA: config loaded: $isCustomAdapterConfigLoaded: $externalFlowWCConfig")
        } catch (e: Exception) {
            Logger2.e("customAdapter: ", "ECA: could not read the custom adapter config", e)
            appIdConfig = null
            externalFlowWCConfig = null
            isCustomAdapterConfigLoaded = false
        }
    }

    /**
     * Entries without a network or placement id are skipped; a missing cpm counts as 0.
     */
    private fun readPlacements(externalFlow: JsonObject, format: String, variant: Int): List<PlacementInfo> {
        val byVariant = externalFlow[format] as? JsonObject ?: return emptyList()
        val entries = byVariant[variant.toString()] as? JsonArray ?: return emptyList()
        return entries.mapNotNull { element ->
            val entry = element.jsonObject
            val network = (entry["network"] as? JsonPrimitive)?.contentOrNull?.lowercase()
            val placementId = (entry["placement_id"] as? JsonPrimitive)?.contentOrNull
            if (network.isNullOrEmpty() || placementId.isNullOrEmpty()) {
                null
            } else {
                PlacementInfo(placementId, network, (entry["cpm"] as? JsonPrimitive)?.doubleOrNull ?: 0.0)
            }
        }.sortedByDescending { it.cpm }
    }
}
