package com.evtavio.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * An eCPM as the server sends it: the price per thousand impressions, in USD.
 */
data class Ecpm(
    @SerializedName("value")
    val value: Float
)
