package ads.max.bridge

/**
 * What MaxAdEventBridge passes on from a MAX ad: identity, network, placement and revenue.
 * Sizes are in dp.
 */
class AdInfo(
    val format: String,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val placement: String,
    val waterfallName: String?,
    /** Revenue of this impression in USD. */
    val revenue: Double,
    val revenuePrecision: String?,
    val width: Double,
    val height: Double,
    val adReviewCreativeId: String?,
) {
    val adWidth: Double
        get() = width

    val adHeight: Double
        get() = height

    @JvmName("networkNameValue")
    fun getNetworkName(): String = networkName

    override fun toString(): String =
        "AdInfo(format=$format, adUnitId=$adUnitId, placement=$placement, network=$networkName, revenue=$revenue)"
}
