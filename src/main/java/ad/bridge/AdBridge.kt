package ad.bridge

import ad.util.Logger2
import android.os.Handler
import android.os.Looper
import app.bidmachine.BidmachineInterstitialListener
import app.bidmachine.BidmachineRewardedListener
import app.bidmachine.InMobiInterstitialCallback
import app.bidmachine.InMobiRewardedListener
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.utils.BMError

/**
 * The automation path of the post-bid networks: while an automation run is going, loads and shows
 * of the BidMachine and InMobi ad objects do not go to the networks; the run's data decides. A load
 * fills when the run configured a CPM for the unit ("dalvaVelAdUnitCpm", e.g. "PB_IT_Bidmachine"),
 * else it fails with no fill; the listener then prices it from that CPM. A show reports displayed,
 * then (rewarded) the reward, then the close. Events arrive on the main looper, as from the SDKs.
 */
object AdBridge {
    private const val TAG = "Automation:"
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private fun configuredCpm(adUnitName: String): String =
        AutomationManager.getInstance().getDalvaVelAdUnitCpm(adUnitName)

    private fun noFill(adUnitName: String): String {
        Logger2.d(TAG, "AdBridge: no CPM configured for $adUnitName, no fill")
        return "No fill"
    }

    fun sendBidMachineItLoadRequest(ad: InterstitialAd, listener: BidmachineInterstitialListener) {
        bidMachineItListeners[ad] = listener
        handler.post {
            if (configuredCpm("PB_IT_Bidmachine").isNotEmpty()) listener.onAdLoaded(ad)
            else listener.onAdLoadFailed(ad, BMError(103, noFill("PB_IT_Bidmachine")))
        }
    }

    fun sendBidMachineRvLoadRequest(ad: RewardedAd, listener: BidmachineRewardedListener) {
        bidMachineRvListeners[ad] = listener
        handler.post {
            if (configuredCpm("PB_RV_Bidmachine").isNotEmpty()) listener.onAdLoaded(ad)
            else listener.onAdLoadFailed(ad, BMError(103, noFill("PB_RV_Bidmachine")))
        }
    }

    fun showBidMachineItAd(ad: InterstitialAd): Boolean {
        val listener = bidMachineItListeners.remove(ad) ?: return false
        handler.post {
            listener.onAdImpression(ad)
            listener.onAdClosed(ad, true)
        }
        return true
    }

    fun showBidMachineRvAd(ad: RewardedAd): Boolean {
        val listener = bidMachineRvListeners.remove(ad) ?: return false
        handler.post {
            listener.onAdImpression(ad)
            listener.onAdRewarded(ad)
            listener.onAdClosed(ad, true)
        }
        return true
    }

    fun sendInMobiItLoadRequest(ad: InMobiInterstitial, listener: InMobiInterstitialCallback) {
        inMobiListeners[ad] = listener
        handler.post {
            val cpm = configuredCpm("PB_IT_Inmobi")
            if (cpm.isNotEmpty()) listener.onAdLoadSucceeded(ad, AdMetaInfo(cpm.toDoubleOrNull() ?: 0.0, null))
            else listener.onAdLoadFailed(ad, InMobiAdRequestStatus(noFill("PB_IT_Inmobi")))
        }
    }

    fun sendInMobiRvLoadRequest(ad: InMobiInterstitial, listener: InMobiRewardedListener) {
        inMobiListeners[ad] = listener
        handler.post {
            val cpm = configuredCpm("PB_RV_Inmobi")
            if (cpm.isNotEmpty()) listener.onAdLoadSucceeded(ad, AdMetaInfo(cpm.toDoubleOrNull() ?: 0.0, null))
            else listener.onAdLoadFailed(ad, InMobiAdRequestStatus(noFill("PB_RV_Inmobi")))
        }
    }

    fun showInMobiItAd(ad: InMobiInterstitial): Boolean = showInMobiAd(ad, "PB_IT_Inmobi")

    fun showInMobiRvAd(ad: InMobiInterstitial): Boolean = showInMobiAd(ad, "PB_RV_Inmobi")

    private fun showInMobiAd(ad: InMobiInterstitial, adUnitName: String): Boolean {
        val listener = inMobiListeners.remove(ad) ?: return false
        val info = AdMetaInfo(configuredCpm(adUnitName).toDoubleOrNull() ?: 0.0, null)
        handler.post {
            listener.onAdDisplayed(ad, info)
            listener.onRewardsUnlocked(ad, HashMap())
            listener.onAdDismissed(ad)
        }
        return true
    }

    /** The listener each ad object was given, for its show (weak: a dropped ad object goes away). */
    private val bidMachineItListeners = java.util.WeakHashMap<InterstitialAd, BidmachineInterstitialListener>()
    private val bidMachineRvListeners = java.util.WeakHashMap<RewardedAd, BidmachineRewardedListener>()
    private val inMobiListeners = java.util.WeakHashMap<InMobiInterstitial, com.inmobi.ads.listeners.InterstitialAdEventListener>()
}
