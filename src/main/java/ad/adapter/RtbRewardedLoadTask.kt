/*
 * Creates a CrackleRtbRewardedAd for a placement, attaches an RtbRewardedListener holding the ad,
 * the caller's listener and the cache settings, and loads it at the bid price. "DefaultRewarded"
 * is made app-specific by suffixing the package name. Exceptions thrown while creating, wiring or
 * loading reach the listener as the SspAdapter's internal error.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

class RtbRewardedLoadTask(
    private val placementId: String,
    private val context: Context,
    private val price: Double,
    private val listener: CrackleAdListener,
    private val errorMapper: SspAdapter,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit
) {

    fun load() {
        runCatching {
            CrackleRtbRewardedAd(
                if (placementId == "DefaultRewarded") "DefaultRewarded_${context.packageName}" else placementId
            ).apply {
                setListener(
                    RtbRewardedListener(
                        listener,
                        context,
                        errorMapper,
                        this,
                        cacheTimeout,
                        adUnitId,
                        revenueCallback
                    )
                )
                // Load starts only after the listener is set.
                load(price)
            }
        }.onFailure {
            listener.onAdFailedToLoad(errorMapper.createInternalError())
        }
    }
}
