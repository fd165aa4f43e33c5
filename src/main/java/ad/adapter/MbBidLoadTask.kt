/*
 * Starts an MBridge bid-based native load for one placement and passes its result to a
 * CrackleAdViewAdListener through MbNativeAdListener. The placement string must split into exactly
 * two ids, and the bid response must be a String. If either check fails, or any step throws, the
 * listener receives the internal error from the MBridgeSsp instance instead of a load.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.out.MBBidNativeHandler
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class MbBidLoadTask(
    private val placementId: String,
    private val bidResponse: Any,
    private val context: Context,
    private val listener: CrackleAdViewAdListener,
    private val errorMapper: MBridgeSsp,
    private val price: Double,
    private val adUnit: AdFormat,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) {

    fun load() {
        runCatching {
            // Placement is given as "<placementId>~<unitId>"
            val ids = placementId.split("~")
            // A placement with no "~", or with more than one such as "a~b~c", takes the failure
            // branch.
            if(ids.size == 2 && bidResponse is String) {
                val properties = MBBidNativeHandler.getNativeProperties(ids[0], ids[1])
                val handler = MBBidNativeHandler(properties, context)
                handler.setAdListener(
                    MbNativeAdListener(
                    listener,
                    handler,
                    price,
                    context,
                    errorMapper,
                    adUnit,
                    cacheTimeout,
                    adUnitId,
                    revenueCallback,
                    impressionCallback
                )
                )
                // The listener is attached first because bidLoad reports its outcome through it.
                handler.bidLoad(bidResponse)
            }
            else
                listener.onAdFailedToLoad(errorMapper.createInternalError())
        }.onFailure {
            listener.onAdFailedToLoad(errorMapper.createInternalError())
        }
    }
}
