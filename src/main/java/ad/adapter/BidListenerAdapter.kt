/*
 * Turns the outcome of one bid request into a report to a CrackleInAppListener. A priced response
 * becomes a BidContext passed to zzbv. A failure, or a response without a price, clears the format
 * flag on the MBridgeSsp and passes an AdsError with code -1 to zzbf.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidResponsed
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.CrackleInAppListener

/**
 * A common bid listener [BidListennning] shared by the different ad types. Used
 *  for callbacks when the bid request completes.
 */
internal class BidListenerAdapter(
    private val adUnit: MBridgeSsp,
    private val bidCallback: AdFormat,
    private val bidResult: CrackleInAppListener,
    private val placementId: String,
    private val context: Context
) : BidListennning {
    override fun onFailed(reason: String?) {
        adUnit.setFormatFlag(bidCallback, false)
        bidResult.zzbf(AdsError(-1, reason ?: ""))
    }

    override fun onSuccessed(responsed: BidResponsed?) {
        // If the response or its price is null, the chain yields null and the run block below
        // treats the result as no bid.
        responsed?.price?.toDouble()?.let { price ->
            val expiry = System.currentTimeMillis() +
                    3000000
            val token = responsed.bidToken
            bidResult.zzbv(
                BidContext(
                    price,
                    expiry,
                    "5",
                    token,
                    placementId,
                    true
                )
            )
        } ?: run {
            adUnit.setFormatFlag(bidCallback, false)
            // responsed is null here when no response arrived at all, so the loss notice is sent
            // only for a response that came back without a price.
            responsed?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            bidResult.zzbf(AdsError(-1, "Has no bid"))
        }
    }
}
