/*
 * Gson fills this session settings object from JSON, binding each property to its snake_case key
 * through @SerializedName.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

/**
 * Only adCache is nullable, so callers must handle it being absent. The two Int settings state no
 * unit.
 */
internal data class SessionConfiguration(
    @SerializedName("endpoints")
    val endpoints: SessionEndpoints,

    @SerializedName("headers")
    val headers: List<Header>,

    @SerializedName("ad_units")
    val adUnits: List<SessionAdUnitConfig>,

    @SerializedName("frequency_cap")
    val frequencyCap: FrequencyCapConfig,

    @SerializedName("ad_cache")
    val adCache: AdCache?,

    @SerializedName("labels")
    val labels: Labels,

    @SerializedName("regs")
    val regs: ResponseRegs,

    @SerializedName("om_impression_delay")
    val omImpressionDelay: Int,

    @SerializedName("request_timeout")
    val requestTimeout: Int,
)
