package ad.bridge

import adunit.AdUnit2
import ad.util.CoroutineLauncher
import ad.util.FileManager as FileStorage
import ad.util.Logger2
import app.admon2.AdmonSdk as MediationSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AutomationManager {

    /**
     * Name of the single JSON object file that holds all automation data; every reader and writer
     * loads and rewrites the whole file through FileStorage, so all keys share one document.
     */
    val AUTOMATION_DATA_FILE = "automation_data.json"

    private val TAG = "Automation:"

    /**
     * In-memory CPM lists for the IT and RV types: loadHistoricalCpm replaces them wholesale from
     * stored strings, while onAdLoadedForHistoricalCpm appends to them one value at a time.
     */
    private var itHistoricalCpm = mutableListOf<Double>()
    private var rvHistoricalCpm = mutableListOf<Double>()

    private fun clearAutomationData(): Boolean {
        return try {
            // An empty JsonObject serializes as {}, so after clearing, every getter finds no key
            // and returns its empty default ({} , "", 0 or an empty list).
            val removeData = JsonObject(emptyMap())
            FileStorage.writeFile(AUTOMATION_DATA_FILE, removeData.toString())
            Logger2.d(TAG, "clearing data")
            true
        } catch (e: Exception) {
            Logger2.d(TAG, "error in clearing data $e")
            false
        }
    }

    /**
     * Read-modify-write of the whole file: the value is always stored as a JSON string primitive,
     * even when it holds serialized JSON, which is why getJsonUserData has to re-parse string
     * values into objects.
     */
    private fun updateUserData(key: String, value: String) {
        try {
            Logger2.d(
                TAG,
                " mediation log: automation: change user data for key = $key and value $value"
            )
            val userData = FileStorage.readFile(AUTOMATION_DATA_FILE)
            // If the current file content does not parse as a JSON object, the exception is caught
            // below and nothing is written, so this method cannot create the first entry in an
            // unparseable file.
            val jsonUserData = Json.parseToJsonElement(userData).jsonObject
            // An empty key returns here, after the read but before any write, leaving the file
            // unchanged.
            if (key.isEmpty()) return
            Logger2.d(TAG, "mediation log: feature: automation: automation data = $jsonUserData")
            val map = jsonUserData.toMutableMap()
            // An existing key is overwritten and a new key is added; all other keys are copied
            // through unchanged.
            map[key] = JsonPrimitive(value)
            val newJsonObject = JsonObject(map)
            FileStorage.writeFile(AUTOMATION_DATA_FILE, newJsonObject.toString())

            Logger2.d(
                TAG,
                "mediation log: feature: automation: after updating data automation data = ${
                    FileStorage.readFile(AUTOMATION_DATA_FILE)
                }"
            )
        } catch (e: Exception) {
            Logger2.e(TAG, "exception while update user details status", e)
        }
    }

    private fun loadHistoricalCpm() {
        val jsonUserData = getPrimitiveUserData("Historical_IT")
        if (jsonUserData.isNotEmpty()) {
            // Strips brackets and whitespace, splits on commas and drops anything that is not a
            // number, e.g. "[1.5, 2, x]" becomes [1.5, 2.0]. An empty stored value leaves the
            // current list untouched.
            itHistoricalCpm = jsonUserData.replace("[\\[\\]\\s]".toRegex(), "")
                .split(",")
                .mapNotNull { it.toDoubleOrNull() }
                .toMutableList()
        }
        val jsonRvData = getPrimitiveUserData("Historical_RV")
        if (jsonRvData.isNotEmpty()) {
            rvHistoricalCpm = jsonRvData.replace("[\\[\\]\\s]".toRegex(), "")
                .split(",")
                .mapNotNull { it.toDoubleOrNull() }
                .toMutableList()
        }
    }

    /**
     * The work runs inside the lambda given to CoroutineLauncher.launchDefault, so the early exits
     * return from that lambda by label, not from this method.
     */
    private fun updateHistoricalData(jsonData: JsonObject) {
        CoroutineLauncher.launchDefault({
            if (!jsonData.containsKey("historicalData"))
                return@launchDefault
            val historicalData = jsonData["historicalData"]?.jsonObject ?: return@launchDefault
            if (historicalData.isEmpty()) return@launchDefault

            val historicalClient = MediationSdk.instance.featureController.historicalClient
            // Reached only when a non-empty historicalData object is present; a missing, null or
            // empty one leaves the client's data as it is.
            historicalClient.clearHistoricalData()


            if (historicalData.containsKey("Historical_IT")) {

            }
            if (historicalData.containsKey("Historical_RV")) {

            }
            if (historicalData.containsKey("Historical_BN")) {

            }

            // loadHistoricalCpm reads the top-level Historical_IT and Historical_RV entries of the
            // stored file, not the historicalData object passed in.
            loadHistoricalCpm()
            Logger2.d(TAG, "Updating historical CPM list historical data = $historicalData")
        })
    }

    /**
     * Only non-empty object values are stored; a value of any other JSON kind makes jsonObject
     * throw, which is passed up to the caller's catch.
     */
    private fun updateJsonObjectData(jsonData: JsonObject, key: String) {
        if (jsonData.containsKey(key)) {
            val data = jsonData[key]?.jsonObject
            if (data?.isNotEmpty() == true) {
                updateUserData(key, data.toString())
                Logger2.d(TAG, "Updating $key to $data")
            }
        }
    }

    private fun updatePrimitiveData(jsonData: JsonObject, key: String) {
        if (jsonData.containsKey(key)) {
            // A JSON null yields an empty string and is skipped, as is an empty string, so this
            // path never clears a stored key. An object or array value makes jsonPrimitive throw,
            // which reaches the caller.
            val data: String = jsonData[key]?.jsonPrimitive?.contentOrNull ?: ""
            if (data.isNotEmpty()) {
                updateUserData(key, data)
                Logger2.d(TAG, "Updating $key to $data")
            }
        }
    }

    /**
     * Reads the automationAdUnits map. With multipleAdUnit it returns every value of the matching
     * MULTIPLE_ object in its iteration order; e.g. {"MULTIPLE_BANNER":{"a":"id1","b":"id2"}} with
     * BANNER gives [id1, id2]. Without it, it returns at most one id, except VIDEO_1, which reads
     * the VIDEO array.
     */
    fun getAdUnitConfig(adType: String, multipleAdUnit: Boolean): List<String> {
        val jsonUserData = getJsonUserData("automationAdUnits")
        if (jsonUserData.isEmpty()) return emptyList()
        try {
            if (multipleAdUnit) {
                when (adType) {
                    "INTERSTITIAL" -> {
                        return jsonUserData["MULTIPLE_INTERSTITIAL"]?.jsonObject
                            ?.values
                            ?.map { it.jsonPrimitive.contentOrNull ?: "" } ?: emptyList()

                    }

                    "VIDEO_1" -> {
                        return jsonUserData["MULTIPLE_REWARDED"]?.jsonObject
                            ?.values
                            ?.map { it.jsonPrimitive.contentOrNull ?: "" } ?: emptyList()
                    }

                    "BANNER" -> {
                        return jsonUserData["MULTIPLE_BANNER"]?.jsonObject
                            ?.values
                            ?.map { it.jsonPrimitive.contentOrNull ?: "" } ?: emptyList()
                    }

                    "APP_OPEN" -> {
                        return jsonUserData["MULTIPLE_APPOPEN"]?.jsonObject
                            ?.values
                            ?.map { it.jsonPrimitive.contentOrNull ?: "" } ?: emptyList()
                    }
                }
            } else {
                when (adType) {
                    "INTERSTITIAL" -> {
                        // listOfNotNull plus takeIf turns a missing, null or empty id into an
                        // empty list instead of a list holding "".
                        return listOfNotNull(
                            jsonUserData["INTERSTITIAL"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotEmpty() }
                        )
                    }

                    "VIDEO_1" -> {
                        return jsonUserData["VIDEO"]?.jsonArray
                            ?.mapNotNull {
                                it.jsonPrimitive.contentOrNull?.takeIf { it.isNotEmpty() }
                            } ?: emptyList()
                    }

                    "BANNER" -> {
                        return listOfNotNull(
                            jsonUserData["BANNER"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotEmpty() }
                        )
                    }

                    "RV_BACKFILL" -> {
                        return listOfNotNull(
                            jsonUserData["RV_BACKFILL"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotEmpty() }
                        )
                    }

                    "APP_OPEN" -> {
                        return listOfNotNull(
                            jsonUserData["APP_OPEN"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotEmpty() }
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // A value of the wrong shape, such as a string where an object or array is expected,
            // throws inside the chain and ends here with an empty list.
            Logger2.e(TAG, "exception while getting adunit config")
        }
        return emptyList()
    }

    /**
     * Looks up the adUnitCpm map by adUnitId and returns the stored text as is; a missing id, a
     * missing map or a read failure all give "".
     */
    fun getAdUnitCpm(adUnit: AdUnit2): String {
        try {
            val jsonUserData = getJsonUserData("adUnitCpm")
            if (jsonUserData.containsKey(adUnit.adUnitId)) {
                return jsonUserData[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
                    ?: ""
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception getAdUnitCpm", e)
        }
        return ""
    }

    fun updateRuntimeAndExperimentData(data: String): Boolean {
        try {
            // Each top-level pair is stored through updateUserData. A JSON null is saved as the
            // text "null", and an object or array value throws, which returns false after the keys
            // before it have already been written.
            val jsonAutomationData = Json.parseToJsonElement(data).jsonObject
            jsonAutomationData.keys.forEach { key ->
                val v = jsonAutomationData[key]?.jsonPrimitive?.content ?: ""
                updateUserData(key, v)
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception changeExperimentData", e)
            return false
        }
        return true
    }

    /**
     * Uses the LoadAfter map keyed by adUnit.name rather than the id; the value must parse as an
     * Int, so "1500" gives 1500 while "1.5", a missing entry or any error gives 0.
     */
    fun getDelayTimeForBanner(adUnit: AdUnit2): Int {
        try {
            val jsonUserData = getJsonUserData("LoadAfter")
            if (jsonUserData.isEmpty()) return 0
            if (jsonUserData.containsKey(adUnit.name)) {
                val delay =
                    jsonUserData[adUnit.name]?.jsonPrimitive?.contentOrNull ?: ""
                delay.toIntOrNull()?.let {
                    return it
                }
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception getDelayTimeForBanner", e)
        }
        return 0
    }

    /**
     * Same lookup pattern as getAdUnitCpm but on the adUnitNetwork map; the first lookup feeds
     * only the log line and the second gives the result.
     */
    fun getNetworkName(adUnit: AdUnit2): String {
        try {
            val jsonUserData = getJsonUserData("adUnitNetwork")
            if (jsonUserData.isEmpty()) return ""
            val networkName = jsonUserData[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
            Logger2.d(
                TAG,
                "setting network name for adUnit id = ${adUnit.adUnitId} network name = $networkName"
            )
            if (jsonUserData.containsKey(adUnit.adUnitId)) {
                return jsonUserData[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
                    ?: ""
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception getNetworkName", e)
        }
        return ""
    }


    /**
     * Keyed by the ad unit name passed in, not by an AdUnit2, in the dalvaVelAdUnitCpm map;
     * returns "" when absent.
     */
    fun getDalvaVelAdUnitCpm(adUnitName: String): String {
        val jsonUserData = getJsonUserData("dalvaVelAdUnitCpm")
        if (jsonUserData.isEmpty()) return ""
        try {
            if (jsonUserData.containsKey(adUnitName)) {
                return jsonUserData[adUnitName]?.jsonPrimitive?.contentOrNull ?: ""
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception while getting post bid data $e")
        }
        return ""
    }

    /**
     * Returns the stored value as an object whether it was saved as a real object or as a string
     * holding JSON. Any other kind, a string that is not a JSON object, an empty file or an empty
     * key all give an empty object, and no exception leaves this method.
     */
    fun getJsonUserData(key: String): JsonObject {
        try {
            Logger2.d(TAG, "getting user data for key = $key")
            val userData = FileStorage.readFile(AUTOMATION_DATA_FILE)
            if (userData.isEmpty()) {
                Logger2.d(TAG, "file is empty for key = $key")
                return buildJsonObject { }
            }
            Logger2.d(TAG, "before automation data")
            val automationData = Json.parseToJsonElement(userData).jsonObject
            Logger2.d(TAG, "automation data = $automationData")
            if (automationData.isEmpty()) {
                return buildJsonObject { }
            }
            if (key.isEmpty()) {
                return buildJsonObject { }
            }
            if (automationData.containsKey(key)) {
                val keyData = automationData[key]!!
                when (keyData) {
                    is JsonObject -> {
                        return keyData
                    }

                    is JsonPrimitive -> {
                        if (keyData.isString) {
                            Logger2.d(
                                TAG,
                                "returning data = ${Json.parseToJsonElement(keyData.content).jsonObject}"
                            )
                            // Values written through updateUserData are strings, so this branch is
                            // the usual path; e.g. the stored string {"id1":"0.5"} comes back as
                            // an object with key id1.
                            return Json.parseToJsonElement(keyData.content).jsonObject
                        }
                    }

                    else -> {}
                }

            }
            return buildJsonObject { }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception while getting user data", e)
        }

        return buildJsonObject { }
    }

    /**
     * Returns a stored primitive as text. An object or array value makes jsonPrimitive throw and
     * ends as "", the same as a null, missing or empty key.
     */
    fun getPrimitiveUserData(key: String): String {
        try {
            Logger2.d(TAG, "getting primitive user data for key = $key")
            val userData = FileStorage.readFile(AUTOMATION_DATA_FILE)
            if (userData.isEmpty()) {
                Logger2.d(TAG, "file is empty for key = $key")
                return ""
            }
            val automationData = Json.parseToJsonElement(userData).jsonObject
            if (automationData.isEmpty()) return ""
            if (key.isEmpty()) return ""
            if (automationData.containsKey(key)) {
                return automationData[key]?.jsonPrimitive?.contentOrNull
                    ?: ""
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "exception while getting user data", e)
        }
        return ""
    }

    fun handleActions(action: String): Boolean {
        try {
            // Removing every double quote and trimming lets both a bare and a JSON-quoted action
            // match, e.g. "\"showIT\"" becomes showIT.
            val actionKey = action.replace("\"", "").trim()
            Logger2.d(TAG, "httpServer: got a action = $actionKey")
            when (actionKey) {
                "clearData" -> {
                    return clearAutomationData()
                }

                "showIT" -> {
                    Logger2.d(TAG, "actually calling to show IT")
                    return MediationSdk.instance.mediation.showInterstitial()
                }

                "showBN" -> {
                    // The !! calls throw when the chosen decision maker is null; that exception is
                    // caught below and the action reports false.
                    return if (MediationSdk.instance.mediation.getIsBelvaVoEnabled())
                        MediationSdk.instance.mediation.belvaVoDecisionMaker!!.showAnyAdAvailable(
                            2
                        )
                    else
                        MediationSdk.instance.mediation.singleMediationDecisionMaker!!.showBanner()
                }

                "showRV" -> {
                    return MediationSdk.instance.mediation.showRewardedVideo()
                }

                else -> {
                    return false
                }
            }
        } catch (e: Exception) {
            Logger2.d(TAG, "error while handling action = $action error = $e")
            return false
        }
    }

    /**
     * Applies the known keys one after another; the first update that throws stops the rest and
     * returns false, but keys already written stay in the file.
     */
    fun updateUserLevelData(userData: String): Boolean {
        try {
            Logger2.d(TAG, "userLevelData json = $userData")
            val jsonAutomationUserData = Json.parseToJsonElement(userData).jsonObject
            //update simple data
            updatePrimitiveData(jsonAutomationUserData, "countryCode")
            updatePrimitiveData(jsonAutomationUserData, "calendarDayOfUser")
            updatePrimitiveData(jsonAutomationUserData, "isPayer")
            updatePrimitiveData(jsonAutomationUserData, "DauInLast14Days")
            updatePrimitiveData(jsonAutomationUserData, "AvailableDeviceRAM")
            updatePrimitiveData(jsonAutomationUserData, "Avg_w2e_dau_days")
            updatePrimitiveData(jsonAutomationUserData, "BuildNum")
            updatePrimitiveData(jsonAutomationUserData, "currentCrashPhase")
            updatePrimitiveData(jsonAutomationUserData, "userEmail")
            updatePrimitiveData(jsonAutomationUserData, "ShowBanner")
            updateJsonObjectData(jsonAutomationUserData, "automationAdUnits")
            updateJsonObjectData(jsonAutomationUserData, "dalvaVelAdUnitCpm")
            updateJsonObjectData(jsonAutomationUserData, "adUnitNetwork")
            updateJsonObjectData(jsonAutomationUserData, "adUnitCpm")
            // Called last and handed off to CoroutineLauncher, so its outcome does not affect the
            // Boolean this method returns.
            updateHistoricalData(jsonAutomationUserData)
        } catch (e: Exception) {
            Logger2.e(TAG, "got exception while updating user level data", e)
            return false
        }
        return true
    }

    /**
     * Read-only views read through the current backing field, so after loadHistoricalCpm swaps in
     * a new list these getters return the new one.
     */
    val itAdTypeHistoricalCpm: List<Double> get() = itHistoricalCpm
    val rvAdTypeHistoricalCpm: List<Double> get() = rvHistoricalCpm

    /**
     * Mediation ad type code 1 appends to the IT list and 3 to the RV list; any other code is
     * ignored.
     */
    fun onAdLoadedForHistoricalCpm(adUnit: AdUnit2, cpm: Double) {
        when (adUnit.getMediationAdType()) {
            1 -> {
                itHistoricalCpm.add(cpm)
            }

            3 -> {
                rvHistoricalCpm.add(cpm)
            }
        }
    }

    /**
     * Works like updateRuntimeAndExperimentData: each value must be a primitive, so a map such as
     * LoadAfter has to arrive as a string, e.g. {"LoadAfter":"{\"bn1\":\"2000\"}"}, which
     * getJsonUserData later parses back into an object.
     */
    fun saveSessionLevelConfig(data: String): Boolean {
        try {
            val jsonData = Json.parseToJsonElement(data).jsonObject
            Logger2.d(TAG, "loadAfter session_data = $jsonData")
            jsonData.keys.forEach { key ->
                val value = jsonData[key]?.jsonPrimitive?.content ?: ""
                updateUserData(key, value)
            }
        } catch (e: Exception) {
            Logger2.d(TAG, "loadAfter error = $e")
            return false
        }
        return true
    }

    /**
     * Returns the negation of isAutomationLoad and also writes that same result into
     * adUnit.loaded, so calling it changes the ad unit's state.
     */
    fun getShouldDelayBanner(adUnit: AdUnit2): Boolean {
        return if (adUnit.isAutomationLoad) {
            adUnit.loaded = false
            false
        } else {
            adUnit.loaded = true
            true
        }
    }

    companion object {
        /**
         * by lazy defaults to a synchronized initializer, so the first access from any thread
         * creates the single shared instance.
         */
        val instance: AutomationManager by lazy { AutomationManager() }

        /**
         * Renaming this on the JVM avoids a clash with the getInstance() getter that Kotlin
         * already generates for the instance property.
         */
        @JvmName("automationManager")
        fun getInstance(): AutomationManager = instance
    }
}
