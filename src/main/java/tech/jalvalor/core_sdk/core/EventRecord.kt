/*
 * Pairs an event name with Long timestamps, serialized under keys "a" and "b"; timestamps default
 * to an empty synchronized list.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import java.util.Collections
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class EventRecord(
    @SerialName("a")
    val name: String,
    @SerialName("b")
    val timestamps: List<Long> = Collections.synchronizedList(ArrayList()),
)
