/*
 * Collects stateless helpers in one singleton: converting between Kotlin collections and
 * kotlinx.serialization JSON trees, day-boundary arithmetic on epoch-second timestamps, mapping
 * integer codes to tracking, mediation and ad-type strings, and small validity and sanitizing
 * checks. The JSON writers all go through toJsonElement, and each writer has a reader that parses
 * its shape back: arrays of two elements for pairs, and objects with "first" and "second" keys for
 * pair maps. The typed readers share one dispatch on the reified element type and throw
 * IllegalArgumentException on an unsupported type, a wrong container or a value that does not
 * parse. Time, build, platform and config helpers read their values from AdmonSdk.instance, so
 * their results depend on that instance's utilPlatform and admonConfig.
 */
package ad.util

import ad.util.DeviceUtils as MemoryMonitor
import app.admon2.AdmonSdk
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.*

object Utils {
    // The forms callers also use: Utils.instance, and the property forms of two getters below
    val instance: Utils get() = this
    // Recomputed on every read. The JvmName is required because the default JVM getter name
    // getCurrentTimestamp would clash with the function of the same name declared below.
    @get:JvmName("currentTimestampValue") val currentTimestamp: Long get() = getCurrentTimestamp()
    // Like currentTimestamp, this is re-evaluated on each access, and the JvmName avoids a clash
    // with getCurrentHour().
    @get:JvmName("currentHourValue") val currentHour: Int get() = getCurrentHour()

    // Unlike toJsonElement, this never throws. A nested List or Map falls to the toString branch,
    // so listOf(1, "a", listOf(2)) becomes [1, "a", "[2]"].
    fun <T> List<T>.toJsonArray(): JsonArray {
        return buildJsonArray {
            this@toJsonArray.forEach { item ->
                when (item) {
                    is Number -> add(JsonPrimitive(item))
                    is String -> add(JsonPrimitive(item))
                    is Boolean -> add(JsonPrimitive(item))
                    is JsonElement -> add(item)
                    null -> add(JsonNull)
                    else -> add(JsonPrimitive(item.toString())) // fallback to the string form
                }
            }
        }
    }

    // Each pair is written as a two-element array [first, second], which is the shape toListPair
    // reads back. toJsonElement throws on unsupported element types.
    fun <A, B> List<Pair<A, B>>.toJsonArrayPair(): JsonArray {
        return buildJsonArray {
            this@toJsonArrayPair.forEach { (first, second) ->
                addJsonArray {
                    add(toJsonElement(first))
                    add(toJsonElement(second))
                }
            }
        }
    }

    // Each entry is written as {"first": ..., "second": ...} under key.toString(), which is the
    // shape toMapPair reads. If two keys have the same string form, the later entry replaces the
    // earlier one.
    fun <K, A, B> Map<K, Pair<A, B>>.toJsonObject(): JsonObject {
        return buildJsonObject {
            this@toJsonObject.forEach { (key, pair) ->
                putJsonObject(key.toString()) {
                    // Convert keys to string
                    put("first", toJsonElement(pair.first)) // Convert Any? to JsonElement
                    put(
                        "second",
                        toJsonElement(pair.second),
                    ) // Allow nullable second value
                }
            }
        }
    }

    // The reified T chooses the primitive accessor. jsonPrimitive throws if an element is an
    // object or array where a primitive is expected. The accessors parse the primitive's content,
    // so a quoted "3" still yields 3 for Int. Content that does not parse, such as 1.5 read as
    // Int, or a JSON null, produces null and then the "Null value" exception. The result is a
    // mutable list exposed as List.
    inline fun <reified T : Any> JsonArray.toList(): List<T> {
        return map { jsonElement ->
            val value: T? =
                when (T::class) {
                    Double::class -> jsonElement.jsonPrimitive.doubleOrNull as T?
                    Int::class -> jsonElement.jsonPrimitive.intOrNull as T?
                    Long::class -> jsonElement.jsonPrimitive.longOrNull as T?
                    Float::class -> jsonElement.jsonPrimitive.floatOrNull as T?
                    Boolean::class -> jsonElement.jsonPrimitive.booleanOrNull as T?
                    String::class -> jsonElement.jsonPrimitive.contentOrNull as T?
                    JsonObject::class -> jsonElement as? T
                    // The safe casts turn a type mismatch into null, so the caller gets the
                    // IllegalArgumentException below rather than a ClassCastException.
                    JsonArray::class -> jsonElement as? T
                    else ->
                            throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
                }

            // Ensure a non-null value is returned, else throw an exception
            value
                    ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    // This is the inverse of toJsonArrayPair. Each element must be an array of exactly two items,
    // and exceptions thrown by firstMap or secondMap propagate unchanged. An empty array gives an
    // empty list.
    fun <A, B> JsonArray.toListPair(
        firstMap: (JsonElement) -> A,
        secondMap: (JsonElement) -> B
    ): List<Pair<A, B>> {
        return map {
            val pairArray =
                    it as? JsonArray
                            ?: throw IllegalArgumentException("Expected JsonArray for pair element")
            if (pairArray.size != 2)
                    throw IllegalArgumentException("Expected pair array to have exactly 2 elements")
            val a = firstMap(pairArray[0])
            val b = secondMap(pairArray[1])
            a to b
        }.toMutableList()
    }

    // Values are converted with the same dispatch as toList before keys are remapped. If keyMap
    // sends two JSON keys to equal A values, mapKeys keeps the value that comes later in iteration
    // order.
    inline fun <A, reified B : Any> JsonObject.toMap(
        keyMap: (String) -> A
    ): Map<A, B> {
        return mapValues { (_, value) ->
            when (B::class) {
                Double::class -> value.jsonPrimitive.doubleOrNull as B?
                Int::class -> value.jsonPrimitive.intOrNull as B?
                Long::class -> value.jsonPrimitive.longOrNull as B?
                Float::class -> value.jsonPrimitive.floatOrNull as B?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as B?
                String::class -> value.jsonPrimitive.contentOrNull as B?
                JsonObject::class -> value as? B
                JsonArray::class -> value as? B
                else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
            }.let {
                it
                        ?: throw IllegalArgumentException(
                                "Null value found for type: ${B::class.simpleName}"
                        )
            }
        }.mapKeys {
            keyMap(it.key)
        }.toMutableMap()
    }

    // Each value must be an array, and the error names the key whose value is not one. Elements
    // are converted as in toList, so an empty array yields an empty list for that key.
    inline fun <A, reified B : Any> JsonObject.toMapList(
        keyMap: (String) -> A
    ): Map<A, List<B>> {
        return mapValues { (key, value) ->
            (value as? JsonArray)?.let { array ->
                array.map {
                    when (B::class) {
                        Double::class -> it.jsonPrimitive.doubleOrNull as B?
                        Int::class -> it.jsonPrimitive.intOrNull as B?
                        Long::class -> it.jsonPrimitive.longOrNull as B?
                        Float::class -> it.jsonPrimitive.floatOrNull as B?
                        Boolean::class -> it.jsonPrimitive.booleanOrNull as B?
                        String::class -> it.jsonPrimitive.contentOrNull as B?
                        JsonObject::class -> it as? B
                        JsonArray::class -> it as? B
                        else ->
                                throw IllegalArgumentException(
                                        "Unsupported type: ${B::class.simpleName}"
                                )
                    }.let {
                        it
                                ?: throw IllegalArgumentException(
                                        "Null value found for type: ${B::class.simpleName}"
                                )
                    }
                }.toMutableList()
            } ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
        }.mapKeys {
            keyMap(it.key)
        }.toMutableMap()
    }

    // Walks two object levels and then an array. For example, {"a":{"b":[1,2]}} with C = Int gives
    // {outerKeyMap("a"): {innerKeyMap("b"): [1, 2]}}. The error for a wrong shape names the inner
    // or outer key where it was found.
    inline fun <A, B, reified C : Any> JsonObject.toNestedMap(
        outerKeyMap: (String) -> A,
        innerKeyMap: (String) -> B
    ): Map<A, Map<B, List<C>>> {
        return mapValues { (outerKey, innerJson) ->
            (innerJson as? JsonObject)?.mapValues { (innerKey, listJson) ->
                (listJson as? JsonArray)?.map {
                    when (C::class) {
                        Double::class -> it.jsonPrimitive.doubleOrNull as C?
                        Int::class -> it.jsonPrimitive.intOrNull as C?
                        Long::class -> it.jsonPrimitive.longOrNull as C?
                        Float::class -> it.jsonPrimitive.floatOrNull as C?
                        Boolean::class -> it.jsonPrimitive.booleanOrNull as C?
                        String::class -> it.jsonPrimitive.contentOrNull as C?
                        JsonObject::class -> it as? C
                        JsonArray::class -> it as? C
                        else ->
                                throw IllegalArgumentException(
                                        "Unsupported type: ${C::class.simpleName}"
                                )
                    }.let {
                        it
                                ?: throw IllegalArgumentException(
                                        "Null value found for type: ${C::class.simpleName}"
                                )
                    }
                }?.toMutableList()
                    ?: throw IllegalArgumentException("Expected JsonArray for key: $innerKey")
            }?.mapKeys { innerKeyMap(it.key) }?.toMutableMap()
                ?: throw IllegalArgumentException("Expected JsonObject for key: $outerKey")
        }.mapKeys { outerKeyMap(it.key) }.toMutableMap()
    }

    // Reads the shape written by toJsonObject. A "first" or "second" field holding JSON null is
    // present, so it is passed to the mapper; only an absent field throws.
    inline fun <A, B, C> JsonObject.toMapPair(
        keyMap: (String) -> A,
        firstMap: (JsonElement) -> B,
        secondMap: (JsonElement) -> C
    ): Map<A, Pair<B,C>> {
        return mapValues { (key, value) ->
            val objectVal =
                value as? JsonObject
                        ?: throw IllegalArgumentException(
                                "Expected JsonObject for key: $key"
                        )
            val a = (objectVal["first"]
                ?: throw IllegalArgumentException(
                    "Missing 'first' field in object for key: $key"
                )).let { firstElement -> firstMap(firstElement) }
            val b = (objectVal["second"]
                ?: throw IllegalArgumentException(
                    "Missing 'second' field in object for key: $key"
                )).let { secondElement -> secondMap(secondElement) }
            a to b
        }.mapKeys {
            keyMap(it.key)
        }.toMutableMap()
    }

    // Subtracts whole 86400-second days from today's local midnight, so n = 0 gives today's local
    // midnight and n = 1 gives yesterday's.
    fun getDMinusNthDayMidnightTimestamp(n:Long):Long{
        return getLocalMidnightTimestamp() - n * 86400
    }

    // Truncates an epoch-second value to the start of its UTC day, for example 100000 becomes
    // 86400.
    fun getMidnightTimestamp(ts: Long): Long {
        return ts / 86400 * 86400
    }

    // n is an Int, so n * 86400 is computed in Int before the subtraction widens it to Long.
    fun getSubtractedNthDayTimestamp(ts:Long, n:Int): Long{
        return ts - n * 86400
    }

    fun getLocalMidnightTimestamp(): Long {
        val ts = getCurrentTimestamp()
        // The platform offset is divided by 1000 so it is in the same second-based units as the
        // timestamp.
        val tz = AdmonSdk.instance.utilPlatform.localTimeOffset / 1000
        // Shifts into local wall-clock time, truncates to the day, then shifts back. With offset
        // 19800 s and ts 100000: (119800) / 86400 * 86400 = 86400, and 86400 - 19800 = 66600, the
        // epoch second of local midnight.
        return (ts + tz) / 86400 * 86400 - tz
    }

    fun getLocalMidnightTimestamp(ts: Long): Long {
        // Same arithmetic as the no-argument overload, applied to the given ts instead of the
        // current time.
        val tz = AdmonSdk.instance.utilPlatform.localTimeOffset / 1000
        return (ts + tz) / 86400 * 86400 - tz
    }

    // Unlike getLocalMidnightTimestamp(ts), the offset is not subtracted back, so the result is
    // local midnight written as if the local date were a UTC date. With offset 19800 and ts 100000
    // this gives 86400, not 66600. A non-positive ts returns -1.
    fun getLocalMidnightTimestampUsingUtc(ts: Long): Long {
        if (ts <= 0) return -1
        return (ts + AdmonSdk.instance.utilPlatform.localTimeOffset / 1000) / 86400 * 86400
    }

    // Polls until getAvailableMemory reports at least 500, suspending millis * 1000 milliseconds
    // between checks, so passing 2 waits 2000 ms. delay is cancellable, so cancelling the calling
    // coroutine ends the loop. Otherwise it returns only once memory reaches the threshold.
    suspend fun waitForMinMemoryAvailable(millis:Int){
        while(true){
            val availableMemory= MemoryMonitor.getAvailableMemory()
            Logger2.d("Util:","interstitialModel: current available memory is $availableMemory")
            if(availableMemory >= 500L) return
            delay(millis*1000L)
        }
    }

    // Values above 10000000000 are taken as already in milliseconds. Anything smaller is treated
    // as seconds: 1700000000 becomes 1700000000000.
    fun convertToMilliSeconds(ts: Long): Long {
        val stampInSecond = ts
        if (stampInSecond > 10000000000L) {
            return stampInSecond
        }
        return stampInSecond * 1000
    }

    fun getBuildNumber():Int{
        return AdmonSdk.instance.utilPlatform.getBuildNumber()
    }

    fun formatStringDouble(value: Double, format:String): String {
        return AdmonSdk.instance.utilPlatform.formatStringDouble(value,format)
    }

    // Strings of up to 50 characters are returned unchanged. Longer ones keep their first 50
    // characters.
    fun trimError(error: String): String {
        var err = error
        if (err.isNotEmpty() && err.length > 50) {
            err = err.substring(0, 50)
        }
        return err
    }

    // Uses the same numbering as getMediationSourceName. Codes without a branch, such as 4 and 6,
    // return an empty string.
    fun getILRDTrackK(medSource: Int): String {
        var trackingK = ""
        when (medSource) {
            5 -> {
                trackingK = "admob_ilrd"
            }

            2 -> {
                trackingK = "odeeo_ilrd"
            }

            3 -> {
                trackingK = "dalvavel_ilrd"
            }

            1 -> {
                trackingK = "max_ilrd"
            }

            7 -> {
                trackingK = "evtavio_ilrd"
            }
        }

        return trackingK
    }
    // Placements 8 and 9 collapse to 1 and 3. Every other value passes through unchanged.
    fun getNormalPlacementNameForBackToBack(placement: Int): Int {
        return when (placement) {
            8 -> {
                1
            }

            9 -> {
                3
            }

            else -> placement
        }
    }
    // Converts the offset to Int before dividing by 1000, so this returns whole seconds.
    fun getTimezoneOffset(): Int {
        return AdmonSdk.instance.utilPlatform.localTimeOffset.toInt() / 1000
    }
    // Matching is case-insensitive because of uppercase(). An unknown or empty code returns -1. No
    // code here yields 6.
    fun getMediationSourceForMediationCode(mediationCode: String): Int {
        var medType = -1

        when (mediationCode.uppercase()) {
            "MX" -> {
                medType = 1
            }

            "OD" -> {
                medType = 2
            }

            "PB" -> {
                medType = 3
            }

            "AM" -> {
                medType = 5
            }

            "AU" -> {
                medType = 7
            }

            "LP" -> {
                medType = 4
            }
        }

        return medType
    }

    fun getMediationSourceName(medType: Int): String {
        var medTypeName = ""

        when (medType) {
            1 -> {
                medTypeName = "MAX"
            }

            2 -> {
                medTypeName = "ODEEO"
            }

            3 -> {
                medTypeName = "DALVAVEL"
            }

            4 -> {
                medTypeName = "IS"
            }

            5 -> {
                medTypeName = "ADMOB"
            }

            6 -> {
                medTypeName = "PREBID"
            }

            7 -> {
                medTypeName = "EVTAVIO"
            }
        }

        return medTypeName
    }

    // Returns the first two characters, for example "MX_IT_main" gives "MX". Names shorter than
    // two characters give an empty string.
    fun getMediationCodeForAdUnitName(adUnitName: String): String {
        var medCode = ""

        if (adUnitName.isEmpty() || adUnitName.length < 2) {
            return medCode
        }

        medCode = adUnitName.substring(0, 2)

        return medCode
    }

    // Both steps already return their empty or -1 result for unknown names. The catch logs any
    // exception and falls through to -1.
    fun getMediationSourceForAdUnitName(adUnitName: String): Int {
        try {
            val medCode: String = getMediationCodeForAdUnitName(adUnitName)

            return getMediationSourceForMediationCode(medCode)
        } catch (ignored: Exception) {
            Logger2.e("BelvaVo:", "exception in mediation util", ignored)
        }

        return -1
    }

    // Scans from the last threshold down and returns the first index whose threshold is less than
    // or equal to value. Thresholds are taken as ascending. For value 7 and [0, 5, 10] the result
    // is 1. A value below every threshold, or an empty list, returns 0, the same as the first
    // bucket.
    fun getBucketIndex(value: Double, thresholds: List<Double>): Int {
        if (thresholds.isEmpty()) return 0
        for (i in thresholds.indices.reversed()) {
            if (value >= thresholds[i]) return i
        }
        return 0
    }

    fun isIOS(): Boolean{
        return AdmonSdk.instance.utilPlatform.isIOS
    }

    fun isAndroid(): Boolean{
        return AdmonSdk.instance.utilPlatform.isAndroid
    }

    // Codes without a branch, such as 5 and 6, return an empty string. The codes match
    // getIdentifierForAdType.
    fun getTrackAdType(adType: Int): String {
        var adTypeStr = ""
        when (adType) {
            1 -> {
                adTypeStr = "interstitial"
            }

            2 -> {
                adTypeStr = "banner"
            }

            3 -> {
                adTypeStr = "w2e"
            }

            4 -> {
                adTypeStr = "app_open"
            }

            7 -> {
                adTypeStr = "audio_rewarded"
            }

            8 -> {
                adTypeStr = "audio_skippable"
            }
        }

        return adTypeStr
    }
    // These identifiers are the substrings that getAdTypeForAdUnitName searches for, so the two
    // functions map in opposite directions.
    fun getIdentifierForAdType(adType: Int): String {
        var adIdentifier = ""

        when (adType) {
            1 -> {
                adIdentifier = "IT"
            }

            2 -> {
                adIdentifier = "BN"
            }

            3 -> {
                adIdentifier = "RV"
            }

            4 -> {
                adIdentifier = "AO"
            }

            7 -> {
                adIdentifier = "RA"
            }

            8 -> {
                adIdentifier = "SK"
            }
        }

        return adIdentifier
    }
    // Placements 8 and 9 have no name here. getNormalPlacementNameForBackToBack maps them to 1 and
    // 3, which do.
    fun getNameForGamePlacement(placement: Int): String {
        var placeStr = ""

        when (placement) {
            1 -> {
                placeStr = "interstitial"
            }

            2 -> {
                placeStr = "banner"
            }

            3 -> {
                placeStr = "w2e"
            }

            4 -> {
                placeStr = "app_open"
            }

            6 -> {
                placeStr = "audio"
            }

            7 -> {
                placeStr = "screen_transition"
            }

            5 -> {
                placeStr = "mid_interstitial"
            }

            10 -> {
                placeStr = "ad_on_inactivity"
            }
        }

        return placeStr
    }

    // Uses a case-sensitive substring search anywhere in the name, tried in the order IT, RV, BN,
    // AO, RA, SK. A name containing several codes takes the first match in that order, so
    // "MX_RV_IT" returns 1. A name containing none returns -1.
    fun getAdTypeForAdUnitName(adUnitName: String): Int {
        if (adUnitName.contains("IT")) {
            return 1
        } else if (adUnitName.contains("RV")) {
            return 3
        } else if (adUnitName.contains("BN")) {
            return 2
        } else if (adUnitName.contains("AO")) {
            return 4
        } else if (adUnitName.contains("RA")) {
            return 7
        } else if (adUnitName.contains("SK")) {
            return 8
        }
        return -1
    }

    // Client int based on app/environment
    // ios : 1, android: 0, amazon: 2
    fun getTrackingClient(): Int {
        // The Amazon check runs first, so an Amazon build returns 2 whatever isIOS reports.
        if(AdmonSdk.instance.admonConfig.amazonBuild() ) return 2
        else if(isIOS()) return 1
        else return 0
    }

    // Returns seconds elapsed since ts, which must be in seconds. A future ts gives a negative
    // result.
    fun getTimeDifference(ts: Long): Long {
        val currentTime = getCurrentTimestamp()
        return currentTime - ts
    }

    // Uses the system default time zone from kotlinx-datetime, independently of the utilPlatform
    // offset used by the midnight helpers.
    fun getCurrentHour():Int{
        val tz= TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val localTime = now.toLocalDateTime(tz)
        return localTime.hour
    }

    // Only these three keys are expanded. Any other key, including an empty one, is returned
    // unchanged.
    fun getNetworkNameForKey(key:String):String{
        return when(key){
            "ap"->{
                "applovin"
            }
            "bd"->{
                "bidmachine"
            }
            "im"->{
                "inmobi"
            }
            else->key
        }
    }

    fun getCurrentTimestampMs():Long{
        return (AdmonSdk.instance.utilPlatform.getTimestampNativeMs())
    }

    // Integer division drops the millisecond remainder, so this value never exceeds
    // getCurrentTimestampMs() / 1000.
    fun getCurrentTimestamp():Long{
        return (AdmonSdk.instance.utilPlatform.getTimestampNativeMs())/1000
    }

    // Truncates to the UTC day boundary, unlike getLocalMidnightTimestamp, which applies the
    // platform offset.
    fun getMidnightTimestamp():Long  {
        var ts = getCurrentTimestamp()
        return ts/86400*86400
    }

    fun getEnvString(): String {
        return if(AdmonSdk.instance.admonConfig.testMode()) "staging" else "prod"
    }

    // Checks only that both keys are present; their values are not inspected.
    fun isValidConfig(config: JsonObject?): Boolean {
        return config != null && config.containsKey("version") && config.containsKey("publicationDate")
    }

    fun isValidJSONObject(obj: JsonObject?): Boolean {
        return obj != null && !obj.isEmpty()
    }

     fun isValidJSONArray(obj: JsonArray?): Boolean {
        return obj != null && !obj.isEmpty()
    }

    // The literal text "null" is rejected as well, which is what a null becomes after string
    // conversion.
    fun isValidString(str:String?):Boolean{
        return (str !=null && str.isNotEmpty() && str != "null")
    }

    fun <B> isValidList(list:List<B>?):Boolean{
        return (list !=null && list.isNotEmpty())
    }

    // Keeps only ASCII letters and preserves case, so " Main-Menu 2 " becomes "MainMenu".
    fun sanitizeData( data: String): String {
        return data.trim { it <= ' ' }.replace("[^a-zA-Z]".toRegex(), "")
    }

    // Lowercases before filtering, so "Main-Menu 2" becomes "mainmenu". Letters outside a to z,
    // including accented ones, are dropped.
    fun sanitizeToLowercaseAlphabets(screen:String):String{
        return screen.trim().lowercase().filter { it in 'a'..'z'}
    }


    fun <A, B> isValidMap(map: Map<A, B>?):Boolean{
        return !(map.isNullOrEmpty())
    }

    /**
     * Converts the given [obj] into its corresponding [JsonElement] representation.
     *
     * This method supports the following data types:
     *
     * - [Number]: Converts to [JsonPrimitive] with a numeric value.
     * - `Boolean`: Converts to [JsonPrimitive] with a boolean value.
     * - `String`: Converts to [JsonPrimitive] with a string value.
     * - [JsonObject]: Returns the object directly.
     * - [JsonArray]: Returns the array directly.
     * - [List]: Converts each item and returns them as a [JsonArray].
     * - [Map]: Converts each value and returns a [JsonObject] keyed by the string form of each key.
     * - `null`: Returns [JsonNull].
     *
     * For all other types, this method will throw an [IllegalArgumentException].
     *
     * @param obj The object to be converted. It can be one of the types listed above or nullable.
     * @return The corresponding [JsonElement] representation of the input object.
     * @throws IllegalArgumentException if the object type is not supported for conversion.
     */
    fun toJsonElement(obj: Any?): JsonElement {
        // Lists and maps are converted recursively, element by element. Types other than those
        // listed, including a Set, reach the else branch and throw.
        return when (obj) {
            is Number -> JsonPrimitive(obj)
            is Boolean -> JsonPrimitive(obj)
            is String -> JsonPrimitive(obj)
            is JsonObject -> obj
            is JsonArray -> obj
            is List<*> -> JsonArray(obj.map { toJsonElement(it) })
            is Map<*, *> -> buildJsonObject {
                obj.forEach { (key, value) ->
                    put(key.toString(), toJsonElement(value))
                }
            }
            null -> JsonNull
            else -> throw IllegalArgumentException("Unsupported type: ${obj::class.simpleName}")
        }
    }
    // Expands an exponent form of value.toString() into plain digits by moving the decimal point.
    fun toNonScientificString(value: Double): String {
        val str = value.toString()

        // If the printed form has no exponent, it is returned as is, for example "0.25".
        if (!str.lowercase().contains("e")) return str // Normal decimal

        val parts = str.lowercase().split("e")
        var base = parts[0]
        val exponent = parts[1].toInt()

        val (intPart, fracPart) = if (base.contains(".")) {
            val split = base.split(".")
            split[0] to split[1]
        } else {
            base to ""
        }

        val digits = intPart + fracPart
        // decimalPos is where the point falls within the joined digits after shifting by the
        // exponent. For "1.5e-5" the digits are "15" and decimalPos is 1 + (-5) = -4.
        val decimalPos = intPart.length + exponent

        // With decimalPos -4 the else branch gives "0." + "0000" + "15" = "0.000015". For "1.0e10"
        // the digits are "10" and decimalPos is 11, so the first branch pads to "10000000000". A
        // decimalPos inside the digits re-inserts the point there.
        return when {
            decimalPos >= digits.length -> {
                digits + "0".repeat(decimalPos - digits.length)
            }
            decimalPos > 0 -> {
                digits.substring(0, decimalPos) + "." + digits.substring(decimalPos)
            }
            else -> {
                "0." + "0".repeat(-decimalPos) + digits
            }
        }
    }


}
