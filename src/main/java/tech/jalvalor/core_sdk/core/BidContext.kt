package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * An in-app bid: the SSP that bid, its price, the payload its load needs (the bid token), and
 * until when it holds. BidContext() is "no bid". An SSP answers getBid with one of these
 * (through CrackleInAppListener); the auction in AdInfo keeps the best one for the request, and
 * the loaders carry it along the waterfall. Once its SSP has loaded, the bid is used up.
 */
@Keep
class BidContext(
    val price: Double = 0.0,
    val expiresAt: Long = 0L,
    val sspName: String = "",
    val token: Any = emptyList<String>(),
    val placementId: String = "",
    val isBid: Boolean = false,
) {
    @Volatile
    var loaded: Boolean = false

    val sspId: String get() = sspName
    val sspKey: String get() = sspName
    val n: String get() = sspName
    val bidOwner: String get() = sspName

    val p: Double get() = price
    val bidPrice: Double get() = price

    val bidData: Any get() = token
    val preBidParameters: Any get() = token
    val params: Any get() = token
    val o: Any get() = token
    val bidUrls: Any get() = token

    override fun toString(): String = "BidContext(ssp=$sspName, price=$price, loaded=$loaded)"
}
