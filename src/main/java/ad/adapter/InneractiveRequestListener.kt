package ad.adapter

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * @property price The market price for the ad
 * @property context current context
 * @property adUnit Adapter class for the ad
 * @property spot The spot in which to load the ad
 * @property timeout The timeout for the ad
 * @property placementId The placementId for the ad
 * @property listener The listener for the ad
 */
internal class InneractiveRequestListener(
    private val price: Double,
    private val context: Context,
    private val adUnit: FyberSspAdapter,
    private val spot: InneractiveAdSpot,
    private val timeout: Int,
    private val placementId: String,
    private val listener: CrackleAdListener
): InneractiveAdSpot.RequestListener {
    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        val ad = CrackleAd(price, 0, 0)
        // The spot is registered before onAdLoaded fires; a timeout of zero or less is replaced by
        // 230.
        AdRegistry.a(
            context.applicationContext,
            "6",
            AdFormat.AO,
            spot,
            if (timeout > 0) timeout
            else 230,
            placementId,
            ad
        )
        listener.onAdLoaded(price)
    }

    override fun onInneractiveFailedAdRequest(
        inneractiveAdSpot: InneractiveAdSpot,
        inneractiveErrorCode: InneractiveErrorCode
    ) {
        // The failed spot is destroyed before reporting; the error code's ordinal and name form
        // the AdsError.
        spot.destroy()
        listener.onAdFailedToLoad(
            AdsError(
                inneractiveErrorCode.ordinal,
                inneractiveErrorCode.name
            )
        )
    }
}
