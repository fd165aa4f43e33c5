package adapter

/**
 * A MAX placement adapter (banner, interstitial, rewarded video, app open). The MAX controller
 * creates the adapters, hands each its ad unit ids, initializes them once the SDK is up and asks
 * them to load, show and hide by placement name.
 */
interface BannerAdapter {
    fun initialize()

    fun reload(placementName: String)

    /** True when a request was sent or one is already running or loaded. */
    fun load(placementName: String): Boolean

    fun show(placementName: String): Boolean

    fun isAvailable(placementName: String): Boolean

    fun hide(): Boolean

    /** Sets the ad unit ids of the placement (one per unit, in priority order). */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>)
}
