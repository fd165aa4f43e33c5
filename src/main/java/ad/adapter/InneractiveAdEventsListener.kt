package ad.adapter

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * spot is held as Any? and cast on dismiss or on error. A null or non-InneractiveAdSpot value
 * makes those casts throw.
 */
internal class InneractiveAdEventsListener(
    private val revenueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit,
    private val adListener: CrackleAdListener,
    private val spot: Any?
) : InneractiveFullscreenAdEventsListenerWithImpressionData {

    override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
        adListener.onAdClicked()
    }

    /**
     * The spot is destroyed before the listener is notified.
     */
    override fun onAdDismissed(inneractiveAdSpot: InneractiveAdSpot) {
        (spot as InneractiveAdSpot).destroy()
        adListener.onAdDismissed()
    }

    override fun onAdEnteredErrorState(
        inneractiveAdSpot: InneractiveAdSpot,
        adDisplayError: InneractiveUnitController.AdDisplayError
    ) {
        (spot as InneractiveAdSpot).destroy()
        // The error code is always -1.
        adListener.onAdFailedToShow(
            AdsError(
                -1,
                adDisplayError.message.toString()
            )
        )
    }

    /**
     * This overload reports revenue only. Missing impression data or pricing reports 0.0. The
     * other overload counts the impression.
     */
    override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        revenueCallback(impressionData?.getPricing()?.value ?: 0.0)
    }

    override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) = impressionCallback()

    override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) = Unit

    override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) = Unit
}
