package com.evtavio.sdk.data.enums

import com.google.gson.annotations.SerializedName

/**
 * Companion banner sizes; the JSON value is "<width>x<height>".
 */
enum class BannerSize {
    @SerializedName("320x50")
    MOBILE_LEADERBOARD
}
