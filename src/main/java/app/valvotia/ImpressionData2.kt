package app.valvotia

import kotlinx.serialization.Serializable

/**
 * One impression or click as HistoricalClient hands it to the repository. `placement` holds the
 * ad unit's name for an impression and `adUnitId` for a click; timeStamp is in milliseconds.
 * A full-screen impression waits in the key-value store in this form until its ad is hidden.
 */
@Serializable
data class ImpressionData2(
    var adType: Int = 0,
    var errorCode: Int = 0,
    var adLoadTime: Int = 0,
    var revenue: Double = 0.0,
    var placement: String = "",
    var timeStamp: Long = 0L,
    var timeToClick: Int = 0,
    var adUnitId: String = "",
)
