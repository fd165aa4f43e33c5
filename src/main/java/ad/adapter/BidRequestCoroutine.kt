package ad.adapter

import android.content.Context
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import tech.jalvalor.core_sdk.core.AdFormat as u1_2
import tech.jalvalor.core_sdk.core.CrackleInAppListener as w1

internal class BidRequestCoroutine(
    private val adKey: String,
    private val price: Double,
    private val adUnit: u1_2,
    private val isBanner: Boolean,
    private val adUnitMapper: MBridgeSsp,
    private val bidResult: w1,
    private val placementId: String,
    private val context: Context
) {

    suspend fun requestBid() {
        try {
            // adKey must be exactly two parts joined by "~", e.g. "a~b"; any other shape skips
            // bidding and fails below.
            val bidKeys = adKey.split("~")
            if (bidKeys.size == 2) {
                // The default manager bids without a size; the price goes out in its string form,
                // so 1.5 is sent as "1.5".
                var manager = BidManager(
                    bidKeys[0], bidKeys[1],
                    "$price"
                )
                // Banner formats bid with their size
                if (adUnit is u1_2.B || adUnit is u1_2.U ||
                    adUnit is u1_2.LB || adUnit is u1_2.LU ||
                    adUnit == u1_2.RB || adUnit == u1_2.RU ||
                    adUnit == u1_2.LeB || adUnit == u1_2.LeU ||
                    adUnit is u1_2.AB || adUnit is u1_2.AU ||
                    adUnit is u1_2.CB || adUnit is u1_2.CU
                ) {
                    // isBanner forces the 320 by 50 size; otherwise the size comes from the mapper
                    // for this format.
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
                manager.setBidListener(
                    BidListenerAdapter(
                        adUnit = adUnitMapper,
                        bidCallback = adUnit,
                        bidResult = bidResult,
                        placementId = placementId,
                        context = context
                    )
                )
                // Results arrive through the listener, so returning here skips the failure report.
                manager.bid()
                return
            }
        } catch (e: Throwable) {
            // Falls through to the failure report below
        }
        // Reached on a malformed key or any thrown error; the format flag is cleared before the
        // error is reported.
        adUnitMapper.setFormatFlag(adUnit, false)
        bidResult.zzbf(adUnitMapper.createInternalError())
    }
}
