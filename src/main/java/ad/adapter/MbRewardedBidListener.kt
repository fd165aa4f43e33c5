/*
 * Stands between a Mintegral bid rewarded handler and the caller's listener and acts only on load
 * results. A success caches the handler under format R, reports revenue and forwards the load. A
 * failure clears the rewarded loading flag and the video cache before forwarding the error.
 * Display, show failure, click and dismiss events are ignored.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import ad.adapter.MBridgeSsp as Env

class MbRewardedBidListener(
    private val handler: MBBidRewardVideoHandler,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: Env,
    private val timeoutMs: Int,
    private val unitId: String,
    private val onRevenue: (Double) -> Unit,
) : CrackleAdListener {
    override fun onAdLoaded(price: Double) {
        AdRegistry.cacheAd(
            context.applicationContext,
            "5",
            AdFormat.R,
            handler,
            if (timeoutMs <= 0) 230 else timeoutMs,
            unitId,
            CrackleAd(this.price, 0, 0)
        )
        // The price argument is ignored in favour of the constructor price, and revenue is that
        // price over 1000, so 4.0 reports 0.004.
        onRevenue(this.price / 1000)
        listener.onAdLoaded(this.price)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        AdStateHolder.rewardedLoading.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(adsError)
    }

    override fun onAdDisplayed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
}
