package ads.max.feature

import ad.util.Logger2
import ads.max.feature.MaxFeatureRuntime.double
import ads.max.feature.MaxFeatureRuntime.int
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import kotlin.random.Random

/**
 * Multiple banner caching: several MAX banner units load in turn and the best loaded one is shown
 * on each refresh. On with featureMultipleBannerCachingEnabled and the runtime
 * "admon_multiple_banner":
 *
 *     {"maxUnits": 3, "minMemory": -1, "refreshInterval": 30, "reloadInterval": 30,
 *      "threshold": 2, "trackingFraction": 1.0}
 *
 * Intervals are in seconds; "threshold" is the number of loaded units from which requests get the
 * floor instead of the ceiling; "trackingFraction" is the share of requests whose price set-up is
 * tracked.
 */
class MultipleBanner {
    var isFeatureEnabled: Boolean = false
        private set

    @JvmName("featureEnabled")
    fun isFeatureEnabled(): Boolean = isFeatureEnabled

    var maxBannerAdUnits: Int = 1
        private set

    /** Available memory (MB) needed to initialize another unit (-1: no check). */
    var minMemoryAvailable: Int = -1
        private set

    var refreshInterval: Int = 30
        private set

    var reloadInterval: Int = 30
        private set

    var bannerThreshold: Int = 1
        private set

    private var trackingFraction: Double = 1.0

    fun shouldFireTrackingForFeature(): Boolean = Random.nextDouble() < trackingFraction

    fun initialize() {
        val enabled = AdmonSdk.instance.admonConfig.featureMultipleBannerCachingEnabled()
        val config = if (enabled) MaxFeatureRuntime.load(NAME, RUNTIME_KEY) else null
        if (config != null) {
            maxBannerAdUnits = config.int("maxUnits", 1).coerceAtLeast(1)
            minMemoryAvailable = config.int("minMemory", -1)
            refreshInterval = config.int("refreshInterval", 30)
            reloadInterval = config.int("reloadInterval", 30)
            bannerThreshold = config.int("threshold", 1)
            trackingFraction = config.double("trackingFraction", 1.0)
        }
        isFeatureEnabled = config != null
        FeatureHealth.checkEligibility(NAME, isFeatureEnabled, "feature_switch", enabled.toString())
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: enabled $isFeatureEnabled, units $maxBannerAdUnits")
    }

    companion object {
        private const val NAME = "MultipleBanner"
        private const val RUNTIME_KEY = "admon_multiple_banner"
    }
}
