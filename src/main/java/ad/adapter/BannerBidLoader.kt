/*
 * Loads a bidded banner by building a Mintegral banner view from two ids packed in the key string
 * and feeding it the bid response. A MintegralBannerListener is attached to the view before the
 * load, carrying the price, resolved size, config, type, mediation id and both callbacks. Any
 * rejected input or thrown error ends in one load-failure report to the ad listener.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.out.MBBannerView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class BannerBidLoader(
    private val bidPrice: Double,
    private val bannerType: Int,
    private val context: Context,
    private val bidResponse: Any,
    private val bidKeys: String,
    private val mediationId: String,
    private val impressionCallback: () -> Unit,
    private val paidEventCallback: (Double) -> Unit,
    private val bannerConfig: AdFormat,
    private val adListener: CrackleAdViewAdListener,
    private val sizeProvider: MBridgeSsp
) {

    fun load() {
        try {
            // the keys hold two ids joined by "~"
            val keys = bidKeys.split("~")
            // Only a key string that splits into exactly two parts goes on, e.g. "a~b" gives ids
            // "a" and "b"; "a~b~c" or a non-String response falls through to the failure report.
            if (keys.size == 2 && bidResponse is String) {
                val view = MBBannerView(context)
                val size = sizeProvider.toBannerSize(bannerConfig)

                view.setRefreshTime(0)
                view.init(size, keys[0], keys[1])
                view.setBannerAdListener(
                    MintegralBannerListener(
                        view,
                        adListener,
                        context,
                        bidPrice,
                        size,
                        sizeProvider,
                        bannerConfig,
                        bannerType,
                        mediationId,
                        paidEventCallback,
                        impressionCallback
                    )
                )

                view.loadFromBid(bidResponse)
                // Returning here skips the failure report, so success reaches the listener only
                // through the banner listener.
                return
            }
        } catch (e: Throwable) {
            // any failure is reported as a load error below
        }
        // Reached when the checks fail or any Throwable was caught.
        adListener.onAdFailedToLoad(sizeProvider.createInternalError())
    }
}
