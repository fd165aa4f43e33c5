/*
 * Carries two regulation flags from a response, telling whether GDPR and COPPA apply.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class ResponseRegs(
    @SerializedName("gdpr_applies")
    val gdprApplies: Boolean,
    @SerializedName("coppa_applies")
    val coppaApplies: Boolean
)
