/*
 * Pairs a session id with its configuration, both parsed from one JSON object.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class EvtaVioSession(
    @SerializedName("id")
    val id: String,
    @SerializedName("configuration")
    val configuration: SessionConfiguration
)
