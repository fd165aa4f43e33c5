package app.ads.aggregate

/**
 * One row of AggregatedImpressionData: the revenue, impressions and clicks of one ad type,
 * placement, mediation source and ad unit on one day (or the lifetime row).
 */
data class AggregatedImpression(
    val midNightTimeStamp: Long,
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val adUnitName: String,
    val revenueSum: Double,
    val countOfImpressions: Long,
    val clicks: Long,
)
