package com.evtavio.sdk.data.enums

import com.google.gson.annotations.SerializedName

/**
 * The kind of ad unit an ad response is for.
 */
enum class Placement {
    @SerializedName("rewarded")
    REWARDED,

    @SerializedName("skippable")
    SKIPPABLE
}
