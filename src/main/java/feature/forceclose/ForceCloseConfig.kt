/*
 * Keeps a JSON config that lists, for each ad kind (interstitials, videos, mid_puzzle_ads) and
 * each experiment set, which network names are enabled, and exposes the enabled names as three
 * lists. initialize loads a cached copy from local file storage, parses it into the lists and then
 * starts a download. A successful download writes the new JSON to the cache, replaces the config
 * and parses again. Each parse clears and refills the same three list objects, so callers holding
 * them see later updates. Parsing reads experiment variants from the AdmonSdk config, so that
 * config must be available first.
 */
package feature.forceclose

import ad.util.Utils as AdUtils
import ad.util.DownloadCallback
import ad.util.NetworkUtil as FileDownloader
import ad.util.FileManager as FileStorage
import ad.util.Logger2
import app.admon2.AdmonSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "Feature:"

class ForceCloseConfig {
    /**
     * Starts as an empty object, so a parse before any load finds no keys and leaves all three
     * lists empty.
     */
    private var config: JsonObject = buildJsonObject { }
    private val itNetworks: MutableList<String> = mutableListOf()
    private val rvNetworks: MutableList<String> = mutableListOf()
    private val midItNetworks: MutableList<String> = mutableListOf()

    fun downloadConfig() {
        Logger2.d(TAG, "ForceCloseConfig: fetchRuntime " + getDownloadUrl())
        try {
            // The outer catch only covers exceptions thrown while starting the download; parse
            // errors in the response are handled inside onSuccess.
            FileDownloader.downloadFile(getDownloadUrl(), object : DownloadCallback {
                override fun onFailure(result: String?) {
                    Logger2.w(TAG, "ForceCloseConfig: Config failed to download. Reason - $result")
                }

                override fun onSuccess(data: String) {
                    try {
                        val newConfig = Json.parseToJsonElement(data).jsonObject
                        // The cache is written before config is replaced, and an invalid object
                        // leaves both the cache and the current lists unchanged.
                        if (AdUtils.isValidJSONObject(newConfig)) {
                            Logger2.d(TAG, "forceCloseConfig: ForceCloseV1: JSON download successful")

                            Logger2.d(TAG, "ForceCloseConfig: fetchRuntime: config is successfully downloaded")
                            saveCachedConfig(newConfig)
                            config = newConfig
                            parseNetworkNames()
                        } else {
                            Logger2.w(TAG, "ForceCloseConfig: Downloaded config is invalid")
                        }
                    } catch (e: Exception) {
                        Logger2.e(TAG, "ForceCloseConfig: Could not parse runtime of fetchRuntime to JSON", e)
                    }
                }
            })
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceCloseConfig: Config failed to download", e)
        }
    }

    /**
     * Combines game id and environment string, giving
     * "<gameId>-<env>-force_close_network_names.json", so each game and environment keeps its own
     * cached file.
     */
    fun getRuntimeFileName(): String {
        return AdmonSdk.getInstance().admonConfig.gameId().toString() + "-" + AdUtils.getEnvString() + "-force_close_network_names.json"
    }

    fun getDownloadUrl(): String {
        // The system property admon.cdn.url sets the runtime host for a run.
        return System.getProperty("admon.cdn.url", "https://cdn.example") + "/core_web/runtime/" + AdmonSdk.getInstance().admonConfig.gameId() + "/" + AdUtils.getEnvString() + "/force_close_network_names.json"
    }

    fun loadCachedConfig() {
        Logger2.d(TAG, "ForceCloseConfig: loadRuntime")
        try {
            val content = FileStorage.readFile(getRuntimeFileName())
            Logger2.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $content")
            // Empty or invalid content, or a parse failure, keeps the previous config; this method
            // does not rebuild the lists, so parseNetworkNames must run after it.
            if (AdUtils.isValidString(content)) {
                config = Json.parseToJsonElement(content!!).jsonObject
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceCloseConfig: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    fun saveCachedConfig(json: JsonObject?) {
        Logger2.d(TAG, "ForceCloseConfig: saveRuntime")
        // Null or invalid objects are never written, so the cache keeps the last valid copy.
        if (AdUtils.isValidJSONObject(json)) {
            FileStorage.writeFile(getRuntimeFileName(), json.toString())
        }
    }

    /**
     * Parses the runtime json to collect the enabled IT, RV and mid puzzle network names.
     * Mid puzzle networks follow the interstitial experiment variant.
     **/
    fun parseNetworkNames() {
        // Variant 0 disables a kind, 1 selects set_1, and any other nonzero value selects set_2;
        // the lists are cleared first so names from an earlier config do not remain.
        try {
            itNetworks.clear()
            rvNetworks.clear()
            midItNetworks.clear()
            val itExpVal: Int = AdmonSdk.getInstance().admonConfig.getExperimentVariant("admon_inter_force_close")
            var midItSetName = "set_2"
            // For example, variant 1 with {"interstitials":{"set_1":{"netA":1,"netB":0}}} yields
            // itNetworks [netA]; any value other than 1 is skipped.
            if (itExpVal != 0 && config.containsKey("interstitials")) {
                val itSetName = if (itExpVal == 1) "set_1" else "set_2"
                val networksJsonElement = config["interstitials"]?.jsonObject
                if (networksJsonElement != null && networksJsonElement.containsKey(itSetName)) {
                    val networkList = networksJsonElement[itSetName]?.jsonObject
                    if (networkList != null) {
                        for ((key, value) in networkList.entries) {
                            if (value.jsonPrimitive.int == 1) {
                                itNetworks.add(key)
                            }
                        }
                    }
                }
            }
            // Rewarded videos use their own experiment variant with the same set mapping.
            val rvExpVal: Int = AdmonSdk.getInstance().admonConfig.getExperimentVariant("admon_w2e_force_close")
            if (rvExpVal != 0 && config.containsKey("videos")) {
                val rvSetName = if (rvExpVal == 1) "set_1" else "set_2"
                val networksJsonElement = config["videos"]?.jsonObject
                if (networksJsonElement != null && networksJsonElement.containsKey(rvSetName)) {
                    val networkList = networksJsonElement[rvSetName]?.jsonObject
                    if (networkList != null) {
                        for ((key, value) in networkList.entries) {
                            if (value.jsonPrimitive.int == 1) {
                                rvNetworks.add(key)
                            }
                        }
                    }
                }
            }
            // Mid puzzle ads follow the interstitial variant: the set stays set_2 unless itExpVal
            // is 1.
            if (itExpVal != 0 && config.containsKey("mid_puzzle_ads")) {
                if (itExpVal == 1) {
                    midItSetName = "set_1"
                }
                val networksJsonElement = config["mid_puzzle_ads"]?.jsonObject
                if (networksJsonElement != null && networksJsonElement.containsKey(midItSetName)) {
                    val networkList = networksJsonElement[midItSetName]?.jsonObject
                    if (networkList != null) {
                        for ((key, value) in networkList.entries) {
                            if (value.jsonPrimitive.int == 1) {
                                midItNetworks.add(key)
                            }
                        }
                    }
                }
            }
            Logger2.d(TAG, "ForceClose: Network names for IT $itNetworks")
            Logger2.d(TAG, "ForceClose: Network names for RV $rvNetworks")
            Logger2.d(TAG, "ForceCloseV1: network configuration loaded")
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceClose: Error while getting the values for IT and RV network names", e)
        }
    }

    /**
     * Returns the live list held by this object rather than a copy, so its contents change on
     * every parse.
     */
    fun getItEnabledNetworkFromJson():List<String> {
        return itNetworks
    }

    fun getMidItEnabledNetworkFromJson():List<String> {
        return midItNetworks
    }

    fun getRvEnabledNetworkFromJson():List<String> {
        return rvNetworks
    }

    /**
     * The cached config is parsed first so the lists are usable at once; the download refreshes
     * them later when it succeeds.
     */
    fun initialize() {
        Logger2.d(TAG, "ForceCloseConfig: initialize")
        loadCachedConfig()
        parseNetworkNames()
        // Fetch latest runtime
        downloadConfig()
    }
}
