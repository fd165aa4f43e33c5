package app.valvotia

import kotlinx.serialization.Serializable

/**
 * Today's numbers for one ad type or one ad unit: requests, loads, load failures, impressions,
 * clicks and revenue.
 */
@Serializable
data class HistoricalAdInfoData(
    val requestCount: Int = 0,
    val loadCount: Int = 0,
    val loadFailCount: Int = 0,
    val impressions: Int = 0,
    val clicks: Int = 0,
    val revenue: Double = 0.0,
)
