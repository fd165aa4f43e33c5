/*
 * Per-ad-unit counters and revenue figures, serialized under one-letter keys, that callers update
 * in place through the mutable fields.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes; only adUnitId is
 * fixed after construction.
 */
@Keep
@Serializable
data class UserAdUnitData(
    @SerialName("a") val adUnitId: String = "",  // ensures non-null even if field missing

    @SerialName("b") var requestCount: Long = 0,
    @SerialName("c") var floorPrice: Double = 0.0,
    @SerialName("d") var impressionCount: Long = 0,
    @SerialName("e") var ecpm: Double = 0.0,
    @SerialName("f") var clickCount: Long = 0,
    @SerialName("g") var revenue: Double = 0.0,

    @SerialName("h") var lastUpdated: Long = 0,

    @SerialName("i") var loadCount: Long = 0,
    @SerialName("j") var showsCount: Long = 0,
    @SerialName("k") var adRequests: Long = 0,
    @SerialName("l") var lossCount: Long = 0,
    @SerialName("m") var lossRevenue: Double = 0.0
)
