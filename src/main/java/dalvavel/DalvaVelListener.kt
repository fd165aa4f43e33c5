package dalvavel

/**
 * Post-bid events by unit (the ad unit id "pb_it_adUnit" / "pb_rv_adUnit" comes first). The
 * networks' listeners (ads.dalvavel.DalvaVelAdListener) report through it to the post-bid units,
 * and the units report through it to DalvaVelManager, which hands the events to the decision
 * maker as source 3. The trailing Int of the network events is the request id of the network's
 * ad object.
 */
interface DalvaVelListener {
    fun onAdClicked(adUnitId: String, networkPlacement: String, adType: Int)

    fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, adType: Int, errorMessage: String)

    fun onAdHidden(adUnitId: String, networkPlacement: String, adType: Int)

    fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String)

    fun onAdLoaded(
        adUnitId: String,
        ecpm: Double,
        networkKey: String,
        networkPlacement: String,
        creativeId: String?,
        leftAdUnit: String?
    )

    fun onSdkInitialized(network: String)

    fun onUserRewarded(adUnitId: String, networkPlacement: String, placementId: Int)

    /** revenue is what the impression paid; ecpm is the value the decision maker gets (the same by default). */
    fun onAdDisplayed(
        adUnitId: String,
        revenue: Double,
        network: String,
        networkPlacement: String,
        adType: Int,
        ecpm: Double = revenue
    )

    /** A show request went to a network's ad object (its request id, the ad type, its placement). */
    fun sendViewRequestTracking(requestId: Int, adType: Int, networkPlacementId: String) {
    }
}
