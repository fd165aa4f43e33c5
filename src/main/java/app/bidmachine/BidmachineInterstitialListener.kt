/*
 * Receives BidMachine interstitial lifecycle events for one placement and relays them to a
 * settable NetworkCallbacks, tagging each with the placement id and, for most events, the
 * network's instance request id. Load and impression events store the ad on the shared
 * BidMachineNetwork and compute a per-impression revenue into its itLoadedRevenue, taken from a
 * configured CPM while automation runs or otherwise from the auction price. Close, expiry and show
 * failure reset that revenue to 0.0. callbacks must be assigned before events arrive, because
 * every handler returns early while it is null. Each handler catches any Exception and only logs
 * it, so no error escapes back into the BidMachine SDK.
 */
package app.bidmachine

import app.admon2.AdmonSdk as SdkSingleton
import ad.util.Logger2
import app.admon2.AdmonSdk
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

/**
 * Keeps the shared network object and the placement id given at construction, so each instance
 * reports events for a single fixed placement.
 */
class BidmachineInterstitialListener (bidmachineNet : BidMachineNetwork , networkPlacementId : String)
            : InterstitialListener {

    private val network : BidMachineNetwork
    private val placementId : String
    /**
     * Receiver of the relayed events; while it is null every handler logs and drops the event, and
     * the revenue bookkeeping on the network is skipped too.
     */
    var callbacks : NetworkCallbacks? = null
    init {
        network = bidmachineNet
        placementId = networkPlacementId
    }

    override fun onAdClicked(ad: InterstitialAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdClicked.")
            callbacks!!.onAdClicked(placementId, network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdHidden.")
            // Revenue is cleared before onAdHidden runs, so anything reading itLoadedRevenue from
            // inside that callback already sees 0.0.
            network.itLoadedRevenue = 0.0
            callbacks!!.onAdHidden(placementId, network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdExpired(ad: InterstitialAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdExpired, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdExpired:")
            // Expiry only clears the stored revenue; unlike close, it invokes no callback.
            network.itLoadedRevenue = 0.0
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdImpression(ad: InterstitialAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdDisplayed.")

            // Storing the ad again here makes the fallback branch below read the price of the ad
            // that produced this impression.
            network.interstitialAd = ad

            // Prices are CPM, so they are divided by 1000 to get the revenue of one impression
            if (SdkSingleton.getInstance().isAutomationRunning
                && AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                network.itLoadedRevenue = AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000
            } else {
                // Otherwise the auction price is used, with 0.0 when the ad or its auction result
                // is null; a price of 2.0 becomes 0.002 after the division on the next line.
                network.itLoadedRevenue = network.interstitialAd?.auctionResult?.price ?: 0.0
                network.itLoadedRevenue /= 1000
            }

            // The network name passed here is "bidmachine", whereas the load and load-failure
            // events pass "bd".
            callbacks!!.onAdDisplayed(placementId, network.itLoadedRevenue, "bidmachine", network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdLoadFail. Error: $error")
            // Reports the SDK error message together with the "bd" tag and the current instance
            // request id.
            callbacks!!.onAdLoadFailed(placementId, "bd", error.message!!, network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdLoaded.")

            network.interstitialAd = ad

            // Prices are CPM, so they are divided by 1000 to get the revenue of one impression
            if (SdkSingleton.getInstance().isAutomationRunning
                && AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                network.itLoadedRevenue = AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000
            } else {
                network.itLoadedRevenue = network.interstitialAd?.auctionResult?.price ?: 0.0
                network.itLoadedRevenue /= 1000
            }

            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdLoaded Revenue: " + network.itLoadedRevenue)

            // Unlike the other events, load passes the creative id from the auction result, which
            // may be null, in place of the instance request id.
            callbacks!!.onAdLoaded(placementId, network.itLoadedRevenue,"bd", ad.auctionResult?.creativeId)

        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: interstitial: onAdDisplayFailed.")
            // A failed show leaves no revenue pending. The error's full string form, not just its
            // message, goes to onAdDisplayFailed.
            network.itLoadedRevenue = 0.0
            callbacks!!.onAdDisplayFailed(placementId, network.getInstanceRequestId(), error.toString())

        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }
}
