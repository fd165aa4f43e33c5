/*
 * Groups five feature settings parsed from one JSON object; the key progressbar, with no
 * underscore, fills progressBar.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Features(
    @SerializedName("progressbar")
    val progressBar: ProgressBar,
    @SerializedName("countdown")
    val countdown: Countdown,
    @SerializedName("skip")
    val skip: Skip,
    @SerializedName("mute")
    val mute: Mute,
    @SerializedName("playback")
    val playback: Playback
)
