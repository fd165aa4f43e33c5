/*
 * Keeps the raw TimeValue private and exposes the delay as milliseconds.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Skip(
    @SerializedName("delay")
    private val _delay: TimeValue,
) {
    val delay: Long get() = _delay.toMilliseconds()
}
