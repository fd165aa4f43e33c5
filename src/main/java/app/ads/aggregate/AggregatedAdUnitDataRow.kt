package app.ads.aggregate

/**
 * One row of AdUnitData: an ad unit's requests, loads and load failures on one day.
 */
data class AggregatedAdUnitDataRow(
    val adUnitName: String,
    val requestCount: Long,
    val loadCount: Long,
    val loadFailCount: Long,
    val midNightTimeStamp: Long,
)
