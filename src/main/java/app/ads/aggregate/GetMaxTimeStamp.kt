package app.ads.aggregate

/**
 * MAX is null when the table has no rows.
 */
data class GetMaxTimeStamp(
    val MAX: Long?,
)
