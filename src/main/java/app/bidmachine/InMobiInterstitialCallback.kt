/*
 * Listens for InMobi interstitial events and forwards them to the NetworkCallbacks stored in
 * callbacks, tagged with the placement id and the adapter's current instanceRequestId. It writes
 * the adapter's itLoadedRevenue on load and display, using an automation CPM when automation is
 * running and a CPM string is configured, and otherwise the bid divided by 1000. Hidden and
 * display-failed events reset that revenue to 0.0. Every handler does nothing when callbacks is
 * null and logs instead of throwing.
 */
package app.bidmachine

import ad.bridge.AutomationManager
import ad.util.Logger2 as Logger
import app.admon2.AdmonSdk
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiInterstitialCallback(private val inmobiNet: InMobiAdapter, private val networkPlacementId: String) : InterstitialAdEventListener() {

    /**
     * Set by the owner after construction; while null, every event handler returns without
     * touching revenue or forwarding anything.
     */
    var callbacks: NetworkCallbacks? = null

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdHidden.")
            // Zeroed once the ad closes, so revenue from a shown ad is not reported again.
            inmobiNet.itLoadedRevenue = 0.0
            callbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }
    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdDisplayed.")

            if (AdmonSdk.instance.isAutomationRunning && AutomationManager.instance.getDalvaVelAdUnitCpm("PB_IT_Inmobi").isNotEmpty()) {
                inmobiNet.itLoadedRevenue = AutomationManager.instance.getDalvaVelAdUnitCpm("PB_IT_Inmobi").toDouble() / 1000
            }
            else {
                // The bid is divided by 1000; for example, a bid of 2.5 gives 0.0025.
                inmobiNet.itLoadedRevenue = adMetaInfo.bid / 1000
            }

            // The network tag here is "inmobi", while the load paths report "im".
            callbacks?.onAdDisplayed(networkPlacementId, inmobiNet.itLoadedRevenue, "inmobi", inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdDisplayFailed.")
            // A failed display leaves no revenue behind, so stale revenue is not counted later.
            inmobiNet.itLoadedRevenue = 0.0
            callbacks?.onAdDisplayFailed(networkPlacementId, inmobiNet.instanceRequestId, "error_unspecified")
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>?) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdClicked.")
            callbacks?.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdLoadFail. Error: ${inMobiAdRequestStatus}")
            // A null status message falls back to "request_failed", so the callback always
            // receives a non-null error string.
            val errorCode = inMobiAdRequestStatus.message ?: "request_failed"
            callbacks?.onAdLoadFailed(networkPlacementId, "im", errorCode, inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }
    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            if (callbacks == null) {
                Logger.d("DalvaVel:", "Inmobi: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdLoaded.")

            // Same source rule as onAdDisplayed: a configured automation CPM string takes priority
            // over the InMobi bid.
            if (AdmonSdk.instance.isAutomationRunning && AutomationManager.instance.getDalvaVelAdUnitCpm("PB_IT_Inmobi").isNotEmpty()) {
                inmobiNet.itLoadedRevenue = AutomationManager.instance.getDalvaVelAdUnitCpm("PB_IT_Inmobi").toDouble() / 1000
            }
            else {
                inmobiNet.itLoadedRevenue = adMetaInfo.bid / 1000
            }

            Logger.d("DalvaVel:", "Inmobi: interstitial: onAdLoaded Revenue: ${inmobiNet.itLoadedRevenue}")
            // The creative id from the ad metadata is passed on with the computed revenue.
            callbacks?.onAdLoaded(networkPlacementId, inmobiNet.itLoadedRevenue, "im", adMetaInfo.creativeID)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }
}
