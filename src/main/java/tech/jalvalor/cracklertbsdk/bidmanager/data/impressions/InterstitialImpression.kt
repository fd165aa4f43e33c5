package tech.jalvalor.cracklertbsdk.bidmanager.data.impressions

import androidx.annotation.Keep

/** The full-screen impression of an RTB bid request (OpenRTB imp: instl, rwdd, skip, secure). */
@Keep
data class InterstitialImpression(
    val id: String,
    val tagId: String,
    val bidFloor: Double,
    val bidFloorCur: String,
    val instl: Int,
    val rewarded: Int,
    val skip: Int,
    val secure: Int,
)
