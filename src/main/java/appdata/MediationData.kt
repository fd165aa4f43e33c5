package appdata

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon.settings.HistoricalClient
import app.ads.AdUnitIds
import app.ads.AdVariantSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The single-mediation session data: the experiment variant and user type picked per ad format
 * (userConfig), the MAX ad unit ids picked per format (adUnitConfig), when the runtime config was
 * last loaded, and what the app showed when it went to the background.
 *
 * The flattened variant, user type and ad unit properties read and write userConfig and
 * adUnitConfig. saveData keeps the data in the SDK settings; initialize restores the last
 * session's variants, user types and config load time (the ad units are picked anew each session,
 * so a format that is off keeps none).
 */
class MediationData {
    val userConfig = AdVariantSettings()
    val adUnitConfig = AdUnitIds()

    /**
     * What was on screen when the app was last paused: the game's screen (setScreenAfterAppPause)
     * or the full-screen ad the SDK showed ("IT", "RV", "appOpen"), which is what paused the app.
     */
    var screenAfterAppPause: String = ""

    /** When the runtime config was last loaded (seconds), 0 before that. */
    var runtimeDownloadTime: Long = 0L
        private set

    var bannerVariant: Int
        get() = userConfig.bannerVariant
        set(value) {
            userConfig.bannerVariant = value
        }
    var interstitialVariant: Int
        get() = userConfig.interstitialVariant
        set(value) {
            userConfig.interstitialVariant = value
        }
    var videoVariant: Int
        get() = userConfig.videoVariant
        set(value) {
            userConfig.videoVariant = value
        }
    var appOpenVariant: Int
        get() = userConfig.appOpenVariant
        set(value) {
            userConfig.appOpenVariant = value
        }

    var bannerUserType: String
        get() = userConfig.bannerUserType
        set(value) {
            userConfig.bannerUserType = value
        }
    var interstitialUserType: String
        get() = userConfig.interstitialUserType
        set(value) {
            userConfig.interstitialUserType = value
        }
    var videoUserType: String
        get() = userConfig.videoUserType
        set(value) {
            userConfig.videoUserType = value
        }
    var appOpenUserType: String
        get() = userConfig.appOpenUserType
        set(value) {
            userConfig.appOpenUserType = value
        }

    var bannerAdUnit: List<String>
        get() = adUnitConfig.bannerAdUnit
        set(value) {
            adUnitConfig.bannerAdUnit = value.toMutableList()
        }
    var interstitialAdUnit: List<String>
        get() = adUnitConfig.interstitialAdUnit
        set(value) {
            adUnitConfig.interstitialAdUnit = value.toMutableList()
        }
    var rvBackfillAdUnit: List<String>
        get() = adUnitConfig.rvBackfillAdUnit
        set(value) {
            adUnitConfig.rvBackfillAdUnit = value.toMutableList()
        }
    var videoAdUnit: List<String>
        get() = adUnitConfig.videoAdUnit
        set(value) {
            adUnitConfig.videoAdUnit = value.toMutableList()
        }
    var appOpenAdUnit: List<String>
        get() = adUnitConfig.appOpenAdUnit
        set(value) {
            adUnitConfig.appOpenAdUnit = value.toMutableList()
        }

    @JvmName("updateScreenAfterAppPause")
    fun setScreenAfterAppPause(screen: String) {
        screenAfterAppPause = screen
    }

    fun setRuntimeDownloadTime() {
        runtimeDownloadTime = AdUtils.getCurrentTimestamp()
    }

    /**
     * Restores the variants, user types and config load time that saveData stored; missing or
     * unreadable data leaves the defaults.
     */
    fun initialize() {
        val saved = HistoricalClient.getFromSettings(STORE_KEY)
        if (!AdUtils.isValidString(saved)) return
        try {
            val data = Json.parseToJsonElement(saved!!).jsonObject
            data.int("bannerVariant")?.let { bannerVariant = it }
            data.int("interstitialVariant")?.let { interstitialVariant = it }
            data.int("videoVariant")?.let { videoVariant = it }
            data.int("appOpenVariant")?.let { appOpenVariant = it }
            data.string("bannerUserType")?.let { bannerUserType = it }
            data.string("interstitialUserType")?.let { interstitialUserType = it }
            data.string("videoUserType")?.let { videoUserType = it }
            data.string("appOpenUserType")?.let { appOpenUserType = it }
            (data["runtimeDownloadTime"] as? JsonPrimitive)?.longOrNull?.let { runtimeDownloadTime = it }
        } catch (e: Exception) {
            Logger2.e("Config:", "MediationData: could not read the saved mediation data", e)
        }
    }

    fun saveData() {
        val data = buildJsonObject {
            put("bannerVariant", JsonPrimitive(bannerVariant))
            put("interstitialVariant", JsonPrimitive(interstitialVariant))
            put("videoVariant", JsonPrimitive(videoVariant))
            put("appOpenVariant", JsonPrimitive(appOpenVariant))
            put("bannerUserType", JsonPrimitive(bannerUserType))
            put("interstitialUserType", JsonPrimitive(interstitialUserType))
            put("videoUserType", JsonPrimitive(videoUserType))
            put("appOpenUserType", JsonPrimitive(appOpenUserType))
            put("bannerAdUnit", bannerAdUnit.toJson())
            put("interstitialAdUnit", interstitialAdUnit.toJson())
            put("rvBackfillAdUnit", rvBackfillAdUnit.toJson())
            put("videoAdUnit", videoAdUnit.toJson())
            put("appOpenAdUnit", appOpenAdUnit.toJson())
            put("runtimeDownloadTime", JsonPrimitive(runtimeDownloadTime))
        }
        HistoricalClient.saveToSettings(STORE_KEY, data.toString())
    }

    private fun List<String>.toJson() = JsonArray(map { JsonPrimitive(it) })

    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val STORE_KEY = "ADMON_MEDIATION_DATA"
    }
}
