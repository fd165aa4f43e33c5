package adunit

import ad.util.Utils as AdUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One ad unit of a placement: its identity, the state of its current ad and the counters and
 * timestamps that tracking reads. Timestamps are in seconds (AdUtils.getCurrentTimestamp) and the
 * adTimeSince* values are seconds since the matching event (the current time when it never
 * happened).
 *
 * Callers use both the property and the getter/setter forms of some members (for example
 * `name` and `getName()`), so those have an explicit function under another JVM name.
 *
 * @param mediationAdType 1 interstitial, 2 banner, 3 rewarded video, 4 app open, 7 and 8 audio.
 * @param gamePlacement the placement the unit serves by default; resetGamePlacement returns to it.
 * @param networkPlacement the placement name reported until a loaded ad brings its own
 * ("interstitial", "w2e", "banner", "app_open").
 * @param mediationSource 1 for MAX; the audio sources use their own numbers.
 */
open class AdUnit(
    val name: String,
    val mediationAdType: Int,
    gamePlacement: Int,
    var adUnitId: String,
    var networkPlacement: String,
    val mediationSource: Int,
) {
    private val defaultGamePlacement: Int = gamePlacement

    var gamePlacement: Int = gamePlacement

    var loaded: Boolean = false
    var loadInProgress: Boolean = false
    var isAutomationLoad: Boolean = false

    /** Revenue of one impression of the loaded ad, in USD (a CPM divided by 1000). */
    var revenue: Double = 0.0
    var loadedNetwork: String = ""
    var creativeId: String = ""

    /** The ceiling and floor CPMs set on the ad object for the current request ("0.0": none). */
    var cpmCeil: String = "0.0"
    var cpmFloor: String = "0.0"

    /**
     * Multi mediation: the index of the floor (in the unit's floor list) its current request went
     * out with, -1 before the first request.
     */
    var loadBucketIndex: Int = -1

    /** The reason given to the last request (see updateDataBeforeRequest). */
    var lastRequestReason: String = ""
        private set

    var retryCount: Int = 0
        private set
    var requestCount: Int = 0
        private set
    var viewCount: Int = 0
        private set
    var gameViewRequestCount: Int = 0
        private set

    var requestTimeStamp: Long = 0L
        private set
    var loadTimeStamp: Long = 0L
        private set
    var viewTimeStamp: Long = 0L
        private set
    var clickTimeStamp: Long = 0L
        private set
    var closeTimeStamp: Long = 0L
        private set
    var revenueReceivedTimeStamp: Long = 0L
        private set
    var gameViewRequestTimeStamp: Long = 0L
        private set

    var lastLoadedAdHeight: Double = 0.0
        private set
    var lastLoadedAdWidth: Double = 0.0
        private set

    /** CPM of the loaded ad (revenue of one impression times 1000). */
    val cpm: Double
        get() = revenue * 1000.0

    val adTimeSinceRequest: Long
        get() = AdUtils.getCurrentTimestamp() - requestTimeStamp

    val adTimeSinceLoad: Long
        get() = AdUtils.getCurrentTimestamp() - loadTimeStamp

    val adTimeSinceView: Long
        get() = AdUtils.getCurrentTimestamp() - viewTimeStamp

    @JvmName("nameValue")
    fun getName(): String = name

    @JvmName("mediationAdTypeValue")
    fun getMediationAdType(): Int = mediationAdType

    @JvmName("mediationSourceValue")
    fun getMediationSource(): Int = mediationSource

    @JvmName("gamePlacementValue")
    fun getGamePlacement(): Int = gamePlacement

    @JvmName("updateRevenue")
    fun setRevenue(value: Double) {
        revenue = value
    }

    @JvmName("updateLoadedNetwork")
    fun setLoadedNetwork(value: String) {
        loadedNetwork = value
    }

    @JvmName("updateNetworkPlacement")
    fun setNetworkPlacement(value: String) {
        networkPlacement = value
    }

    @JvmName("updateCreativeId")
    fun setCreativeId(value: String) {
        creativeId = value
    }

    @JvmName("updateLastLoadedAdHeight")
    fun setLastLoadedAdHeight(value: Double) {
        lastLoadedAdHeight = value
    }

    @JvmName("updateLastLoadedAdWidth")
    fun setLastLoadedAdWidth(value: Double) {
        lastLoadedAdWidth = value
    }

    /** Back to the placement the unit was created for. */
    fun resetGamePlacement() {
        gamePlacement = defaultGamePlacement
    }

    fun incRetryCount() {
        retryCount++
    }

    fun resetRetryCount() {
        retryCount = 0
    }

    fun incRequestCount() {
        requestCount++
    }

    fun incViewCount() {
        viewCount++
    }

    fun incGameViewRequestCount() {
        gameViewRequestCount++
    }

    fun setRequestTimeStamp() {
        requestTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setLoadTimeStamp() {
        loadTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setViewTimeStamp() {
        viewTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setClickTimeStamp() {
        clickTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setCloseTimeStamp() {
        closeTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setRevenueReceivedTimeStamp() {
        revenueReceivedTimeStamp = AdUtils.getCurrentTimestamp()
    }

    fun setGameViewRequestTimeStamp() {
        gameViewRequestTimeStamp = AdUtils.getCurrentTimestamp()
    }

    /**
     * Bookkeeping for a request an adapter has accepted: the reason is kept and the request is
     * counted.
     */
    fun updateDataBeforeRequest(reason: String) {
        lastRequestReason = reason
        incRequestCount()
    }

    /** The unit's state as JSON, for logs. */
    val jsonObject: JsonObject
        get() = buildJsonObject {
            put("name", JsonPrimitive(name))
            put("adUnitId", JsonPrimitive(adUnitId))
            put("mediationAdType", JsonPrimitive(mediationAdType))
            put("gamePlacement", JsonPrimitive(gamePlacement))
            put("mediationSource", JsonPrimitive(mediationSource))
            put("networkPlacement", JsonPrimitive(networkPlacement))
            put("loaded", JsonPrimitive(loaded))
            put("loadInProgress", JsonPrimitive(loadInProgress))
            put("revenue", JsonPrimitive(revenue))
            put("loadedNetwork", JsonPrimitive(loadedNetwork))
            put("cpmCeil", JsonPrimitive(cpmCeil))
            put("cpmFloor", JsonPrimitive(cpmFloor))
            put("retryCount", JsonPrimitive(retryCount))
            put("requestCount", JsonPrimitive(requestCount))
            put("viewCount", JsonPrimitive(viewCount))
            put("gameViewRequestCount", JsonPrimitive(gameViewRequestCount))
        }

    /** Same as jsonObject (both spellings are read). */
    val jSONObject: JsonObject
        get() = jsonObject

    override fun toString(): String = "AdUnit(name=$name, adUnitId=$adUnitId, type=$mediationAdType)"
}
