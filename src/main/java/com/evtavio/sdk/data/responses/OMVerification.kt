/*
 * Describes one verification entry from a response: a vendor, a resource and parameters that may
 * be null.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class OMVerification(
    @SerializedName("vendor")
    val vendor: String,
    @SerializedName("resource")
    val resource: String,
    @SerializedName("parameters")
    val parameters: String?
)
