/*
 * Describes a companion banner parsed from JSON, with optional markup, source url, clickthrough
 * target and mime type, plus a required size and tracking events.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class AdCompanionBanner(
    @SerializedName("markup")
    val markup: String?,
    @SerializedName("url")
    val url: String?,
    @SerializedName("clickthrough_url")
    val clickthroughUrl: String?,
    @SerializedName("mime_type")
    val mimeType: String?,
    @SerializedName("size")
    val size: Size,
    @SerializedName("tracking_events")
    val trackingEvents: BannerTrackingEvents,
)
