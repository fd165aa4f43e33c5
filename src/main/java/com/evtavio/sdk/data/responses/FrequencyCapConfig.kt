/*
 * Holds a frequency cap duration that Gson parses from the JSON key duration.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class FrequencyCapConfig(
    @SerializedName("duration")
    val duration: Int
)
