package mediation.max

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The networks' app ids for the external flow, from the "app_ids" object of the custom-adapter
 * config. A missing id is null; the network's initialize then tracks "no_app_id" and stays off.
 */
class AppIdConfig(json: JsonObject) {
    private val bidMachineSourceId: String? = json.string("bidmachine_source_id")
    val fyberAppId: String? = json.string("fyber_app_id")
    val ironSourceAppId: String? = json.string("ironsource_app_id")
    val unityAppId: String? = json.string("unity_app_id")
    private val verveAppId: String? = json.string("verve_app_id")
    val inMobiAccountId: String? = json.string("inmobi_account_id")
    val vungleAppId: String? = json.string("vungle_app_id")
    val chartboostAppId: String? = json.string("chartboost_app_id")
    val chartboostAppSignature: String? = json.string("chartboost_app_signature")

    fun getBidMachineSourceId(): String? = bidMachineSourceId

    fun getVerveAppId(): String? = verveAppId

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
