/*
 * Exposes the parsed mute delay as a Long, computed through toMilliseconds on each read.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Mute(
    @SerializedName("delay")
    private val _delay: TimeValue
) {

    val delay: Long
        get() = _delay.toMilliseconds()
}
