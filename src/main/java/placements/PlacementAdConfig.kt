package placements

import ad.util.Logger2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The MAX ad unit config of one ad format, one entry per experiment variant, as the runtime
 * config's "maxAds" section carries it:
 *
 *     {"variant": 1, "order": "ec^pc", "buildNum": 120,
 *      "d": ["id"], "d_dt": [...], "bd": [...], "bd_dt": [...],
 *      "ec": [...], "ec_dt": [...], "pc": [...], "pc_dt": [...]}
 *
 * "order" lists the user types to try ('^'-separated), "buildNum" is the first app build the
 * variant may run on, and each user type key holds its ad unit ids in priority order. An entry
 * without "variant" is the variant of its index. parseJson replaces what an earlier call stored.
 */
open class PlacementAdConfig {
    private var variants: Map<Int, JsonObject> = emptyMap()

    fun parseJson(config: JsonArray) {
        val parsed = LinkedHashMap<Int, JsonObject>()
        config.forEachIndexed { index, element ->
            try {
                val entry = element.jsonObject
                val variant = (entry["variant"] as? JsonPrimitive)?.intOrNull ?: index
                parsed[variant] = entry
            } catch (e: Exception) {
                Logger2.e("Config:", "${javaClass.simpleName}: skipping invalid entry $index", e)
            }
        }
        variants = parsed
    }

    protected fun getEntry(variant: Int): JsonObject? = variants[variant]

    /** The '^'-separated user type order of the variant, null when it has none. */
    fun getOrder(variant: Int): String? =
        (getEntry(variant)?.get("order") as? JsonPrimitive)?.contentOrNull

    /** The first build the variant may run on, -1 when it has none. */
    fun getBuildNum(variant: Int): Int =
        (getEntry(variant)?.get("buildNum") as? JsonPrimitive)?.intOrNull ?: -1

    /** The ad unit ids under the key, null when the key is absent or not a list of strings. */
    protected fun getList(entry: JsonObject?, key: String): List<String>? {
        return try {
            entry?.get(key)?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
        } catch (e: Exception) {
            Logger2.e("Config:", "${javaClass.simpleName}: invalid ad unit list $key", e)
            null
        }
    }

    protected fun getList(variant: Int, key: String): List<String>? = getList(getEntry(variant), key)

    fun getDefaultConfig(variant: Int): List<String>? = getList(variant, "d")

    fun getDefaultDTConfig(variant: Int): List<String>? = getList(variant, "d_dt")

    fun getBaseDefaultConfig(variant: Int): List<String>? = getList(variant, "bd")

    fun getBaseDefaultDTConfig(variant: Int): List<String>? = getList(variant, "bd_dt")

    fun getEarlyCohortConfig(variant: Int): List<String>? = getList(variant, "ec")

    fun getEarlyCohortDTConfig(variant: Int): List<String>? = getList(variant, "ec_dt")

    fun getPriceCeilingConfig(variant: Int): List<String>? = getList(variant, "pc")

    fun getPriceCeilingDTConfig(variant: Int): List<String>? = getList(variant, "pc_dt")
}
