package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Crackle ad unit as the SDK config describes it: its format, the SSPs that serve it with
 * their own placement ids, prices and settings, and how it loads (parallel SSPs per round, floor,
 * cache, refresh, retry). The loaders read the same fields under several names; those are the
 * getters below the constructor.
 */
@Keep
@Serializable
data class AdUnitInfo(
    @SerialName("b") val adUnitId: String = "",
    /** The format code, as AdFormat.formatName ("I", "R", "B", ...). */
    @SerialName("a") val format: String = "",
    /** SSP id to the SSP's own placement id for this unit; an SSP not listed does not serve it. */
    @SerialName("h") val placements: Map<String, String> = emptyMap(),
    /** SSP id to the price the SSP is asked at; the waterfall runs from the highest. */
    @SerialName("p") val sspPrices: Map<String, Double> = emptyMap(),
    /** SSP id to the SSP's own number setting (for DT Exchange, the price step of its ladder). */
    @SerialName("s") val sspSettings: Map<String, Int> = emptyMap(),
    /** SSPs that load this unit in their default format rather than the requested ones. */
    @SerialName("d") val defaultFormatSsps: List<String> = emptyList(),
    /** SSPs loaded at once per round; 1 runs the waterfall one SSP after another with bidding. */
    @SerialName("t") val parallelCount: Int = 1,
    @SerialName("f") val floorPrice: Double = 0.0,
    /** Whether the first request of a banner keeps the sizes the publisher set. */
    @SerialName("u") val keepAdFormats: Boolean = false,
    /** Seconds a loaded ad of this unit stays in the cache; 0 leaves the SSP's default. */
    @SerialName("v") val cacheTimeout: Int = 0,
    /** Banner refresh in seconds; 0 turns refresh off. */
    @SerialName("r") val refreshRate: Int = 0,
    /** Ads of this unit kept ready in the shared cache; 0 keeps none ahead of a request. */
    @SerialName("c") val cacheSize: Int = 0,
    @SerialName("g") val samplingConfigs: List<SamplingConfig> = emptyList(),
    /** Whether a failed load is tried again later (at most twice). */
    @SerialName("x") val retry: Boolean = true,
    /** Whether a full-screen ad is loaded again after it was dismissed or failed to show. */
    @SerialName("y") val reload: Boolean = false,
    /** Whether a banner loads the next ad once it took one from the cache. */
    @SerialName("z") val preload: Boolean = false,
) {
    val id: String get() = adUnitId
    val b: String get() = adUnitId

    /** The SSP ids serving this unit. */
    val sspIds: List<String> get() = placements.keys.toList()
    val sspNames: List<String> get() = sspIds
    val networks: List<String> get() = sspIds
    val h: List<String> get() = sspIds

    /** The format group cached ads are matched by. */
    val network: String get() = format

    val count: Int get() = parallelCount
    val requestLimit: Int get() = parallelCount
    val type: Int get() = parallelCount
    val t: Int get() = parallelCount
    val parallelLoads: Int get() = parallelCount
    val appFloors: Int get() = parallelCount

    val minPrice: Double get() = floorPrice
    val f: Double get() = floorPrice

    val bidPreferred: Boolean get() = keepAdFormats
    val u: Boolean get() = keepAdFormats

    val loadOptions: Int get() = cacheTimeout
    val timeoutMs: Int get() = cacheTimeout
    val settings: Int get() = cacheTimeout
    val v: Int get() = cacheTimeout
    val bidRequestUrl: Int get() = cacheTimeout
}
