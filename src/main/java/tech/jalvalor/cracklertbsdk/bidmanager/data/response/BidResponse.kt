package tech.jalvalor.cracklertbsdk.bidmanager.data.response

import androidx.annotation.Keep

/**
 * The winning bid of an RTB request: price (CPM) and currency, how long it holds (seconds), the
 * ad markup (VAST for full-screen ads, HTML for banners) and the banner size.
 */
@Keep
data class BidResponse(
    val price: Double?,
    val cur: String?,
    val expiryTime: Long?,
    val adm: String?,
    val width: Int = 0,
    val height: Int = 0,
)
