/*
 * A response visible only inside this module that pairs its id with one ad unit and the list of
 * ads.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class EvtavioAds(
    @SerializedName("id")
    val id: String,
    @SerializedName("ad_unit")
    val adUnit: AdResponseAdUnit,
    @SerializedName("ads")
    val ads: List<AdResponse>
)
