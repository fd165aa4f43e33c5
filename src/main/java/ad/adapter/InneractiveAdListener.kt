/*
 * Bridges ad-view events from the Inneractive listener interface to the callbacks passed in.
 * Clicks go to the CrackleAdViewAdListener and impressions go to the two impression lambdas, while
 * collapse, expand, resize, error and navigation events are ignored.
 */
package ad.adapter

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class InneractiveAdListener(
    private val impressionValueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit,
    private val adListener: CrackleAdViewAdListener
) : InneractiveAdViewEventsListenerWithImpressionData {

    override fun onAdClicked(adSpot: InneractiveAdSpot) {
        adListener.onAdClicked()
    }

    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {

    }

    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        // Missing impression data or pricing yields 0.0, so the value callback still fires on
        // every call; for example, null pricing reports 0.0 instead of skipping.
        impressionValueCallback(impressionData?.pricing?.value ?: 0.0)
    }

    override fun onAdResized(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {

    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {

    }

    override fun onAdImpression(adSpot: InneractiveAdSpot) {
        // This overload carries no impression data, so it only signals that an impression
        // happened, with no price.
        impressionCallback()
    }
}
