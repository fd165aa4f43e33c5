package app.admon.data

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon.settings.HistoricalClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The audio ads' counters. The daily and lifetime counts are kept in the SDK settings under
 * STORE_KEY (read when the object is built, written by saveData); the session count starts at 0
 * with every object. The day is the UTC day of the SDK timestamp, so the daily counts restart at
 * UTC midnight.
 */
class AudioMediationData {
    var day: Long = currentDay()
        private set
    var adsShownToday = 0
        private set
    var cancelsToday = 0
        private set
    var totalAdsShown = 0
        private set
    var adsShownInSession = 0
        private set

    init {
        loadData()
    }

    private fun currentDay(): Long = AdUtils.getCurrentTimestamp() / SECONDS_PER_DAY

    /**
     * Clears the daily counts once the day has changed.
     */
    private fun rollDay() {
        val today = currentDay()
        if (today != day) {
            day = today
            adsShownToday = 0
            cancelsToday = 0
        }
    }

    fun onAdShown() {
        rollDay()
        adsShownToday++
        totalAdsShown++
        adsShownInSession++
    }

    fun onAdCanceledByUser() {
        rollDay()
        cancelsToday++
    }

    fun getAdsShownTodayCount(): Int {
        rollDay()
        return adsShownToday
    }

    fun getCancelsTodayCount(): Int {
        rollDay()
        return cancelsToday
    }

    private fun loadData() {
        val stored = HistoricalClient.getFromSettings(STORE_KEY) ?: return
        try {
            val json = Json.parseToJsonElement(stored).jsonObject
            day = json["day"]?.jsonPrimitive?.longOrNull ?: day
            adsShownToday = json["shownToday"]?.jsonPrimitive?.intOrNull ?: 0
            cancelsToday = json["cancelsToday"]?.jsonPrimitive?.intOrNull ?: 0
            totalAdsShown = json["shownTotal"]?.jsonPrimitive?.intOrNull ?: 0
            rollDay()
        } catch (e: Exception) {
            Logger2.e("Audio:", "AudioMediationData: could not read stored data", e)
        }
    }

    fun saveData() {
        rollDay()
        val json = buildJsonObject {
            put("day", JsonPrimitive(day))
            put("shownToday", JsonPrimitive(adsShownToday))
            put("cancelsToday", JsonPrimitive(cancelsToday))
            put("shownTotal", JsonPrimitive(totalAdsShown))
        }
        HistoricalClient.saveToSettings(STORE_KEY, json.toString())
    }

    companion object {
        const val STORE_KEY = "AUDIO_MEDIATION_DATA"
        private const val SECONDS_PER_DAY = 86_400L
    }
}
