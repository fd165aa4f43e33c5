/*
 * Bundles one parsed ad: id, eCPM, creative, verification, tracking events and features, each
 * filled by Gson from the JSON key in its annotation.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.models.Ecpm
import com.google.gson.annotations.SerializedName

internal data class AdResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("ecpm")
    val ecpm: Ecpm,
    @SerializedName("creative")
    val creative: AdCreative,
    @SerializedName("verification")
    val verification: Verification,
    @SerializedName("tracking_events")
    val trackingEvents: TrackingEvents,
    @SerializedName("features")
    val features: Features
)
