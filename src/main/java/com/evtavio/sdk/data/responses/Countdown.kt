/*
 * Wraps the JSON initial_value TimeValue, and initialValue converts it through toMilliseconds on
 * every read.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Countdown(
    @SerializedName("initial_value")
    private val _initialValue: TimeValue
) {
    val initialValue get() = _initialValue.toMilliseconds()
}
