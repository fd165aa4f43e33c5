/*
 * Carries sampling settings for kotlinx serialization under single-letter keys, so any field
 * missing from the input takes its default.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults leave sampling disabled, with empty label and tag and -1 for limit and capacity.
 */
@Keep
@Serializable
data class SamplingConfig(
    @SerialName("a")
    val label: String = "",
    @SerialName("b")
    val rate: Double = 0.01,
    @SerialName("c")
    val ratio: Double = 0.2,
    @SerialName("d")
    val threshold: Double = 0.5,
    @SerialName("e")
    val enabled: Boolean = false,
    @SerialName("f")
    val tag: String = "",
    @SerialName("g")
    val limit: Int = -1,
    @SerialName("h")
    val capacity: Int = -1,
)
