/*
 * Wraps a list of EventRecord entries for kotlinx serialization under key "a", defaulting to an
 * empty synchronized list.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import java.util.Collections
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class EventBatch(
    @SerialName("a")
    val events: List<EventRecord> = Collections.synchronizedList(ArrayList()),
)
