/*
 * Serializable counter whose mutable requestCount starts at zero.
 */
package app.valvotia

import kotlinx.serialization.Serializable

@Serializable
data class AdInfo(
    var requestCount: Int = 0
)
