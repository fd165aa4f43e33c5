package co.mellavo.crux_sdk_android.utils

import org.json.JSONObject

/**
 * What the native side answers Dart: whether the step succeeded, a message, and its data.
 */
class CruxNativeResponse(
    val success: Boolean,
    val message: String = "",
    val data: Map<String, Any?> = emptyMap()
) {
    fun toJSONObject(): JSONObject = JSONObject().apply {
        put("success", success)
        put("message", message)
        put("data", JSONObject(data))
    }
}
