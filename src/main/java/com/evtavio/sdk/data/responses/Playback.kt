/*
 * Holds the playback volume threshold, a Float parsed from volume_threshold.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Playback(
    @SerializedName("volume_threshold")
    val volumeThreshold: Float
)
