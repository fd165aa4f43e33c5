package ads.max.feature

import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.max.feature.MaxFeatureRuntime.array
import ads.max.feature.MaxFeatureRuntime.bool
import ads.max.feature.MaxFeatureRuntime.double
import ads.max.feature.MaxFeatureRuntime.int
import ads.max.feature.MaxFeatureRuntime.long
import ads.max.feature.MaxFeatureRuntime.string
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The bid ceiling and floor of one bucket of loaded interstitial CPM.
 */
class AdLoadedBucketData(
    val bucket: Int,
    val cpmCeil: String,
    val cpmFloor: String,
    /** Retries that still get the floor (-1: all). */
    val reloadCap: Int,
    val trackingData: String,
)

/**
 * Interstitial caching (IT caching v3): several MAX interstitial units are kept loaded and each new
 * request is priced from the best CPM already loaded. On with featureITCachingV3Enabled and the
 * runtime "admon_it_caching_v3":
 *
 *     {"maxUnits": 3, "timeToInitialize": 10, "minMemory": -1, "reloadNotShownCooldown": 1800,
 *      "rvReloadCpmThreshold": 0.0, "dynamicBids": true, "floorSwitch": true, "retryTimeGap": [5, 60],
 *      "buckets": [{"threshold": 0.0, "ceil": "1000.0", "floor": "1.0", "reloadCap": 2}, ...],
 *      "localTimeFloorModifier": [{"from": 0, "to": 6, "value": 0.8}, ...]}
 *
 * A bucket applies from its threshold (loaded CPM) upwards; the bucket of the current best loaded
 * CPM gives the ceiling and floor of the next request.
 *
 * @param maxLoadedCpm the best CPM among the loaded interstitial units.
 */
class ItCachingV3(private val maxLoadedCpm: () -> Double) {
    var isFeatureEnabled: Boolean = false
        private set

    /** Up to this many interstitial units are initialized (1 when off). */
    var maxInterstitialAdUnits: Int = 1
        private set

    val isMultipleInterstitialsEnabled: Boolean
        get() = isFeatureEnabled && maxInterstitialAdUnits > 1

    @JvmName("multipleInterstitialsEnabled")
    fun isMultipleInterstitialsEnabled(): Boolean = isMultipleInterstitialsEnabled

    /** Seconds between the initialization of two units. */
    var timeToInitialize: Int = 10
        private set

    /** Available memory (MB) needed to initialize another unit (-1: no check). */
    var minMemoryAvailable: Int = -1
        private set

    /** Seconds a loaded ad may wait unshown before it is reloaded. */
    var reloadNotShownCooldown: Long = 1800L
        private set

    var isDynamicBidsEnabled: Boolean = false
        private set

    /** Whether floors are set at all (ceilings only otherwise). */
    var floorSwitch: Boolean = false
        private set

    /** [base seconds, max seconds] of the retry back-off within the reload cap. */
    var retryTimeGap: List<Int> = listOf(-1)
        private set

    /** ((from hour, to hour), floor multiplier) slabs of the local day. */
    var localTimeFloorModifier: List<Pair<Pair<Int, Int>, Double>> = emptyList()
        private set

    private var rvReloadCpmThreshold: Double = 0.0
    private var buckets: List<Pair<Double, AdLoadedBucketData>> = emptyList()

    /** The CPM an interstitial must beat to be kept for rewarded placements on reload. */
    fun getReloadCpmThresholdForRv(): Double = rvReloadCpmThreshold

    /** The bucket of the best loaded CPM, null without buckets. */
    val adLoadedBucketData: AdLoadedBucketData?
        get() {
            if (buckets.isEmpty()) return null
            val index = AdUtils.getBucketIndex(maxLoadedCpm(), buckets.map { it.first })
            return buckets[index].second
        }

    fun initialize() {
        val enabled = AdmonSdk.instance.admonConfig.featureITCachingV3Enabled()
        val config = if (enabled) MaxFeatureRuntime.load(NAME, RUNTIME_KEY) else null
        if (config != null) load(config)
        isFeatureEnabled = config != null
        FeatureHealth.checkEligibility(NAME, isFeatureEnabled, "feature_switch", enabled.toString())
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: enabled $isFeatureEnabled, units $maxInterstitialAdUnits")
    }

    private fun load(config: JsonObject) {
        maxInterstitialAdUnits = config.int("maxUnits", 1).coerceAtLeast(1)
        timeToInitialize = config.int("timeToInitialize", 10)
        minMemoryAvailable = config.int("minMemory", -1)
        reloadNotShownCooldown = config.long("reloadNotShownCooldown", 1800L)
        rvReloadCpmThreshold = config.double("rvReloadCpmThreshold", 0.0)
        isDynamicBidsEnabled = config.bool("dynamicBids", false)
        floorSwitch = config.bool("floorSwitch", false)
        config.array("retryTimeGap").mapNotNull { (it as? JsonPrimitive)?.intOrNull }
            .takeIf { it.isNotEmpty() }?.let { retryTimeGap = it }
        // Sorted by threshold; a bucket's number is its place in that order.
        buckets = config.array("buckets").mapNotNull { it as? JsonObject }
            .sortedBy { it.double("threshold", 0.0) }
            .mapIndexed { index, bucket ->
                bucket.double("threshold", 0.0) to AdLoadedBucketData(
                    index,
                    bucket.string("ceil", ""),
                    bucket.string("floor", ""),
                    bucket.int("reloadCap", 0),
                    "b$index"
                )
            }
        localTimeFloorModifier = config.array("localTimeFloorModifier").mapNotNull { element ->
            val slab = element as? JsonObject ?: return@mapNotNull null
            (slab.int("from", 0) to slab.int("to", 24)) to slab.double("value", 1.0)
        }
    }

    companion object {
        private const val NAME = "ITCachingV3"
        private const val RUNTIME_KEY = "admon_it_caching_v3"
    }
}
