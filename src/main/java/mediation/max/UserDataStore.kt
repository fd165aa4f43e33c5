package mediation.max

import ad.util.DeviceUtils
import ad.util.Logger2 as Logger
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random
import app.admon2.AdmonSdk as AdSdk
import app.admon.settings.HistoricalClient

class UserDataStore {

    private var bannerFlow: String = ""
    private var interstitialFlow: String = ""
    private var rewardedFlow: String = ""

    private val requestIdsByAdUnit: MutableMap<String, Int> = mutableMapOf()

    private var bannerTrackingEnabled: Boolean = false
    private var interstitialTrackingEnabled: Boolean = false
    private var rewardedTrackingEnabled: Boolean = false

    private var bannerRequestId: Int = 0
    private var interstitialRequestId: Int = 0
    private var rewardedRequestId: Int = 0

    /**
     * -1.0 means no rate has been set yet. It is also what gets saved and restored if none was
     * ever set.
     */
    private var bannerSampleRate: Double = -1.0
    private var interstitialSampleRate: Double = -1.0
    private var rewardedSampleRate: Double = -1.0

    var customAdapterFlowForBanners: String
        get() = bannerFlow
        set(value) {
            bannerFlow = value
        }

    var customAdapterFlowForInterstitial: String
        get() = interstitialFlow
        set(value) {
            interstitialFlow = value
        }

    var customAdapterFlowForRewarded: String
        get() = rewardedFlow
        set(value) {
            rewardedFlow = value
        }

    /**
    Sets the external flow sampling rate for the given ad type.
     * @param sampleRate The sampling rate to be set.
     * @param adType The ad type for which the sampling rate needs to be set.
     */
    fun setExternalFlowSamplingRate(sampleRate: Double, adType: Int) {
        // The sample is a multiple of 0.01 between 0.0 and 0.99. For example, nextDouble() 0.4567
        // becomes 45.67, then 45, then 0.45. A rate of 0.45 then enables tracking, since the
        // comparison is <=. A rate of 0 enables it only when the sample is exactly 0.0, which
        // happens about 1% of the time. A rate of 0.99 or more always enables it.
        try {
            // random sample truncated to two decimal places
            val randomSample = (Random.nextDouble() * 100).toInt() / 100.0

            when (adType) {
                // interstitial
                1 -> {
                    // The draw is re-applied only when the rate changes, so repeated calls with
                    // the same rate keep the earlier decision. The -1.0 starting rate makes the
                    // first real rate always differ. An unknown adType leaves every field
                    // unchanged.
                    if (sampleRate != this.interstitialSampleRate) {
                        this.interstitialSampleRate = sampleRate;
                        this.interstitialTrackingEnabled = randomSample <= sampleRate;
                    }
                }

                // banner
                2 -> {
                    if (sampleRate != this.bannerSampleRate) {
                        this.bannerSampleRate = sampleRate;
                        this.bannerTrackingEnabled = randomSample <= sampleRate;
                    }
                }

                // rewarded
                3 -> {
                    if (sampleRate != this.rewardedSampleRate) {
                        this.rewardedSampleRate = sampleRate;
                        this.rewardedTrackingEnabled = randomSample <= sampleRate;
                    }
                }
            }
        } catch (e: Exception) {
            AdSdk.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: setExternalFlowSamplingRate: error in setting the sampling rate for external flow adType: $adType and error is: $e" ))
        }
    }

    /**
     * Increments the external WF request id for the given ad type.
     *
     * @param adType The ad type for the request Id
     */
    fun incrementExternalWFRequestIdForAdType(adType: Int) {
        // The codes are 1 for interstitial, 2 for banner and 3 for rewarded. Counters are plain
        // Int, so they wrap to negative after Int.MAX_VALUE.
        when (adType) {
            1 -> this.interstitialRequestId += 1
            2 -> this.bannerRequestId += 1
            3 -> this.rewardedRequestId += 1
            else -> Logger.d("Debug:", "mediation log: max: customAdapter: setExternalWFRequestIdForAdType: no match found for: $adType")
        }
    }


    /**
     * Increments the request ID for a given ad unit.
     * This method retrieves the request ID associated with the provided ad unit ID from the `requestIdsByAdUnit` map.
     * If the ad unit ID is not found in the map, the request ID is set to -1.
     * If the request ID is -1, it is set to 1.
     * Otherwise, the request ID is incremented by 1.
     *
     * @param maxAdUnitId The ID of the ad unit for which the request ID needs to be incremented.
     */
    fun incrementRequestIdForAdUnit(maxAdUnitId: String) {
        val requestId = this.requestIdsByAdUnit[maxAdUnitId] ?: -1
        // A missing unit and a stored -1 both restart at 1, so the ids run 1, 2, 3 and so on.
        if (requestId == -1) {
            this.requestIdsByAdUnit[maxAdUnitId] = 1;
        } else {
            this.requestIdsByAdUnit[maxAdUnitId] = requestId + 1;
        }
    }

    /**
     *
     * Retrieves the encoded request ID for a given ad unit ID in base 36.
     * If the request ID is retrieved from this class for that specific ad unit then returns it else here returns -1.
     *
     * @param maxAdUnitId The ID of the ad unit for which the request ID needs to be retrieved.
     * @return The encoded request ID in base 36 or -1 if the ad unit ID is not found.
     */
    fun getEncodedRequestIdForAdUnit(maxAdUnitId: String): String {
        val requestId = this.requestIdsByAdUnit[maxAdUnitId] ?: -1

        // "-1" is returned unencoded for units never incremented. The encoder receives the decimal
        // text of the id, not the Int itself.
        if (requestId == -1) {
            return "-1";
        }

        return DeviceUtils.getBase36EncodedString(requestId.toString());
    }

    /**
     * Retrieves the external WF request id for the given ad type.
     *
     * @return The external WF request id for the given ad type, or 0 if the ad type is unknown.
     */
    fun getExternalWFRequestIdForAdType(adType: Int): Int {
        // An unknown type and a type never incremented both return 0, so callers cannot tell them
        // apart.
        var externalRequestId = 0;

        when (adType) {
            1 -> {
                externalRequestId = this.interstitialRequestId;
            }

            2 -> {
                externalRequestId = this.bannerRequestId;
            }

            3 -> {
                externalRequestId = this.rewardedRequestId;
            }

            else -> Logger.d("Debug:", "mediation log: max: customAdapter: getExternalWFRequestIdForAdType: no match found for: $adType");
        }

        return externalRequestId;
    }

    /**
     * Retrieves the tracking status for the specified ad type.
     *
     * @param adType The type of ad. Possible values are "w2e", "banner", or "interstitial".
     * @return The tracking status for the specified ad type. Returns the corresponding tracking status if the ad type is found, true otherwise.
     */
    fun getShouldTrackExternalFlow(adType: String): Boolean {
        // These strings must match the numeric codes used above: "w2e" reads the rewarded flag
        // (code 3). Any unrecognised type counts as tracked.
        return when (adType) {
            "w2e" -> this.rewardedTrackingEnabled
            "banner" -> this.bannerTrackingEnabled
            "interstitial" -> this.interstitialTrackingEnabled
            else -> true
        }
    }

    /**
     * Saves the custom adapter user data to the store.
     * Generates a JSON string representation of the data from the user data store and sends it to the HistoricalClient to store it in settings with the key "custom_adapter_user_data_store".
     */
    fun saveCustomAdapterUserDataToFile() {
        try {
            val userDataToStore = this.buildUserDataJson();
            val jsonStr = Json.encodeToString(userDataToStore)

            Logger.d("Mediation: Max: Feature:", "ECA: saving user data string: $jsonStr");

            // Everything is written under one settings key. The key names inside must stay in step
            // with readDataFromJson.
            HistoricalClient.saveToSettings("custom_adapter_user_data_store", jsonStr);

            Logger.d("Mediation: Max: Feature:", "ECA: saved user data");
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "ECA: error in storing user data:", e);
        }
    }

    /**
     * Builds a JSON object from the user data store.
     */
    private fun buildUserDataJson(): JsonObject {
        return try {
            val userData: JsonObject = buildJsonObject {
                put("bn_flow", this@UserDataStore.bannerFlow);
                put("it_flow", this@UserDataStore.interstitialFlow);
                put("rv_flow", this@UserDataStore.rewardedFlow);

                put("ext_bn_track", this@UserDataStore.bannerTrackingEnabled);
                put("ext_bn_sample_rate", this@UserDataStore.bannerSampleRate);
                put("ext_bn_req_id", this@UserDataStore.bannerRequestId);

                put("ext_it_track", this@UserDataStore.interstitialTrackingEnabled);
                put("ext_it_sample_rate", this@UserDataStore.interstitialSampleRate);
                put("ext_it_req_id", this@UserDataStore.interstitialRequestId);

                put("ext_rv_track", this@UserDataStore.rewardedTrackingEnabled);
                put("ext_rv_sample_rate", this@UserDataStore.rewardedSampleRate);
                put("ext_rv_req_id", this@UserDataStore.rewardedRequestId);

                val adUnitReqId = buildJsonObject {
                    this@UserDataStore.requestIdsByAdUnit.forEach {
                        entry -> put(entry.key, entry.value)
                    }
                }
                // The per-unit map is stored as a JSON string inside the object, not as a nested
                // object. readDataFromJson parses that string a second time, so both sides must
                // change together.
                put("ext_ad_unit_req_id", adUnitReqId.toString())
            };
            Logger.d("Debug:", "mediation log: max: customAdapter: getUserDataJSONObject save user data: ${userData}")

            userData
        } catch (e: Exception) {
            AdSdk.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: getUserDataJSONObject: error in creating json object for the user data: $e" ))
            // On failure an empty object is returned, and saving it replaces the stored data with
            // "{}".
            JsonObject(mapOf())
        }
    }

    /**
     * Reads the custom adapter user data from the user data store and populates the variables with the data.
     */
    fun loadCustomAdapterUserData(overwrite: Boolean)  {
        try {
            val data = HistoricalClient.getFromSettings("custom_adapter_user_data_store")

            Logger.d("Mediation: Max: Feature:", "ECA: reading data from settings:");

            if (data != null) {
                Logger.d("Mediation: Max: Feature:", "ECA: reading data from settings: 2: $data");

                // Malformed stored text throws here and is logged by the catch below, leaving
                // every field as it was.
                val jsonObject = Json.decodeFromString<JsonObject>(data)


                Logger.d("Mediation: Max: Feature:", "ECA: reading data from settings: finalJson: $jsonObject");


                this.readDataFromJson(jsonObject, overwrite);
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "ECA: error in reading user data:", e);
        }
    }

    /**
     * Extracts the custom adapter user data from the provided JSON object.
     * @param json The JSON object containing custom adapter user data.
     */
    private fun readDataFromJson(json: JsonObject?, shouldOverwrite: Boolean,) {
        if (json == null) return
        try {
            // Keys that are absent leave the current value untouched. A value of the wrong type,
            // such as a non-boolean flag, throws and skips every field after it. Fields already
            // assigned keep their new values.
            json["bn_flow"]?.jsonPrimitive?.content?.let { if (shouldOverwrite || bannerFlow.isEmpty()) bannerFlow = it }
            json["it_flow"]?.jsonPrimitive?.content?.let { if (shouldOverwrite || interstitialFlow.isEmpty()) interstitialFlow = it  }
            json["rv_flow"]?.jsonPrimitive?.content?.let { if (shouldOverwrite || rewardedFlow.isEmpty()) rewardedFlow = it  }

            json["ext_bn_track"]?.jsonPrimitive?.let { if (shouldOverwrite || bannerSampleRate == -1.0) bannerTrackingEnabled = it.boolean }
            json["ext_bn_sample_rate"]?.jsonPrimitive?.let { if (shouldOverwrite || bannerSampleRate == -1.0) bannerSampleRate = it.double }
            json["ext_bn_req_id"]?.jsonPrimitive?.let { if (shouldOverwrite || bannerRequestId == 0) bannerRequestId = it.int }

            json["ext_it_track"]?.jsonPrimitive?.let { if (shouldOverwrite || interstitialSampleRate == -1.0) interstitialTrackingEnabled = it.boolean }
            json["ext_it_sample_rate"]?.jsonPrimitive?.let { if (shouldOverwrite || interstitialSampleRate == -1.0) interstitialSampleRate = it.double }
            json["ext_it_req_id"]?.jsonPrimitive?.let { if (shouldOverwrite || interstitialRequestId == 0) interstitialRequestId = it.int }

            json["ext_rv_track"]?.jsonPrimitive?.let { if (shouldOverwrite || rewardedSampleRate == -1.0) rewardedTrackingEnabled = it.boolean }
            json["ext_rv_sample_rate"]?.jsonPrimitive?.let { if (shouldOverwrite || rewardedSampleRate == -1.0) rewardedSampleRate = it.double }
            json["ext_rv_req_id"]?.jsonPrimitive?.let { if (shouldOverwrite || rewardedRequestId == 0) rewardedRequestId = it.int }

            json["ext_ad_unit_req_id"]?.jsonPrimitive?.content?.let { requestIds ->
                try {
                    // Stored entries are merged into the existing map, so units not in storage
                    // keep their counts. A bad entry stops the loop, but entries read before it
                    // stay applied.
                    val requestIdsJson = Json.parseToJsonElement(requestIds).jsonObject
                    requestIdsJson.forEach { (key, value) ->
                        if (shouldOverwrite || !this.requestIdsByAdUnit.containsKey(key)) {
                            this.requestIdsByAdUnit[key] = value.jsonPrimitive.int
                        }
                    }
                } catch (e: Exception) {
                    Logger.d("Debug:", "Error parsing ext_ad_unit_req_id: ${e}")
                }
            }
        } catch (e: Exception) {
            AdSdk.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: readDataFromJson: error in reading the user data: $e" ))
        }
    }
}
