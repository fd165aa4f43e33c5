package itavailability

import adunit.AdUnit2
import app.admon2.AdmonSdk
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Interstitial availability: at each interstitial opportunity the game reports, tracks whether the
 * first interstitial unit was loaded (and whether the game's cooldown was running), and counts
 * opportunities and available ones for the session data ("ita").
 */
class ItAvailabilityTracking {
    private var opportunities = 0
    private var available = 0
    private var availableOutsideCooldown = 0

    val itAvailableTracking = ItAvailableTracking()

    inner class ItAvailableTracking {
        fun sendTracking(adUnit: AdUnit2, coolDownStatus: Boolean) {
            opportunities++
            if (adUnit.loaded) {
                available++
                if (!coolDownStatus) availableOutsideCooldown++
            }
            AdmonSdk.getInstance().mediation.trackAdWithAdUnit(
                adUnit, "availability", adUnit.name,
                if (adUnit.loaded) "1" else "0", if (coolDownStatus) "1" else "0"
            )
        }
    }

    fun initialize() {
        opportunities = 0
        available = 0
        availableOutsideCooldown = 0
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (opportunities == 0) return data
        val sessionMap = data.toMutableMap()
        sessionMap["ita"] = buildJsonObject {
            put("o", JsonPrimitive(opportunities))
            put("a", JsonPrimitive(available))
            put("ac", JsonPrimitive(availableOutsideCooldown))
        }
        return JsonObject(sessionMap)
    }
}
