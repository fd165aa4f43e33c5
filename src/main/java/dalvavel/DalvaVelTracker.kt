package dalvavel

import ad.util.Logger2
import ad.util.Utils as AdUtils
import config.AdUnitNames
import decision.DecisionMaker
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Post-bid tracking ("ad_tracking_pb"): p is the placement the post-bid unit of the ad type serves
 * (the ad type before it has one), c the event, o the network, f the CPM in use, g the request id,
 * and s every value of the event as JSON.
 */
class DalvaVelTracker(private val decisionMaker: DecisionMaker) {

    fun sendDalvaVelTracking(trackC: String, adType: Int, trackingData: Map<String, String>) {
        try {
            val adUnitName =
                if (adType == 1) AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME else AdUnitNames.PB_REWARDED_AD_UNIT_NAME
            val placement = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                ?.let { AdUtils.getNameForGamePlacement(it.gamePlacement) }
                ?.takeIf { it.isNotEmpty() }
                ?: AdUtils.getTrackAdType(adType)
            TrackingManager.getInstance().track(
                "ad_tracking_pb",
                placement,
                trackC,
                trackingData["network"] ?: "",
                trackingData["current_used_cpm"] ?: "",
                trackingData["requestId"] ?: "",
                JsonObject(trackingData.mapValues { JsonPrimitive(it.value) }).toString()
            )
        } catch (e: Exception) {
            Logger2.e("DalvaVel:", "DalvaVelTracker: could not send $trackC", e)
        }
    }
}
