/*
 * Wraps a response's bid results for serialization; the synchronized empty list is used only when
 * key "a" is absent.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import java.util.Collections
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class BidResponse2(@SerialName("a") val bids: List<BidResult> = Collections.synchronizedList(ArrayList()))
