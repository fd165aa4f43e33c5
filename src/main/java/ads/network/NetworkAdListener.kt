package ads.network

/**
 * Events of one post-bid network's ad objects (also `app.bidmachine.NetworkCallbacks`), keyed by
 * the network placement id. The trailing Int is the request id of the ad object; the load event
 * carries the creative id instead (bidId; adId only where a network has one).
 */
interface NetworkAdListener {
    fun onSdkInitialized(network: String)

    fun onAdLoaded(networkPlacementId: String, price: Double, networkKey: String, bidId: String?, adId: String? = null)

    fun onAdLoadFailed(networkPlacementId: String, networkKey: String, errorMessage: String, adType: Int)

    fun onAdDisplayed(networkPlacementId: String, price: Double, network: String, adType: Int)

    fun onAdDisplayFailed(networkPlacementId: String, adType: Int, errorMessage: String)

    fun onAdClicked(networkPlacementId: String, adType: Int)

    fun onAdHidden(networkPlacementId: String, adType: Int)

    fun onUserRewarded(networkPlacementId: String, adType: Int)
}
