/*
 * Receives BidMachine rewarded-ad lifecycle events for one placement and relays them to a settable
 * NetworkCallbacks, tagged with the placement id and, for most events, the network's instance
 * request id. Load and impression store the ad on the shared BidMachineNetwork and set its
 * rvLoadedRevenue to a per-impression value, taken from a configured CPM while automation runs or
 * otherwise from the auction price. Close, expiry and show failure reset that value to 0.0. The
 * reward is not reported when it is granted: onAdRewarded only sets userRewarded, and onAdClosed
 * sends onUserRewarded before onAdHidden when that flag is set. Every handler returns early while
 * callbacks is null, and it logs any Exception rather than rethrowing it.
 */
package app.bidmachine

import app.admon2.AdmonSdk as SdkSingleton
import ad.util.Logger2
import app.admon2.AdmonSdk
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

/**
 * Keeps the shared network object and the placement id given at construction, so each instance
 * reports events for a single fixed placement.
 */
class BidmachineRewardedListener (bidmachineNet : BidMachineNetwork, networkPlacementId : String)
            : RewardedListener {

    private val network : BidMachineNetwork
    private val placementId : String
    // Set on onAdRewarded, reported to the callbacks when the ad is closed
    var userRewarded : Boolean = false
    /**
     * Receiver of the relayed events; while it is null every handler logs and drops the event,
     * including revenue updates and the reward flag.
     */
    var callbacks : NetworkCallbacks? = null
    init {
        network = bidmachineNet
        placementId = networkPlacementId
    }

    override fun onAdLoaded(ad: RewardedAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdLoaded.")

            // Storing the ad before computing revenue lets the fallback branch read its auction
            // price through network.rewardedAd.
            network.rewardedAd = ad

            // Prices are CPM, so they are divided by 1000 to get the revenue of one impression
            if (SdkSingleton.getInstance().isAutomationRunning
                && AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()) {
                network.rvLoadedRevenue = AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_RV_Bidmachine").toDouble() / 1000
            } else {
                // Otherwise the auction price is used, with 0.0 when the ad or its auction result
                // is null; a price of 3.0 becomes 0.003 after the division on the next line.
                network.rvLoadedRevenue = network.rewardedAd?.auctionResult?.price ?: 0.0
                network.rvLoadedRevenue /= 1000
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdLoaded Revenue: " + network.rvLoadedRevenue)

            // Load passes the creative id from the auction result, which may be null, in place of
            // the instance request id that the other events send.
            callbacks!!.onAdLoaded(placementId, network.rvLoadedRevenue,"bd", ad.auctionResult?.creativeId)

        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdRewarded(ad: RewardedAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdRewarded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdRewarded.")
            // The reward is only recorded here and is reported when the ad closes. Because of the
            // null check above, the flag stays unset if callbacks was missing when the reward
            // arrived.
            userRewarded = true
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdClicked(ad: RewardedAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdClicked.")
            callbacks!!.onAdClicked(placementId, network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdHidden.")

            // Revenue is cleared before either callback runs, so both see rvLoadedRevenue as 0.0.
            network.rvLoadedRevenue = 0.0

            // A rewarded close produces onUserRewarded followed by onAdHidden; without a reward,
            // only onAdHidden is sent.
            if(userRewarded) {
                callbacks!!.onUserRewarded(placementId, network.getInstanceRequestId())
            }
            callbacks!!.onAdHidden(placementId, network.getInstanceRequestId())
        } catch (e: Exception) {
        Logger2.e("BelvaVo:", "Exception occurred", e)
    }

    }

    override fun onAdExpired(ad: RewardedAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdExpired, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdExpired:")
            // Expiry only clears the stored revenue; unlike close, it invokes no callback.
            network.rvLoadedRevenue = 0.0
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdImpression(ad: RewardedAd) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdDisplayed.")

            // Storing the ad again here makes the fallback price below come from the ad that
            // produced this impression.
            network.rewardedAd = ad

            // Prices are CPM, so they are divided by 1000 to get the revenue of one impression
            if (SdkSingleton.getInstance().isAutomationRunning
                && AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()) {
                network.rvLoadedRevenue = AdmonSdk.getInstance().getDalvaVelAdUnitCpm("PB_RV_Bidmachine").toDouble() / 1000
            } else {
                network.rvLoadedRevenue = network.rewardedAd?.auctionResult?.price ?: 0.0
                network.rvLoadedRevenue /= 1000
            }

            // The network name passed here is "bidmachine", whereas the load and load-failure
            // events pass "bd".
            callbacks!!.onAdDisplayed(placementId, network.rvLoadedRevenue, "bidmachine", network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdLoadFail. Error: $error")
            // Reports the SDK error message together with the "bd" tag and the current instance
            // request id.
            callbacks!!.onAdLoadFailed(placementId, "bd", error.message!!, network.getInstanceRequestId())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
        try {
            if (callbacks == null) {
                Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger2.d("DalvaVel:", "Bidmachine: rewarded: onAdDisplayFailed.")
            network.rvLoadedRevenue = 0.0
            // The error's full string form, not just its message, goes to onAdDisplayFailed, after
            // the pending revenue has been cleared.
            callbacks!!.onAdDisplayFailed(placementId, network.getInstanceRequestId(), error.toString())
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }


}
