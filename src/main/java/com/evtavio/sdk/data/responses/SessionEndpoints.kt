/*
 * Gson maps four endpoint strings from the session JSON onto these properties, each bound by its
 * snake_case key.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class SessionEndpoints(
    @SerializedName("ad_tracking_enabled")
    val adTrackingEnabled: String,

    @SerializedName("ad_tracking_disabled")
    val adTrackingDisabled: String,

    @SerializedName("error")
    val error: String,

    @SerializedName("ad_report")
    val adReport: String,
)
