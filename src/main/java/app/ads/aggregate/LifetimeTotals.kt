package app.ads.aggregate

/**
 * The summed lifetime rows; every value is null when no lifetime row matches.
 */
data class LifetimeTotals(
    val revenueSum: Double?,
    val countOfImpressions: Long?,
    val clicks: Long?,
)
