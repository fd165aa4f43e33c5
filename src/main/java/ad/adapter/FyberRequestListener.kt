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
 * Maps Fyber spot request results to the Crackle listener and caches the spot on success, in
 * format (a rewarded ad unless given).
 */
class FyberRequestListener(
    private val price: Double,
    private val context: Context,
    private val errorMapper: FyberSspAdapter,
    private val spot: InneractiveAdSpot,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val listener: CrackleAdListener,
    private val format: AdFormat = AdFormat.Rewarded
) : InneractiveAdSpot.RequestListener {

    override fun onInneractiveFailedAdRequest(
        inneractiveAdSpot: InneractiveAdSpot,
        error: InneractiveErrorCode
    ) {
        // The failed spot is destroyed. The enum ordinal and name become the error code and
        // message.
        spot.destroy()
        listener.onAdFailedToLoad(AdsError(error.ordinal, error.name))
    }

    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        val ad = CrackleAd(price, 0, 0)
        // The constructor's spot is cached, not the callback argument. A cacheTimeout of zero or
        // below becomes 230.
        AdRegistry.cacheAd(
            context.applicationContext,
            "6",
            format,
            spot,
            if (cacheTimeout <= 0) 230 else cacheTimeout,
            adUnitId,
            ad
        )
        listener.onAdLoaded(price)
    }
}
