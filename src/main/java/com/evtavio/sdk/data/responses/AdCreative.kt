/*
 * Maps a creative's JSON into its media url, mime type, duration, audio tracking events and an
 * optional companion banner.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class AdCreative(
    @SerializedName("url")
    val url: String,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("duration")
    val duration: Long,
    @SerializedName("tracking_events")
    val trackingEvents: AudioTrackingEvents,
    @SerializedName("companion_banner")
    val companionBanner: AdCompanionBanner? = null
)
