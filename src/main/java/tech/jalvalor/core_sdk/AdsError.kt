package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * A load or show failure as the SDK reports it to its listeners: a code and a message.
 */
@Keep
open class AdsError(val code: Int, val message: String) {
    override fun toString(): String = "AdsError(code=$code, message=$message)"
}
