package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import ad.util.Logger2
import app.admon2.AdmonSdk
import app.mediation.custom.ExternalRewardedAdapter
import listener.RewardedAdListener
import listener.RewardedListener
import java.util.concurrent.ConcurrentHashMap

/**
 * The external custom adapter's ("ECA") event manager on the AdMob side: AdMob's custom-event
 * requests go to the external adapter of the format, like MAX's through PSMaxCustomAdapter. The
 * label is the custom event's placement (its second "_" token is the floor CPM) and the ad unit id
 * the one the request ids are kept for. A show names only the ad type, so the listener of the last
 * load of each type is kept for it.
 */
class EcaEventManager {
    private val listenersByAdType: MutableMap<Int, RewardedListener> = ConcurrentHashMap()

    fun loadRewardedAd(listener: RewardedListener, label: String, adUnitId: String) {
        try {
            listenersByAdType[RewardedAdListener.adType] = listener
            val adapter = ExternalRewardedAdapter.getInstance()
            if (adapter == null) {
                listener.onRewardedAdLoadFailed(204)
                return
            }
            adapter.processLoadRequest(listener, label, adUnitId)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(Exception("customAdapter: ECA: loadRewardedAd: error: $e"))
            listener.onRewardedAdLoadFailed(-5209)
        }
    }

    /**
     * Without a load of this ad type before, there is no listener to answer and nothing is shown.
     */
    fun showRewardedAd(adType: Int, label: String, adUnitId: String) {
        val listener = listenersByAdType[adType]
        if (listener == null) {
            Logger2.d("customAdapter: ", "ECA: showRewardedAd: no load for ad type $adType")
            return
        }
        try {
            val adapter = ExternalRewardedAdapter.getInstance()
            if (adapter == null) {
                listener.onRewardedAdDisplayFailed(-5602)
                return
            }
            adapter.processDisplayRequest(listener, label, adUnitId)
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(Exception("customAdapter: ECA: showRewardedAd: error: $e"))
            listener.onRewardedAdDisplayFailed(-5209)
        }
    }
}
