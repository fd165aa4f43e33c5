/*
 * Forwards ad events from a network adapter to a DalvaVelListener, turning the network placement
 * id into an ad-unit name through the placement map held by AdInfo. setNetworkInstance must run
 * first to supply the AdInfo and the network key. The load and SDK callbacks return quietly until
 * then, while the others read those lateinit fields directly. Load results clear the
 * active-request flag for interstitial or rewarded ads, and failures and hides also call
 * destroyRequest on the AdInfo. Events whose placement does not map to 1 or 3 are dropped.
 */
package ads.dalvavel

import ad.util.Logger2
import ads.network.NetworkAdListener
import dalvavel.DalvaVelListener

class DalvaVelAdListener(private val networkCallbacks: DalvaVelListener) : NetworkAdListener {
    private lateinit var pBNetworkModel: AdInfo
    private lateinit var networkKey: String
    /**
     * For example, with a map of {1: "abc", 3: "xyz"}, the id "xyz" gives key 3 and so (3,
     * "pb_rv_adUnit"); an unmatched id or a null map gives -1 and so null.
     */
    fun findPlacement(networkPlacementId : String) : Pair<Int, String>?{
        // The last entry whose value matches wins
        val placementId = pBNetworkModel.getPlacementIdMapForNetwork()?.entries?.lastOrNull { (_, value) ->
            value == networkPlacementId
        }?.key ?: -1
        // 1: interstitial, 3: rewarded
        return if (placementId == 1)
            1 to "pb_it_adUnit"
        else if (placementId == 3)
            3 to "pb_rv_adUnit"
        else
            null
    }

    override fun onAdClicked(networkPlacementId: String, adType: Int) {
        Logger2.d("DalvaVel:", "$networkKey: onAdClicked: $networkPlacementId")
        // The log line always runs, but the elvis return skips forwarding when the placement is
        // unknown.
        networkCallbacks.onAdClicked(findPlacement(networkPlacementId)?.second ?: return, networkPlacementId, adType)
    }

    override fun onAdDisplayFailed(networkPlacementId: String, adType: Int, errorMessage: String) {
        Logger2.d("DalvaVel:", "$networkKey: onAdDisplayFailed: $networkPlacementId")
        val placement = findPlacement(networkPlacementId) ?: return
        // The request is torn down before the listener hears of the failure.
        pBNetworkModel.destroyRequest(placement.first, false, LinkedHashMap(), adType)
        networkCallbacks.onAdDisplayFailed(placement.second, networkPlacementId, adType, errorMessage)
    }

    override fun onAdDisplayed(
        networkPlacementId: String,
        price: Double,
        network: String,
        adType: Int
    ) {
        Logger2.d("DalvaVel:", "$networkKey: onAdDisplayed: $networkPlacementId")
        networkCallbacks.onAdDisplayed(findPlacement(networkPlacementId)?.second ?: return,price, network, networkPlacementId, adType)
    }

    override fun onAdHidden(networkPlacementId: String, adType: Int) {
        Logger2.d("DalvaVel:", "$networkKey: onAdHidden: $networkPlacementId")
        val placement = findPlacement(networkPlacementId) ?: return

        pBNetworkModel.destroyRequest(placement.first, false, LinkedHashMap(), adType)
        networkCallbacks.onAdHidden(placement.second, networkPlacementId, adType)
    }

    override fun onAdLoadFailed(
        networkPlacementId: String,
        networkKey: String,
        errorMessage: String,
        adType: Int
    ) {
        // Without this guard, a callback arriving before setNetworkInstance would throw
        // UninitializedPropertyAccessException on the lateinit field.
        if (!this::pBNetworkModel.isInitialized) return

        // This log uses the networkKey parameter, which shadows the stored field.
        Logger2.d("DalvaVel:", "$networkKey: onAdLoadFailed: $networkPlacementId")
        val placement = findPlacement(networkPlacementId) ?: return
        // findPlacement only yields 1 or 3, so one of these flags is always cleared.
        when (placement.first) {
            1 -> pBNetworkModel.isItReqActive = false
            3 -> pBNetworkModel.isRvReqActive = false
        }
        pBNetworkModel.destroyRequest(placement.first, false, LinkedHashMap(), adType)
        networkCallbacks.onAdLoadFailed(placement.second, networkKey, errorMessage)
    }

    override fun onAdLoaded(
        networkPlacementId: String,
        price: Double,
        networkKey: String,
        bidId: String?,
        adId: String?
    ) {
        if (!this::pBNetworkModel.isInitialized) return

        Logger2.d("DalvaVel:", "$networkKey: onAdLoaded: $networkPlacementId $networkKey:: $adId")
        val placement = findPlacement(networkPlacementId) ?: return
        // Unlike the failure path, this path leaves the request alive with no destroyRequest call.
        when (placement.first) {
            1 -> pBNetworkModel.isItReqActive = false
            3 -> pBNetworkModel.isRvReqActive = false
        }
        networkCallbacks.onAdLoaded(placement.second,price, networkKey, networkPlacementId, bidId, adId)
    }

    override fun onSdkInitialized(network: String) {
        if (!this::pBNetworkModel.isInitialized) return


        // The flag lives on the shared AdInfo, so only the first onSdkInitialized for an instance
        // reaches the listener.
        if(!pBNetworkModel.sdkInitCallbackSent) {
            pBNetworkModel.sdkInitCallbackSent = true
            networkCallbacks.onSdkInitialized(network)
        }
    }

    override fun onUserRewarded(networkPlacementId: String, adType: Int) {
        Logger2.d("DalvaVel:", "$networkKey: onUserRewarded: $networkPlacementId")
        networkCallbacks.onUserRewarded(findPlacement(networkPlacementId)?.second ?: return, networkPlacementId, adType)
    }

    /**
     * Passed straight through with no placement lookup or initialization check.
     */
    fun sendViewRequestTracking(
        adType: Int,
        placementId: Int,
        networkPlacementId: String
    ) {
        networkCallbacks.sendViewRequestTracking(adType, placementId, networkPlacementId)
    }

    fun setNetworkInstance(
        instance: AdInfo,
        network: String
    ) {
        this.pBNetworkModel = instance
        this.networkKey = network
    }
}
