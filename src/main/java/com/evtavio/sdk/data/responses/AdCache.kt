/*
 * Carries the retry count and retry interval parsed from ad-cache JSON.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class AdCache(
    @SerializedName("max_retries")
    val maxRetries: Int,
    @SerializedName("retry_interval")
    val retryInterval: Int,
)
