package app.ads.aggregate

/**
 * One row of ImpressionLevelData: one impression's revenue and time (ms).
 */
data class ImpressionRow(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    val multiplier: Double,
)
