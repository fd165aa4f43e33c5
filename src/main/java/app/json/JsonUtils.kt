package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Typed access to kotlinx JSON elements. Both functions throw IllegalArgumentException when the
 * element has another type; the config parsers catch it.
 */
object JsonUtils {
    fun getJsonArray(element: JsonElement): JsonArray = element.jsonArray

    fun getJsonObject(element: JsonElement): JsonObject = element.jsonObject
}
