package app.bidmachine

import ad.bridge.AutomationManager
import ad.util.Logger2 as Logger
import app.admon2.AdmonSdk
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

/**
 * The rewarded twin of InMobiInterstitialCallback: forwards InMobi rewarded events to the
 * callbacks and keeps the adapter's rvLoadedRevenue current. The reward is only recorded when it
 * is unlocked and reported right before the ad is hidden. Every event is dropped when callbacks is
 * null; exceptions are logged and never reach the SDK.
 */
class InMobiRewardedListener(private val inmobiNet: InMobiAdapter, private val networkPlacementId: String) : InterstitialAdEventListener() {

    var callbacks: NetworkCallbacks? = null

    private var userRewarded = false

    /** Per-impression revenue: the automation CPM when one is set, else the bid (CPM) / 1000. */
    private fun revenueOf(adMetaInfo: AdMetaInfo): Double {
        val automationCpm = if (AdmonSdk.instance.isAutomationRunning) AutomationManager.instance.getDalvaVelAdUnitCpm("PB_RV_Inmobi") else ""
        return if (automationCpm.isNotEmpty()) automationCpm.toDouble() / 1000 else adMetaInfo.bid / 1000
    }

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
            inmobiNet.rvLoadedRevenue = revenueOf(adMetaInfo)
            Logger.d("DalvaVel:", "Inmobi: rewarded: onAdLoaded Revenue: ${inmobiNet.rvLoadedRevenue}")
            cb.onAdLoaded(networkPlacementId, inmobiNet.rvLoadedRevenue, "im", adMetaInfo.creativeID)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdLoadFail, pbNetworkCallbacks is null, returning")
            Logger.d("DalvaVel:", "Inmobi: rewarded: onAdLoadFail. Error: $inMobiAdRequestStatus")
            cb.onAdLoadFailed(networkPlacementId, "im", inMobiAdRequestStatus.message ?: "request_failed", inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
            userRewarded = false
            inmobiNet.rvLoadedRevenue = revenueOf(adMetaInfo)
            cb.onAdDisplayed(networkPlacementId, inmobiNet.rvLoadedRevenue, "inmobi", inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
            inmobiNet.rvLoadedRevenue = 0.0
            cb.onAdDisplayFailed(networkPlacementId, inmobiNet.instanceRequestId, "error_unspecified")
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>?) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
            cb.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>?) {
        Logger.d("DalvaVel:", "Inmobi: rewarded: onRewardsUnlocked.")
        userRewarded = true
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        try {
            val cb = callbacks ?: return Logger.d("DalvaVel:", "Inmobi: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
            inmobiNet.rvLoadedRevenue = 0.0
            // The reward goes out before the close, so the receiver knows of it when the ad hides.
            if (userRewarded) cb.onUserRewarded(networkPlacementId, inmobiNet.instanceRequestId)
            userRewarded = false
            cb.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (exception: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", exception)
        }
    }
}
