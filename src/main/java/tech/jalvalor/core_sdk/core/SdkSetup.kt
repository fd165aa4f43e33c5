package tech.jalvalor.core_sdk.core

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.decodeFromString
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * What the SDK needs at start: the app's Crackle key (manifest meta-data crackle_key), the
 * server's answer for this app (SDK config with the ad units, SSP settings, house bids, campaign,
 * event settings) and what the last session left on the device (per-unit stats, unsent events).
 *
 * The server is GET <crackle.config.url>/v1/config?app=<package>, answering one JSON object with
 * the keys sdk, ssp, bids, campaign and events; events go to POST <crackle.config.url>/v1/events.
 * The system property crackle.config.url points the SDK at a server (a test serves it on this
 * machine). Without an answer every part is its default, so no SSP starts.
 */
class SdkSetup(private val context: Context) {

    private val remote: JsonObject by lazy { loadRemote() }

    fun fetchAppKey(context: Context): String =
        context.packageManager
            ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            ?.metaData?.getString("crackle_key") ?: ""

    fun fetchSdkConfig(): SdkConfig = part("sdk") ?: SdkConfig()

    fun fetchSspConfig(): SspConfig = part("ssp") ?: SspConfig()

    fun fetchBidResponse(): BidResponse2 = part("bids") ?: BidResponse2()

    fun fetchCampaignConfig(): CampaignConfig = part("campaign") ?: CampaignConfig()

    fun fetchEventConfig(): EventConfig = part("events") ?: EventConfig()

    fun fetchUserData(): UserData = stored(USER_DATA) ?: UserData()

    fun fetchEventBatch(): EventBatch = stored(EVENTS) ?: EventBatch()

    /** Sends the events to the server; the stored batch is cleared once the server took it. */
    suspend fun postEvents(batch: EventBatch): Boolean {
        if (batch.events.isEmpty()) return true
        val answer = ApiClient.request(
            "${baseUrl()}/v1/events", "POST", mapOf("Content-Type" to "application/json"),
            body = json.encodeToString(EventBatch.serializer(), batch)
        )
        if (answer.error != null) {
            Log.w(TAG, "events not sent: ${answer.error}")
            return false
        }
        prefs(context).edit().remove(EVENTS).apply()
        return true
    }

    private inline fun <reified T> part(name: String): T? = try {
        remote[name]?.let { json.decodeFromJsonElement<T>(it) }
    } catch (e: Throwable) {
        Log.w(TAG, "config part $name unreadable: $e")
        null
    }

    private inline fun <reified T> stored(name: String): T? = try {
        prefs(context).getString(name, null)?.let { json.decodeFromString<T>(it) }
    } catch (e: Throwable) {
        null
    }

    private fun loadRemote(): JsonObject = try {
        val connection = URL("${baseUrl()}/v1/config?app=${context.packageName}").openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        json.parseToJsonElement(body).jsonObject
    } catch (e: Throwable) {
        Log.w(TAG, "no config from the server: $e")
        JsonObject(emptyMap())
    }

    companion object {
        private const val TAG = "CrackleSdk"
        private const val PREFS = "crackle_sdk"
        private const val USER_DATA = "user_data"
        private const val EVENTS = "events"
        private const val TIMEOUT_MS = 10_000

        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun baseUrl(): String = System.getProperty("crackle.config.url", "https://sdk.crackle.example").trimEnd('/')

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Keeps the per-unit stats and the events not yet sent for the next session. */
        fun store(context: Context, userData: UserData, events: EventBatch) {
            prefs(context).edit()
                .putString(USER_DATA, json.encodeToString(UserData.serializer(), userData))
                .putString(EVENTS, json.encodeToString(EventBatch.serializer(), events))
                .apply()
        }
    }
}
