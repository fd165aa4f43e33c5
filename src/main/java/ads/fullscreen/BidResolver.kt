package ads.fullscreen

import tech.jalvalor.core_sdk.core.BidContext

/**
 * Reads an in-app bid along a load: whether it still stands (an SSP won, its time is not up and
 * it has not loaded yet), the bid an SSP's load carries, and its use once its SSP has loaded.
 */
object BidResolver {
    fun hasBid(bid: BidContext): Boolean =
        bid.sspName.isNotEmpty() && !bid.loaded && (bid.expiresAt == 0L || System.currentTimeMillis() < bid.expiresAt)

    fun isBid(bid: BidContext): Boolean = hasBid(bid)
    fun hasWinner(bid: BidContext): Boolean = hasBid(bid)
    fun isBidRequired(bid: BidContext): Boolean = hasBid(bid)

    /** The bid a load from sspName carries: the request's bid, whichever SSP won it. */
    fun forSsp(bid: BidContext, sspName: String): BidContext = bid
    fun resolve(bid: BidContext, sspName: String): BidContext = forSsp(bid, sspName)
    fun withBid(bid: BidContext, sspName: String): BidContext = forSsp(bid, sspName)

    /** An ad loaded from sspName; when that is the winner, its bid is used up. */
    fun markLoaded(bid: BidContext, sspName: String) {
        if (bid.sspName == sspName) bid.loaded = true
    }

    fun recordLoaded(bid: BidContext, sspName: String) = markLoaded(bid, sspName)
}
