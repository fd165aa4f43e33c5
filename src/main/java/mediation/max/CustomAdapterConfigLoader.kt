package mediation.max

import ad.util.DownloadCallback
import ad.util.FileManager as FileStorage
import ad.util.Logger2
import ad.util.NetworkUtil as FileDownloader
import ad.util.Utils as AdUtils
import adapter.bidmachine.ExternalFlowManager
import app.mediation.customadapter.CustomAdapterManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Loads the custom-adapter config for a site (the game id) and environment ("prod" or "staging"):
 * the cached file at once, then a fresh copy from the config server, which replaces the file. A
 * fresh copy is applied at once only when no config was loaded yet (a first install); the
 * external waterfall then starts with it. Otherwise it takes effect on the next start.
 */
object CustomAdapterConfigLoader {
    private const val TAG = "customAdapter: "

    private fun getConfigFileName(siteId: Int, env: String): String = "$siteId-$env-custom-adapter-config.json"

    /**
     * The config server: the setting "admon.config.host" (a system property, for example
     * "http://127.0.0.1:8000" when a run serves the config on this machine), else the game's
     * config host.
     */
    private fun getConfigHost(): String =
        System.getProperty("admon.config.host")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://configs.example"

    private fun getConfigUrl(siteId: Int, env: String): String =
        getConfigHost() + "/misc_web_server/configs/" + env + "/admon/" + siteId + "/custom_adapter_config.json"

    fun loadCustomAdapterConfigFromFile(siteId: Int, env: String) {
        try {
            val cached = FileStorage.readFile(getConfigFileName(siteId, env))
            if (AdUtils.isValidString(cached)) {
                CustomAdapterManager.getInstance().setCustomAdapterConfig(Json.parseToJsonElement(cached).jsonObject)
                Logger2.d(TAG, "ECA: config loaded from file")
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "ECA: could not read the cached custom adapter config", e)
        }
        fetchCustomAdapterConfig(siteId, env)
    }

    private fun fetchCustomAdapterConfig(siteId: Int, env: String) {
        try {
            FileDownloader.downloadFile(getConfigUrl(siteId, env), object : DownloadCallback {
                override fun onSuccess(data: String) {
                    try {
                        val config = Json.parseToJsonElement(data).jsonObject
                        if (!AdUtils.isValidJSONObject(config)) {
                            Logger2.w(TAG, "ECA: downloaded custom adapter config is invalid")
                            return
                        }
                        FileStorage.writeFile(getConfigFileName(siteId, env), config.toString())
                        applyIfNoneLoaded(config)
                    } catch (e: Exception) {
                        Logger2.e(TAG, "ECA: could not read the downloaded custom adapter config", e)
                    }
                }

                override fun onFailure(error: String?) {
                    Logger2.w(TAG, "ECA: custom adapter config failed to download: $error")
                }
            })
        } catch (e: Exception) {
            Logger2.e(TAG, "ECA: could not download the custom adapter config", e)
        }
    }

    private fun applyIfNoneLoaded(config: JsonObject) {
        val manager = CustomAdapterManager.getInstance()
        if (manager.getIsCustomAdapterConfigLoaded()) {
            return
        }
        manager.setCustomAdapterConfig(config)
        if (manager.getIsCustomAdapterConfigLoaded()) {
            ExternalFlowManager.getInstance().startExternalWaterFall()
        }
    }
}
