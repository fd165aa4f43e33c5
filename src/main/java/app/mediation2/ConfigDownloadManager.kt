/*
 * Keeps the remote ad config as runtimeConfig, a JsonObject that starts empty. initialize first
 * loads the cached copy from local storage into runtimeConfig, then starts a download. A
 * downloaded config that parses as a JSON object and passes both validity checks is only written
 * to the cache file, not to runtimeConfig, so it takes effect on a later loadRuntime. Each
 * fetchRuntime schedules another fetchRuntime ten minutes later whatever the outcome, so fetching
 * repeats while scheduling succeeds. ConfigHealth is told of each attempt, success, failure, load
 * and save.
 */
package app.mediation2

import app.admon2.AdmonSdk
import app.health.ConfigHealth
import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import ad.util.CoroutineLauncher
import ad.util.DownloadCallback
import ad.util.NetworkUtil as FileDownloader
import ad.util.FileManager as FileStorage
import ad.util.Logger2
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ConfigDownloadManager {
    var runtimeConfig: JsonObject = buildJsonObject { }
    private fun getConfigUrl(): String {
        return getConfigHost() + "/misc_web_server/configs/" + AdUtils.getEnvString() + "/admon/" + AppKeyProvider.gameConfigString() + "/config.json"
    }

    /**
     * The config server: the setting "admon.config.host" (a system property, for example
     * "http://127.0.0.1:8000" when a run serves the config on this machine), else the game's
     * config host.
     */
    private fun getConfigHost(): String =
        System.getProperty("admon.config.host")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://configs.example"

    private fun getConfigFileName(): String {
        // The cache file is keyed by game id and environment, e.g. game id 42 gives
        // "42-<env>-config.json", so each game and environment pair has its own cached file.
        return AdmonSdk.getInstance().getAdmonConfig().gameId().toString() + "-" + AdUtils.getEnvString() + "-config.json"
    }

    fun initialize() {
        Logger2.d("Config:", "ConfigDownloadManager: initialize")
        loadRuntime()
        fetchRuntime()
    }

    fun fetchRuntime() {
        Logger2.d("Config:", "ConfigDownloadManager: fetchRuntime")
        try {
            // The attempt is recorded before the download starts.
            ConfigHealth.checkRuntimeDownloadAttempt()
            FileDownloader.downloadFile(getConfigUrl(), object : DownloadCallback {
                override fun onSuccess(data: String) {
                    try {
                        // Malformed text, and a root that is not an object (jsonObject throws),
                        // both land in the catch below and are reported as download failures.
                        val parsed = Json.parseToJsonElement(data)
                        val jo = parsed.jsonObject
                        // Validate the JSON object before saving
                        if (!AdUtils.isValidJSONObject(jo) || !AdUtils.isValidConfig(jo)
                        ) {
                            Logger2.w("Config:", "ConfigDownloadManager: Downloaded config is invalid")
                            ConfigHealth.checkRuntimeDownloadFailed("Admon: Successful but invalid config")
                            return
                        }
                        Logger2.d("Config:", "ConfigDownloadManager: fetchRuntime: config is successfully downloaded")
                        ConfigHealth.checkRuntimeDownloaded()
                        // Only the file is updated; runtimeConfig keeps its old value until
                        // loadRuntime runs again.
                        saveRuntime(jo)
                    } catch (e: Exception) {
                        Logger2.e("Config:", "failed to download config: ", e)
                        ConfigHealth.checkRuntimeDownloadFailed(e.message)
                    }
                }

                override fun onFailure(error: String?) {
                    Logger2.w("Config:", "ConfigDownloadManager: Config failed to download. Reason - $error")
                    ConfigHealth.checkRuntimeDownloadFailed(error)
                }
            })
        } catch (e: Exception) {
            // Errors raised while starting the download are reported, then control still falls
            // through to the retry scheduling below.
            ConfigHealth.checkRuntimeDownloadFailed(e.message)
        }
        // Reached on every path, including the catch above, so the ten-minute cycle continues
        // after failures.
        scheduleRetryFetch()
    }

    fun scheduleRetryFetch() {
        Logger2.d("Config:", "ConfigDownloadManager: retryFetchRuntime")
        // Fetch again after 10 minutes
        CoroutineLauncher.scheduleTask({
            fetchRuntime()
            Unit
        }, 600000L, this::handleRetryError)
    }

    private fun handleRetryError(e: Exception) {
        Logger2.e("Config:", "Could not schedule retrying fetch for admon config", e)
    }

    fun getRuntimeArray(key: String): JsonArray? {
        Logger2.d("Config:", "ConfigDownloadManager: getRuntimeArray: key - $key")
        try {
            // Gives null for a missing key. A present key whose value is not an array makes
            // jsonArray throw, which is logged and also gives null.
            return if (runtimeConfig.containsKey(key)) runtimeConfig[key]?.jsonArray else null
        } catch (e: Exception) {
            Logger2.e("Config:", "ConfigDownloadManager: Could not get runtime JSONArray $key", e)
        }
        return null
    }

    fun loadRuntime() {
        Logger2.d("Config:", "ConfigDownloadManager: loadRuntime")
        try {
            val config = FileStorage.readFile(getConfigFileName())
            Logger2.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $config")
            // When the check fails, runtimeConfig and the recorded download time are left
            // unchanged.
            if (AdUtils.isValidString(config)) {
                ConfigHealth.checkRuntimeLoaded()
                val parsed = Json.parseToJsonElement(config)
                val jo = parsed.jsonObject
                runtimeConfig = jo
                // The download time is stamped whenever a cached config loads, not only after a
                // network fetch.
                AdmonSdk.getInstance().getMediation().mediationData.setRuntimeDownloadTime()
            }
        } catch (e: Exception) {
            Logger2.e("Config:", "ConfigDownloadManager: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    fun saveRuntime(config: JsonObject?) {
        Logger2.d("Config:", "ConfigDownloadManager: saveRuntime")
        // Validate the JSON object before saving
        if (!AdUtils.isValidJSONObject(config)) {
            // When the check fails, nothing is written and checkRuntimeSaved is not reported.
            return
        }
        ConfigHealth.checkRuntimeSaved()
        // The previous cache file is overwritten with the object's JSON text.
        FileStorage.writeFile(getConfigFileName(), config.toString())
    }
}
