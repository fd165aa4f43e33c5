package belvavo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The banner settings of multi mediation: whether loaded banners refresh the one in view
 * ("autoRefresh" in the banner section of the ad unit config, on by default).
 */
class BannerAdModel {
    @Volatile
    private var autoRefresh: Boolean = true

    fun loadConfig(section: JsonObject?) {
        autoRefresh = try {
            section?.get("autoRefresh")?.jsonPrimitive?.booleanOrNull ?: true
        } catch (e: Exception) {
            true
        }
    }

    fun shouldAutoRefreshBanners(): Boolean = autoRefresh
}
