package adunitjson

import ad.util.AppKeyProvider
import ad.util.DownloadCallback
import ad.util.FileManager as FileStorage
import ad.util.Logger2
import ad.util.NetworkUtil as FileDownloader
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The ad unit config of multi mediation (BelvaVo): which MAX ("MX…") and AdMob ("AM…") ad units
 * serve each ad type, in priority order, with the floors (CPM) each is requested at, highest first,
 * and the AdMob floor-fix multipliers by floor index. The config server's copy is downloaded each
 * session and kept in a file; the decision maker builds its ad units from the saved copy.
 *
 * ```
 * { "interstitial": { "adUnits": [ { "name": "MX_IT_1", "adUnitId": "…", "floors": ["8.0", "4.0"] },
 *                                  { "name": "AM_IT_PRE_1", "adUnitId": "…", "floors": ["3.0"] } ],
 *                     "admobFloorFix": [1.0, 0.9], "admobPreloadFloorFix": [0.8] },
 *   "rewarded":     { "adUnits": [ … ], "admobFloorFix": [ … ] },
 *   "banner":       { "adUnits": [ … ], "autoRefresh": true } }
 * ```
 */
object AdUnitJsonLoader {
    private const val TAG = "BelvaVo:"

    /** Told of each newly saved config (the decision maker builds its units from it if it has none yet). */
    @Volatile
    var onAdUnitJsonSaved: ((JsonObject) -> Unit)? = null

    /**
     * The config server: the setting "admon.config.host" (a system property, for example
     * "http://127.0.0.1:8000" when a run serves the config on this machine), else the game's
     * config host.
     */
    private fun getConfigHost(): String =
        System.getProperty("admon.config.host")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://configs.example"

    private fun getAdUnitJsonUrl(): String =
        getConfigHost() + "/misc_web_server/configs/" + AdUtils.getEnvString() + "/admon/" +
                AppKeyProvider.gameConfigString() + "/ad_units.json"

    private fun getAdUnitJsonFileName(): String =
        AdmonSdk.getInstance().getAdmonConfig().gameId().toString() + "-" + AdUtils.getEnvString() + "-ad_units.json"

    /**
     * Starts the download; a valid JSON object replaces the saved copy, anything else keeps it.
     * Returns at once, the outcome is only logged.
     */
    fun downloadAndSaveAdUnitJson() {
        try {
            Logger2.d(TAG, "AdUnitJsonLoader: downloading the ad unit config")
            FileDownloader.downloadFile(getAdUnitJsonUrl(), object : DownloadCallback {
                override fun onSuccess(data: String) {
                    try {
                        val json = Json.parseToJsonElement(data).jsonObject
                        if (!AdUtils.isValidJSONObject(json)) {
                            Logger2.w(TAG, "AdUnitJsonLoader: downloaded ad unit config is empty, keeping the saved one")
                            return
                        }
                        FileStorage.writeFile(getAdUnitJsonFileName(), json.toString())
                        Logger2.d(TAG, "AdUnitJsonLoader: ad unit config saved")
                        onAdUnitJsonSaved?.invoke(json)
                    } catch (e: Exception) {
                        Logger2.e(TAG, "AdUnitJsonLoader: downloaded ad unit config is not valid", e)
                    }
                }

                override fun onFailure(result: String?) {
                    Logger2.w(TAG, "AdUnitJsonLoader: ad unit config download failed: $result")
                }
            })
        } catch (e: Exception) {
            Logger2.e(TAG, "AdUnitJsonLoader: could not start the download", e)
        }
    }

    /** The saved config, null when there is none or it does not parse. */
    fun loadAdUnitJson(): JsonObject? {
        return try {
            val data = FileStorage.readFile(getAdUnitJsonFileName())
            if (!AdUtils.isValidString(data)) null
            else Json.parseToJsonElement(data).jsonObject.takeIf { AdUtils.isValidJSONObject(it) }
        } catch (e: Exception) {
            Logger2.e(TAG, "AdUnitJsonLoader: saved ad unit config does not parse", e)
            null
        }
    }
}
