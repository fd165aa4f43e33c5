package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

/**
 * One HTTP header the session configuration asks to send with every request.
 */
data class Header(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String
)
