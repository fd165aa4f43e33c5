package ads.dalvavel

/**
 * One post-bid network as the post-bid units use it: loads with a floor (revenue of one impression)
 * under a request id, shows, ends a request that took too long, and sends loss notices.
 * Ad type 1 is interstitial, 3 rewarded.
 */
interface BidNetwork {
    fun isRequestActive(adType: Int): Boolean

    fun sendInterLoadRequest(price: Double, sessionId: Int): Boolean

    fun sendInterShowRequest(): Boolean

    fun sendRewardedLoadRequest(price: Double, sessionId: Int): Boolean

    fun sendRewardedShowRequest(): Boolean

    /** The request is failed with "request_timeout" through the network's listener. */
    fun terminateRequest(adType: Int, sessionId: Int)

    /** Tells the network it lost to winnerNetwork at price and drops its ad. */
    fun sendLossNotifAndDestroy(
        adType: Int,
        winnerNetwork: String,
        price: Double,
        trackingData: MutableMap<String, String>
    ): Boolean
}
