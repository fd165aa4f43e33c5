package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

/**
 * A companion banner's size in pixels, as the ad response gives it.
 */
data class Size(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int
)
