/*
 * Maps Fyber fullscreen events onto Crackle callbacks. The impression variant that carries data
 * feeds the pricing value to the revenue callback, and the plain variant fires the impression
 * callback. Clicks, dismissals and display errors go to the listener. Dismissal and error both
 * destroy the spot held from construction first, so that spot must be an InneractiveAdSpot or the
 * cast throws.
 */
package ad.adapter

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class FyberFullscreenListener(
    private val onRevenue: (Double) -> Unit,
    private val onImpressionCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val spot: Any?,
) : InneractiveFullscreenAdEventsListenerWithImpressionData {
    override fun onAdImpression(
        inneractiveAdSpot: InneractiveAdSpot?,
        data: ImpressionData?
    ) {
        // When the impression data or its pricing is missing, revenue of 0.0 is still reported
        // rather than the call being skipped.
        onRevenue(data?.pricing?.value ?: 0.0)
    }

    override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) {
        onImpressionCallback()
    }

    override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
        listener.onAdClicked()
    }

    override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) {
    }

    override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) {
    }

    override fun onAdDismissed(inneractiveAdSpot: InneractiveAdSpot) {
        (spot as InneractiveAdSpot).destroy()
        listener.onAdDismissed()
    }

    override fun onAdEnteredErrorState(
        inneractiveAdSpot: InneractiveAdSpot,
        adDisplayError: InneractiveUnitController.AdDisplayError
    ) {
        (spot as InneractiveAdSpot).destroy()
        // No numeric code is taken from the display error, so -1 is reported with its message
        // text.
        listener.onAdFailedToShow(AdsError(-1, "${adDisplayError.message}"))
    }
}
