package app.ads.aggregate

/**
 * One row of AggregatedGameData: the puzzles of one type cleared on one day, their clear time and
 * the wallet balance.
 */
data class AggregatedGameData(
    val midNightTimeStamp: Long,
    val puzzleType: String,
    val puzzleCount: Long,
    val puzzleClearTime: Long,
    val walletBalance: Long,
)
