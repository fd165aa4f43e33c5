/*
 * Gson maps one verification entry here: a type string plus its OMVerification nodes.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class Verification(

    @SerializedName("type")
    val type: String,

    @SerializedName("nodes")
    val nodes: List<OMVerification>,
)
