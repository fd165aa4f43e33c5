/*
 * Parses the progress bar duration and initial value as private time values.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class ProgressBar(
    @SerializedName("duration")
    private val _duration: TimeValue,
    @SerializedName("initial_value")
    private val _initialValue: TimeValue
) {

    /**
     * Not stored; each read converts the parsed value again through toMilliseconds, as
     * initialValue does below.
     */
    val duration: Long
        get() = _duration.toMilliseconds()

    val initialValue: Long
        get() = _initialValue.toMilliseconds()
}
