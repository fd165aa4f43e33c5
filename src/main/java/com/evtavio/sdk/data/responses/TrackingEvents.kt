/*
 * Gson binds the string list under the JSON key "acknowledged" to this property.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class TrackingEvents(
    @SerializedName("acknowledged")
    val acknowledged: List<String>,
)
