/*
 * Handles the result of a Fyber ad spot request. On success it caches the spot in AdRegistry under
 * format RI with the bid price, then reports the load at that price. On failure it destroys the
 * spot and reports Fyber's error code.
 */
package ad.adapter

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class FyberSpotRequestListener(
    private val price: Double,
    private val context: Context,
    private val spotAdapter: FyberSspAdapter,
    private val spot: InneractiveAdSpot,
    private val timeoutMs: Int,
    private val unitId: String,
    private val listener: CrackleAdListener,
) : InneractiveAdSpot.RequestListener {
    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        // The constructor's spot is cached, not the inneractiveAdSpot argument, and a timeout of
        // zero or less becomes 230.
        AdRegistry.cacheAd(
            context.applicationContext,
            "6",
            AdFormat.RI,
            spot,
            if (timeoutMs <= 0) 230 else timeoutMs,
            unitId,
            CrackleAd(price, 0, 0)
        )
        listener.onAdLoaded(price)
    }

    override fun onInneractiveFailedAdRequest(
        inneractiveAdSpot: InneractiveAdSpot,
        inneractiveErrorCode: InneractiveErrorCode,
    ) {
        spot.destroy()
        // The error enum's ordinal serves as the numeric code and its name as the message.
        listener.onAdFailedToLoad(
            AdsError(
                inneractiveErrorCode.ordinal,
                inneractiveErrorCode.name
            )
        )
    }
}
