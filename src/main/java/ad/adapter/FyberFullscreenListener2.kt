package ad.adapter

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * spot must be an InneractiveAdSpot. It is cast and destroyed on an error or a dismissal, before
 * the listener is told.
 */
internal class FyberFullscreenListener2(
    private val onRevenue: (Double) -> Unit,
    private val onImpression: () -> Unit,
    private val listener: CrackleAdListener,
    private val spot: Any,
) : InneractiveFullscreenAdEventsListenerWithImpressionData {
    override fun onAdEnteredErrorState(
        inneractiveAdSpot: InneractiveAdSpot,
        adDisplayError: InneractiveUnitController.AdDisplayError
    ) {
        (spot as InneractiveAdSpot).destroy()
        listener.onAdFailedToShow(AdsError(-1, "${adDisplayError.message}"))
    }
    override fun onAdDismissed(inneractiveAdSpot: InneractiveAdSpot) {
        (spot as InneractiveAdSpot).destroy()
        listener.onAdDismissed()
    }
    override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
        listener.onAdClicked()
    }
    override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) {
    }
    override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) {
    }
    /**
     * This overload carries pricing and reports revenue only, as 0.0 when data or pricing is null.
     * The overload without data reports the impression.
     */
    override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData?) {
        onRevenue(data?.pricing?.value ?: 0.0)
    }
    override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) {
        onImpression()
    }
}
