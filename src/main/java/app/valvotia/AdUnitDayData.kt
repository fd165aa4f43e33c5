/*
 * Serializable map from string keys to AdInfo request counters.
 */
package app.valvotia

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitDayData(
    val dayDataMap: Map<String, AdInfo>
)
