/*
 * Serializable map from integer keys to AdInfo request counters.
 */
package app.valvotia

import kotlinx.serialization.Serializable

@Serializable
data class AdTypeDayRequest(
    val dayDataMap: Map<Int, AdInfo>
)
