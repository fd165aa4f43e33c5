package ads.max.feature

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Reading of the MAX feature runtimes: each feature's runtime is one JSON object under its own
 * runtime key (AdSettings.getRuntime). A missing or unreadable runtime gives null, and the
 * feature then stays off.
 */
internal object MaxFeatureRuntime {
    const val TAG = "Feature: Max:"

    fun load(featureName: String, runtimeKey: String): JsonObject? {
        val runtime = try {
            AdmonSdk.instance.admonConfig.getRuntime(runtimeKey)
        } catch (e: Exception) {
            Logger2.e(TAG, "$featureName: could not read runtime $runtimeKey", e)
            ""
        }
        if (!AdUtils.isValidString(runtime)) {
            FeatureHealth.checkRuntime(featureName, false, "", "")
            return null
        }
        return try {
            val config = Json.parseToJsonElement(runtime).jsonObject
            FeatureHealth.checkRuntime(featureName, true, runtime, config.toString())
            config
        } catch (e: Exception) {
            Logger2.e(TAG, "$featureName: invalid runtime $runtime", e)
            FeatureHealth.checkRuntime(featureName, false, runtime, "")
            null
        }
    }

    fun JsonObject.int(key: String, default: Int): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default

    fun JsonObject.long(key: String, default: Long): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: default

    fun JsonObject.double(key: String, default: Double): Double =
        (this[key] as? JsonPrimitive)?.doubleOrNull ?: default

    fun JsonObject.bool(key: String, default: Boolean): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

    /** A string value; numbers are taken as written ("2.5"). */
    fun JsonObject.string(key: String, default: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: default

    fun JsonObject.array(key: String): JsonArray = (this[key] as? JsonArray) ?: JsonArray(emptyList())

    fun JsonObject.strings(key: String): List<String> =
        array(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}
