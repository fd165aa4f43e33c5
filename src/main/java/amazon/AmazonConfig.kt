package amazon

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The Amazon Publisher Services (APS) set-up for MAX bidding: the APS app id and one slot id per
 * format. init() reads them from the runtime "admon_amazon_config", a JSON object
 * {"appId": "...", "banner": "<slot>", "interstitial": "<slot>", "rewarded": "<slot>"}; without it
 * APS stays off and every format loads from MAX alone.
 */
class AmazonConfig private constructor() {
    var appId: String = ""
        private set
    var bannerSlotId: String = ""
        private set
    var interstitialSlotId: String = ""
        private set
    var rewardedSlotId: String = ""
        private set

    /** init() has read a valid app id. */
    var isInitialized: Boolean = false
        private set

    val isAmazonBannerAdsEnabled: Boolean
        get() = isInitialized && AdUtils.isValidString(bannerSlotId)

    val isAmazonInterstitialAdsEnabled: Boolean
        get() = isInitialized && AdUtils.isValidString(interstitialSlotId)

    val isAmazonRVAdsEnabled: Boolean
        get() = isInitialized && AdUtils.isValidString(rewardedSlotId)

    fun init() {
        try {
            val runtime = AdmonSdk.instance.admonConfig.getRuntime(RUNTIME_KEY)
            if (!AdUtils.isValidString(runtime)) {
                Logger2.d(TAG, "AmazonConfig: no APS config, APS stays off")
                return
            }
            val config = Json.parseToJsonElement(runtime).jsonObject
            val id = config.string("appId")
            if (!AdUtils.isValidString(id)) {
                Logger2.w(TAG, "AmazonConfig: APS config without app id, APS stays off")
                return
            }
            appId = id!!
            bannerSlotId = config.string("banner") ?: ""
            interstitialSlotId = config.string("interstitial") ?: ""
            rewardedSlotId = config.string("rewarded") ?: ""
            isInitialized = true
        } catch (e: Exception) {
            Logger2.e(TAG, "AmazonConfig: could not read the APS config", e)
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Holds the one AmazonConfig (also reached as AmazonConfig.getInstance()). */
    object AmazonConfigHolder {
        private val instance = AmazonConfig()

        @JvmStatic
        fun getInstance(): AmazonConfig = instance
    }

    companion object {
        private const val TAG = "Mediation: Amazon:"
        private const val RUNTIME_KEY = "admon_amazon_config"

        @JvmStatic
        fun getInstance(): AmazonConfig = AmazonConfigHolder.getInstance()
    }
}
