/*
 * Describes one bid, serialized with one-letter keys.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key from "a" to "e" is missing.
 */
@Keep
@Serializable
data class BidResult(
    @SerialName("a") val networkName: String,
    @SerialName("b") val placementId: String,
    @SerialName("c") val creativeId: String,
    @SerialName("d") val price: Double,
    @SerialName("e") val timestamp: Long
)
