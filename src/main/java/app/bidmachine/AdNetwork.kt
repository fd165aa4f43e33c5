package app.bidmachine

/**
 * One ad object slot set of a post-bid network (BidMachine "bd", InMobi "im", AdMob "am"): one
 * interstitial (ad type 1) and one rewarded (3) ad, loaded with a floor (revenue of one
 * impression) under a request id, with events through the callbacks given to the load.
 */
interface AdNetwork {
    /** Starts the SDK; onSdkInitialized follows (at once when it is already up). */
    fun initialize(networkCallbacks: NetworkCallbacks): Boolean

    /** The request id of the latest load, -1 for none. */
    fun getRequestId(): Int

    fun isAdLoaded(adType: Int): Boolean

    /** Whether an ad object of the type exists (loaded or not). */
    fun isAdActive(adType: Int): Boolean

    /** Revenue of one impression of the loaded ad, 0.0 for none. */
    fun getRevenue(adType: Int): Double

    fun loadBannerAd(networkPlacementId: String): Boolean

    fun loadInterstitialAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean

    fun loadRewardedAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean

    fun showBannerAd(networkPlacementId: String): Boolean

    fun showInterstitialAd(networkPlacementId: String): Boolean

    fun showRewardedAd(networkPlacementId: String): Boolean

    fun sendLossNotif(adType: Int, winnerNetwork: String, secondPrice: Double)

    fun destroy(adType: Int)
}
