/*
 * Gives one ad unit's session settings: its id, availability and caching flag.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.models.Ecpm
import com.google.gson.annotations.SerializedName

/**
 * Gson fills each field from the JSON key named in its SerializedName annotation, including the
 * nested Ecpm object.
 */
data class SessionAdUnitConfig(
    @SerializedName("id")
    val id: String,
    @SerializedName("available")
    val available: Boolean,
    @SerializedName("caching_enabled")
    val cachingEnabled: Boolean,
    @SerializedName("ecpm")
    val ecpm: Ecpm
)
