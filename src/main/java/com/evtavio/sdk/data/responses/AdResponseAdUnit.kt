/*
 * Describes an ad unit from JSON: its id plus a placement and a banner size, which Gson converts
 * into enum constants.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.enums.BannerSize
import com.evtavio.sdk.data.enums.Placement
import com.google.gson.annotations.SerializedName

internal data class AdResponseAdUnit(
    @SerializedName("id")
    val id: String,
    @SerializedName("placement")
    val placement: Placement,
    @SerializedName("banner_size")
    val bannerSize: BannerSize
)
