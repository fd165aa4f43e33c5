/*
 * Wraps one ad network, picked by networkKey ("am", "bd" or "im"), behind BidNetwork and keeps up
 * to two AdNetwork objects of that network, so a second ad can load while the first still holds a
 * loaded ad. Load calls go to the primary object unless it already has a loaded ad of that type;
 * in that case they go to a second object created on demand. Show calls prefer the primary. On a
 * lost auction, selectInstance picks one loaded object, which gets the loss notice and is then
 * destroyed through destroyRequest by its request id. Placement ids come from AdUnitNames tables
 * keyed by game id and platform.
 */
package ads.dalvavel

import config.AdUnitNames
import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon2.AdmonSdk
import app.bidmachine.AdMobInstance
import app.bidmachine.AdNetwork
import app.bidmachine.BidMachineNetwork
import app.bidmachine.InMobiAdapter
import dalvavel.DalvaVelListener
import dalvavel.DalvaVelManager

/**
 * The private constructor leaves Factory.create as the way to build one, and create registers the
 * network with its listener.
 */
class DalvaVelNetwork private constructor(private val callbackHandler: DalvaVelAdListener, private val networkKey: String) :
    BidNetwork {

    /**
     * Set true by a successful type 1 load call; nothing in this class sets it back to false.
     */
    var isItReqActive: Boolean = false
    /**
     * Same as isItReqActive, but for type 3 load calls.
     */
    var isRvReqActive: Boolean = false

    var sdkInitCallbackSent = false
    /**
     * Built at construction from networkKey, so an unknown key or a throwing adapter constructor
     * leaves it null, and every public operation then returns early with false or nothing.
     */
    private var primaryInstance: AdNetwork? = createInstance()
    /**
     * Stays null until a load call finds the primary already loaded for that type.
     */
    private var secondInstance: AdNetwork? = null

    companion object Factory {
        lateinit var callbacks: DalvaVelAdListener

        fun create(
            callbackInterface: DalvaVelListener,
            networkKey: String
        ): DalvaVelNetwork {
            // This shared listener is replaced on each create call. terminateRequest reports
            // through the network's own callbackHandler rather than through it.
            callbacks = DalvaVelAdListener(callbackInterface)

            val network = DalvaVelNetwork(callbacks, networkKey)
            callbacks.setNetworkInstance(network, networkKey)

            return network
        }
    }

    // Picks the loaded instance to destroy; when both are loaded, the one with the lower revenue.
    fun selectInstance(adType: Int): AdNetwork? {
        if (primaryInstance == null) return null
        Logger2.instance.d("DalvaVel:", "$adType: $networkKey: Getting instance to destroy.")
        if (secondInstance == null) {
            if (primaryInstance!!.isAdLoaded(adType)) {
                return primaryInstance
            }
        } else {
            val primaryLoaded = primaryInstance!!.isAdLoaded(adType)
            val secondLoaded = secondInstance!!.isAdLoaded(adType)
            if (primaryLoaded && secondLoaded) {
                // On equal revenue the primary is picked; with primary 0.004 and second 0.002 the
                // second is returned, so the higher-paying ad is kept.
                return if (primaryInstance!!.getRevenue(adType) > secondInstance!!.getRevenue(adType)) {
                    secondInstance
                } else {
                    primaryInstance
                }
            } else if (primaryLoaded) {
                return primaryInstance
            } else if(secondLoaded) {
                return secondInstance
            }
        }
        return null
    }

    /**
     * Each call builds a new adapter, so primary and second are separate objects; an exception
     * from a constructor is logged and yields null.
     */
    fun createInstance(): AdNetwork? {
        try {
            when (networkKey) {
                "am" ->
                    return AdMobInstance()
                "bd" ->
                    return BidMachineNetwork()
                "im" ->
                    return InMobiAdapter()
                else -> return null
            }
        }
        catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "Exception occurred", e)
            return null
        }
    }

    /**
     * Returns null when the network has no table for this game and platform, or the table has no
     * entry for adType; callers treat null and blank alike as a reason to stop.
     */
    fun getPlacementId(adType: Int): String? {
        val placementIdMap = getPlacementIdMapForNetwork()
        return placementIdMap?.get(adType)
    }

    fun destroyRequest(
        adType: Int,
        notifyTracking: Boolean,
        trackingData: MutableMap<String, String>,
        sessionId: Int
    ): Boolean {
        try {
            if (primaryInstance == null) return false
            // The primary is checked first, so if both objects carry the same request id, only the
            // primary is destroyed.
            val instance = if (primaryInstance!!.getRequestId() == sessionId) primaryInstance
            else if (secondInstance?.getRequestId() == sessionId) secondInstance else null
            if (instance == null) return false

            if (notifyTracking) {
                trackingData["network"] = networkKey
                trackingData["current_used_cpm"] =
                    AdUtils.instance.toNonScientificString(instance.getRevenue(adType) * 1000L)
                trackingData["requestId"] = instance.getRequestId().toString()
                DalvaVelManager.sendDalvaVelTracking("destroy", adType, trackingData)
            }
            // The destroyed object stays in its field; later calls see it through isAdLoaded
            // rather than through a null check.
            instance.destroy(adType)
            return true
        } catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "Exception occurred", e)
            return false
        }
    }

    fun getPlacementIdMapForNetwork(): Map<Int, String>? {
        val gameId = AdmonSdk.getInstance().getAdmonConfig().gameId()
        // For gameId 7 on Android the lookup key is "7_0"; on any other platform it is "7_1".
        val platformKey = if (AdUtils.instance.isAndroid()) 0 else 1

        return when (networkKey) {
            "am" -> AdUnitNames.PB_ADMOB_PLACEMENT_ID["${gameId}_$platformKey"]
            "bd" -> AdUnitNames.PB_BIDMACHINE_PLACEMENT_ID["${gameId}_$platformKey"]
            "im" -> AdUnitNames.PB_INMOBI_PLACEMENT_ID["${gameId}_$platformKey"]
            else -> null
        }
    }

    fun initialize() {
        // Only the primary gets the listener here; a second object receives callbackHandler only
        // through its load calls.
        primaryInstance?.initialize(callbackHandler)
    }

    override fun isRequestActive(adType: Int): Boolean {
        // Only types 1 and 3 have flags; any other type reports no active request.
        return when (adType) {
            1 ->
                isItReqActive
            3 ->
                isRvReqActive
            else -> false
        }
    }

    override fun sendInterLoadRequest(
        price: Double,
        sessionId: Int
    ): Boolean {
        try {
            if (primaryInstance == null) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: load: primary ad object is null, returning..")
                return false
            }

            val placementId = getPlacementId(1)
            if (placementId.isNullOrBlank()) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: load: invalid network placement id, returning..")
                return false
            }

            var sent = false
            // While the primary still holds a loaded interstitial, a new load goes to the second
            // object so the loaded ad is kept. If createInstance returns null, the !! throws and
            // the catch returns false.
            if (primaryInstance!!.isAdLoaded(1)) {
                if (secondInstance == null) {
                    Logger2.instance.d("DalvaVel:", "1: $networkKey: Creating second instance.")
                    secondInstance = createInstance()
                }
                Logger2.instance.d("DalvaVel:", "1: $networkKey: Sending load request to second instance.")
                sent = secondInstance!!.loadInterstitialAd(placementId, price, sessionId, callbackHandler)
            } else {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: sending load request on primary instance")
                sent = primaryInstance!!.loadInterstitialAd(placementId, price, sessionId, callbackHandler)
            }
            // The flag is raised only when the adapter accepted the load.
            if (sent) isItReqActive = true
            return sent
        } catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "1: $networkKey: Exception in sending load request", e)
            return false
        }
    }

    override fun sendInterShowRequest(): Boolean {
        try {
            if (primaryInstance == null) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val placementId = getPlacementId(1)
            if (placementId.isNullOrBlank()) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: show: invalid network placement id, returning..")
                return false
            }

            var shown = false
            // The primary is tried first. View tracking is sent whatever the show call returned,
            // but only for the object that was asked to show.
            if (primaryInstance!!.isAdLoaded(1)) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: show: sending request to primary instance.")
                shown = primaryInstance!!.showInterstitialAd(placementId)
                callbackHandler.sendViewRequestTracking(primaryInstance!!.getRequestId(), 1, placementId)
            } else if (secondInstance?.isAdLoaded(1) == true) {
                Logger2.instance.d("DalvaVel:", "1: $networkKey: show: sending request to second instance.")
                shown = secondInstance!!.showInterstitialAd(placementId)
                callbackHandler.sendViewRequestTracking(secondInstance!!.getRequestId(), 1, placementId)
            }
            // When neither object has a loaded ad, the result is false and no tracking is sent.
            return shown
        }
        catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "Exception occurred", e)
            return false
        }
    }

    /**
     * Follows the same routing as sendInterLoadRequest, using ad type 3 and loadRewardedAd.
     */
    override fun sendRewardedLoadRequest(
        price: Double,
        sessionId: Int
    ): Boolean {
        try {
            if (primaryInstance == null) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val placementId = getPlacementId(3)
            if (placementId.isNullOrBlank()) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: invalid network placement id, returning..")
                return false
            }

            var sent = false
            // A loaded primary rewarded ad sends this load to the second object, creating it if
            // needed.
            if (primaryInstance!!.isAdLoaded(3)) {
                if (secondInstance == null) {
                    Logger2.instance.d("DalvaVel:", "3: $networkKey: Creating second instance.")
                    secondInstance = createInstance()
                }
                Logger2.instance.d("DalvaVel:", "3: $networkKey: Sending load request to second instance.")
                sent = secondInstance!!.loadRewardedAd(placementId, price, sessionId, callbackHandler)
            } else {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: sending load request on primary instance")
                sent = primaryInstance!!.loadRewardedAd(placementId, price, sessionId, callbackHandler)
            }
            // isRvReqActive is raised only on an accepted rewarded load.
            if (sent) isRvReqActive = true
            return sent
        }
        catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "3: $networkKey: Exception in sending load request", e)
            return false
        }
    }

    /**
     * Follows the same primary-first order as sendInterShowRequest, using type 3 and
     * showRewardedAd.
     */
    override fun sendRewardedShowRequest(): Boolean {
        try {
            if (primaryInstance == null) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val placementId = getPlacementId(3)
            if (placementId.isNullOrBlank()) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: invalid network placement id, returning..")
                return false
            }

            var shown = false
            if (primaryInstance!!.isAdLoaded(3)) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: sending request to primary instance.")
                shown = primaryInstance!!.showRewardedAd(placementId)
                callbackHandler.sendViewRequestTracking(primaryInstance!!.getRequestId(), 3, placementId)
            } else if (secondInstance?.isAdLoaded(3) == true) {
                Logger2.instance.d("DalvaVel:", "3: $networkKey: show: sending request to second instance.")
                shown = secondInstance!!.showRewardedAd(placementId)
                callbackHandler.sendViewRequestTracking(secondInstance!!.getRequestId(), 3, placementId)
            }
            return shown
        }
        catch (e: Exception) {
            Logger2.instance.e("DalvaVel:", "Exception occurred", e)
            return false
        }
    }

    /**
     * No adapter is told to stop and neither active flag changes; the timeout is only reported as
     * a load failure carrying sessionId.
     */
    override fun terminateRequest(adType: Int, sessionId: Int) {
        if (primaryInstance == null) return
        Logger2.instance.d("DalvaVel:", "$adType: $networkKey: Terminating live request.")

        val placementId = getPlacementId(adType)
        // Without a placement id for adType, nothing is reported.
        if (placementId.isNullOrBlank()) return

        val callbacks = callbackHandler
        callbacks.onAdLoadFailed(placementId, networkKey, "request_timeout", sessionId)
    }

    /**
     * Returns false when there is no primary or when neither object has a loaded ad of this type,
     * so the loss notice and destroy are skipped.
     */
    override fun sendLossNotifAndDestroy(
        adType: Int,
        winnerNetwork: String,
        price: Double,
        trackingData: MutableMap<String, String>
    ): Boolean {
        if (primaryInstance == null) return false

        Logger2.instance.d("DalvaVel:", "$adType: $networkKey: sending loss notification to network.")
        val instance = selectInstance(adType) ?: return false
        val winnerName = AdUtils.instance.getNetworkNameForKey(winnerNetwork)
        // When the winner key equals this network's own key, the loss notice names "applovin";
        // otherwise it names the readable name looked up for the winner's key.
        instance.sendLossNotif(adType, if(winnerNetwork == networkKey) "applovin" else winnerName, price)

        Logger2.instance.d("DalvaVel:", "$adType: $networkKey: destroying request.")
        // The request id is taken from the object that got the loss notice, so destroyRequest
        // destroys that same object and adds tracking.
        return destroyRequest(adType, true, trackingData, instance.getRequestId())
    }
}
