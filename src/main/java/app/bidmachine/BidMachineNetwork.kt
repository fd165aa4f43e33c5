/*
 * Adapts the BidMachine SDK to the app's AdNetwork interface for interstitial and rewarded ads;
 * banner calls always return false. Each load builds a fresh ad object, listener and request, and
 * sends the load either to the SDK directly or, while AdmonSdk automation runs, through AdBridge.
 * The show, loss-notification and destroy calls later act on whatever objects the last load left
 * in the fields. Both ad types share one instanceRequestId, and every SDK call is preceded by
 * applyConsent so consent settings match the current config. Exceptions are logged and turned into
 * false or no-op results.
 */
package app.bidmachine

import ad.bridge.AdBridge
import ad.util.Logger2 as Logger
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest

open class BidMachineNetwork() : AdNetwork {

    var interstitialAd: InterstitialAd? = null
    private var interstitialRequest: InterstitialRequest? = null
    private var interstitialListener: BidmachineInterstitialListener? = null

    var rewardedAd: RewardedAd? = null
    private var rewardedRequest: RewardedRequest? = null
    private var rewardedListener: BidmachineRewardedListener? = null

    /**
     * Per-type revenue of the loaded ad; this class only ever resets these to 0.0, so any nonzero
     * value must be written by other code through the public setters.
     */
    var itLoadedRevenue: Double = 0.0
    var rvLoadedRevenue: Double = 0.0

    /**
     * Shared by both ad types: a rewarded load overwrites an interstitial load's id and vice
     * versa, and destroying either type resets it to -1.
     */
    var instanceRequestId: Int = -1

    /**
     * The property already compiles to a JVM getter named getInstanceRequestId, so this function
     * needs a different JVM name to avoid a signature clash.
     */
    @JvmName("instanceRequestIdValue")
    fun getInstanceRequestId(): Int = instanceRequestId

    /**
     * Replaces the stored interstitial listener and attaches the caller's callbacks before the
     * listener is handed to the ad, so events can be forwarded from the first one.
     */
    private fun createInterstitialListener(networkPlacementId: String, networkCallbacks: NetworkCallbacks) : BidmachineInterstitialListener {
        interstitialListener = BidmachineInterstitialListener(this, networkPlacementId)
        interstitialListener!!.callbacks = networkCallbacks
        return interstitialListener!!
    }

    private fun createRewardedListener(networkPlacementId: String, networkCallbacks: NetworkCallbacks) : BidmachineRewardedListener {
        rewardedListener = BidmachineRewardedListener(this, networkPlacementId)
        rewardedListener!!.callbacks = networkCallbacks
        return rewardedListener!!
    }

    /**
     * adType 1 clears the interstitial state and 3 the rewarded state; callbacks are detached from
     * the listener before it is dropped, so the listener no longer holds the caller's callbacks.
     */
    final override fun destroy(adType: Int) {
        try {
            when (adType) {
                1 -> {
                    Logger.d("DalvaVel:", "Bidmachine: interstitial: Destroying Ad.")
                    interstitialAd?.destroy()
                    interstitialListener?.callbacks = null
                    interstitialAd = null
                    itLoadedRevenue = 0.0
                    interstitialRequest = null
                    interstitialListener = null
                }
                3 -> {
                    Logger.d("DalvaVel:", "Bidmachine: rewarded: Destroying Ad.")
                    rewardedAd?.destroy()
                    rewardedListener?.callbacks = null
                    rewardedAd = null
                    rvLoadedRevenue = 0.0
                    rewardedRequest = null
                    rewardedListener = null
                }
            }
            // Runs for any adType, including values that match neither branch.
            instanceRequestId = -1
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    final override fun getRequestId(): Int {
        return instanceRequestId
    }

    /**
     * Under automation, loaded means an ad object exists and its revenue is nonzero; otherwise the
     * SDK must report canShow and an auction result. Unknown adType or any exception yields false.
     */
    final override fun isAdLoaded(adType: Int): Boolean {
        try {
            if (AdmonSdk.instance.isAutomationRunning) {
                when (adType) {
                    1 -> return interstitialAd != null && itLoadedRevenue != 0.0
                    3 -> return rewardedAd != null && rvLoadedRevenue != 0.0
                }
            } else {
                when (adType) {
                    1 -> return interstitialAd?.canShow() == true && interstitialAd?.auctionResult != null
                    3 -> return rewardedAd?.canShow() == true && rewardedAd?.auctionResult != null
                }
            }

            return false
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
            return false
        }
    }

    final override fun getRevenue(adType: Int) : Double {
        when (adType) {
            1 -> return itLoadedRevenue
            3 -> return rvLoadedRevenue
            else -> return 0.0
        }
    }

    /**
     * Unlike isAdLoaded, this only checks that a load has created an ad object, not that it
     * finished loading.
     */
    final override fun isAdActive(adType: Int): Boolean {
        when (adType) {
            1 -> return interstitialAd != null
            3 -> return rewardedAd != null
        }

        return false
    }

    /**
     * True means initialization either already happened, in which case onSdkInitialized fires
     * synchronously, or was started, in which case it fires later from the SDK callback. False
     * means there was no current activity or an exception occurred.
     */
    final override fun initialize(networkCallbacks: NetworkCallbacks): Boolean {
        try {
            if (BidMachine.isInitialized()) {
                networkCallbacks.onSdkInitialized("bd")
                return true
            }

            val activity = ActivityHolder.instance.activity ?: return false

            // Consent is pushed before initialize so the SDK starts with the current settings.
            applyConsent()

            Logger.d("DalvaVel:", "Bidmachine: initializing now.")
            BidMachine.initialize(activity, "YOUR_BIDMACHINE_SOURCE_ID", object : InitializationCallback {
                override fun onInitialized() {
                    Logger.d("DalvaVel:", "Bidmachine: Initializing success")
                    networkCallbacks.onSdkInitialized("bd")
                }
            })

            return true
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
            return false
        }
    }

    final override fun loadBannerAd(networkPlacementId: String) : Boolean {
        // not supported
        return false
    }

    final override fun loadInterstitialAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("DalvaVel:", "Bidmachine: interstitial: load: SDK not initialized, returning.")
                return false
            }

            val activity = ActivityHolder.instance.activity ?: return false

            applyConsent()

            Logger.d("DalvaVel:", "Bidmachine: Interstitial: load: sending load call.")
            // The floor is scaled by 1000 and raised by 0.01 so the sent floor sits just above the
            // given price; for example, floorPrice 0.002 becomes 2.01.
            val priceFloorParams = PriceFloorParams().addPriceFloor(floorPrice * 1000 + 0.01)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")

            // Set before the listener is built, so listener events from this load report this
            // request id.
            instanceRequestId = requestId

            val builder = InterstitialRequest.Builder()
            builder.setPriceFloorParams(priceFloorParams)
            builder.setCustomParams(customParams)

            // Cleared so revenue left from an earlier ad cannot make isAdLoaded true under
            // automation before the new ad reports.
            itLoadedRevenue = 0.0
            val listener = createInterstitialListener(networkPlacementId, networkCallbacks)
            interstitialAd = InterstitialAd(activity).setListener(listener)
            interstitialRequest = builder.build()

            // Under automation the load goes through AdBridge with the ad and listener, and the
            // built request is never passed to the ad. It is still kept for the win and loss
            // notifications.
            if (AdmonSdk.instance.isAutomationRunning) {
                AdBridge.sendBidMachineItLoadRequest(interstitialAd!!, listener)
            } else {
                interstitialAd!!.load(interstitialRequest)
            }

            // True only means the load call was sent; the outcome arrives through the listener.
            return true
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
            return false
        }
    }

    final override fun loadRewardedAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks) : Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("DalvaVel:", "Bidmachine: rewarded: load: SDK not initialized, returning")
                return false
            }

            val activity = ActivityHolder.instance.activity ?: return false

            applyConsent()

            Logger.d("DalvaVel:", "Bidmachine: rewarded: load: sending load call.")
            // Unlike the interstitial path, the id is set before the floor is built, but it is
            // still set before the listener is created.
            instanceRequestId = requestId

            val priceFloorParams = PriceFloorParams().addPriceFloor(floorPrice * 1000 + 0.01)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")

            val builder = RewardedRequest.Builder()
            builder.setPriceFloorParams(priceFloorParams)
            builder.setCustomParams(customParams)

            rvLoadedRevenue = 0.0
            val listener = createRewardedListener(networkPlacementId, networkCallbacks)
            rewardedAd = RewardedAd(activity).setListener(listener)
            rewardedRequest = builder.build()

            if (AdmonSdk.instance.isAutomationRunning) {
                AdBridge.sendBidMachineRvLoadRequest(rewardedAd!!, listener)
            } else {
                rewardedAd!!.load(rewardedRequest)
            }

            return true
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
        return false
    }

    /**
     * Relays the winning network and second price to the last request of the given type; nothing
     * is sent if no request has been built.
     */
    final override fun sendLossNotif(adType: Int, winnerNetwork: String, secondPrice: Double) {
        try {
            Logger.d("DalvaVel:","Bidmachine: sending loss notification for adType: ${adType} winnerNetwork: ${winnerNetwork}")
            when (adType) {
                1 -> interstitialRequest?.notifyMediationLoss(winnerNetwork, secondPrice)
                3 -> rewardedRequest?.notifyMediationLoss(winnerNetwork, secondPrice)
            }
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    final override fun showBannerAd(networkPlacementId: String) : Boolean {
        // not supported
        return false
    }

    final override fun showInterstitialAd(networkPlacementId: String) : Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("DalvaVel:", "Bidmachine: interstitial: show: SDK not initialized, returning")
                return false
            }

            if (interstitialAd == null) {
                Logger.d("DalvaVel:", "Bidmachine: interstitial: show: interstitialAdInstance is null, returning")
                return false
            }

            Logger.d("DalvaVel:", "Bidmachine: interstitial: show: sending show call.")

            // The win notice is sent before the automation branch and the readiness checks, so it
            // is sent even when the method then returns false.
            interstitialRequest?.notifyMediationWin()

            if (AdmonSdk.instance.isAutomationRunning) {
                return AdBridge.showBidMachineItAd(interstitialAd!!)
            }

            // The SDK must report the ad as showable, auctioned and not expired; an expired ad
            // returns false and stays in place until destroy is called.
            if (interstitialAd?.canShow() != true || interstitialAd?.auctionResult == null || interstitialAd?.isExpired == true) {
                return false
            }

            interstitialAd?.show()

            return true
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
            return false
        }
    }

    final override fun showRewardedAd(networkPlacementId: String) : Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("DalvaVel:", "Bidmachine: rewarded: show: SDK not initialized, returning")
                return false
            }

            if (rewardedAd == null) {
                Logger.d("DalvaVel:", "Bidmachine: rewarded: show: rewardedAd is null, returning")
                return false
            }

            Logger.d("DalvaVel:", "Bidmachine: rewarded: show: sending show call.")

            rewardedRequest?.notifyMediationWin()

            // Under automation AdBridge decides the show result, and the canShow and expiry checks
            // below are skipped.
            if (AdmonSdk.instance.isAutomationRunning) {
                return AdBridge.showBidMachineRvAd(rewardedAd!!)
            }

            if (rewardedAd?.canShow() != true || rewardedAd?.auctionResult == null || rewardedAd?.isExpired == true) {
                return false
            }

            rewardedAd?.show()

            return true
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }

        return false
    }

    /**
     * Consent comes from the app config and sets both BidMachine's consent config and a US privacy
     * string chosen by that flag.
     */
    private fun applyConsent() {
        val iaaConsent = AdmonSdk.instance.admonConfig.hasConsent()
        BidMachine.setConsentConfig(iaaConsent, null)
        BidMachine.setUSPrivacyString(if (iaaConsent) "1YN-" else "1YY-")
    }

    /**
     * Lets callers query SDK state without holding an adapter instance.
     */
    companion object {
        fun isInitialized() : Boolean {
            return BidMachine.isInitialized()
        }
    }
}
