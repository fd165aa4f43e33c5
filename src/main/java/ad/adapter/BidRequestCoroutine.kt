/*
 * Starts one bid request from an adKey that holds two ids separated by "~", together with the
 * given price. Banner-type formats get a BidManager built from BannerBidRequestParams, and other
 * formats use the plain constructor. The result arrives later through BidListenerAdapter. A
 * malformed key or any thrown error reports a failure at once.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener

internal class BidRequestCoroutine(
    private val adKey: String,
    private val price: Double,
    private val adUnit: AdFormat,
    private val isBanner: Boolean,
    private val adUnitMapper: MBridgeSsp,
    private val bidResult: CrackleInAppListener,
    private val placementId: String,
    private val context: Context
) {

    suspend fun requestBid() {
        try {
            // A key such as "a~b" gives two parts; a key such as "a" or "a~b~c" skips the request
            // and reaches the failure report.
            val bidKeys = adKey.split("~")
            if (bidKeys.size == 2) {
                var manager = BidManager(
                    bidKeys[0], bidKeys[1],
                    "$price"
                )
                // Banner formats bid with their size
                if (adUnit is AdFormat.B || adUnit is AdFormat.U ||
                    adUnit is AdFormat.LB || adUnit is AdFormat.LU ||
                    adUnit == AdFormat.RB || adUnit == AdFormat.RU ||
                    adUnit == AdFormat.LeB || adUnit == AdFormat.LeU ||
                    adUnit is AdFormat.AB || adUnit is AdFormat.AU ||
                    adUnit is AdFormat.CB || adUnit is AdFormat.CU
                ) {
                    // isBanner replaces the format's own size with a fixed 320 by 50; otherwise
                    // MBridgeSsp.toBannerSize supplies the width and height.
                    if (isBanner) {
                        manager = BidManager(
                            BannerBidRequestParams(
                                bidKeys[0],
                                bidKeys[1],
                                "$price",
                                320,
                                50
                            )
                        )
                    } else {
                        val bannerSize = adUnitMapper.toBannerSize(adUnit)
                        manager = BidManager(
                            BannerBidRequestParams(
                                bidKeys[0],
                                bidKeys[1],
                                "$price",
                                bannerSize.width,
                                bannerSize.height
                            )
                        )
                    }
                }
                // The listener gets this format so that BidListenerAdapter can clear the same
                // format flag when the bid fails.
                manager.setBidListener(
                    BidListenerAdapter(
                        adUnit = adUnitMapper,
                        bidCallback = adUnit,
                        bidResult = bidResult,
                        placementId = placementId,
                        context = context
                    )
                )
                manager.bid()
                // Returning here keeps a request that has started from also reaching the failure
                // report below.
                return
            }
        } catch (e: Throwable) {
            // Falls through to the failure report below
        }
        // Reached for a key without exactly two parts, or when building or starting the bid
        // throws; the format flag is cleared before the error is passed on.
        adUnitMapper.setFormatFlag(adUnit, false)
        bidResult.zzbf(adUnitMapper.createInternalError())
    }
}
