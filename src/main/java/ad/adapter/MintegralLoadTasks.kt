package ad.adapter

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/*
 * Mintegral's full-screen loads from a bid: each takes the bid token and the "<placementId>~<unitId>"
 * key of the placement, loads through the SDK's bid handler and reports through its listener, which
 * caches the handler (for timeout seconds, under the Crackle ad unit id placement). A key without
 * two parts or a token that is not text fails the load at once and frees the format.
 */

/** An interstitial from a Mintegral bid. */
internal class LoadInterstitialTask(
    private val price: Double,
    private val timeout: Int,
    private val context: Context,
    private val bidToken: Any,
    private val adKey: String,
    private val placement: String,
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val ssp: MBridgeSsp,
) {
    fun load() {
        try {
            val ids = adKey.split("~")
            if (ids.size == 2 && bidToken is String) {
                val handler = MBBidNewInterstitialHandler(context, ids[0], ids[1])
                handler.setInterstitialVideoListener(
                    RevenueInterstitialListener(price, context, ssp, handler, timeout, placement, onRevenue, listener)
                )
                handler.loadFromBid(bidToken)
                return
            }
        } catch (_: Throwable) {
        }
        AdStateHolder.interstitialBusy.set(false)
        listener.onAdFailedToLoad(ssp.createInternalError())
    }
}

/** A rewarded ad from a Mintegral bid; rewards are not passed on before the show. */
internal class LoadRewardedTask(
    private val price: Double,
    private val timeout: Int,
    private val context: Context,
    private val bidToken: Any,
    private val adKey: String,
    private val placement: String,
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val ssp: MBridgeSsp,
) {
    fun load() {
        try {
            val ids = adKey.split("~")
            if (ids.size == 2 && bidToken is String) {
                val handler = MBBidRewardVideoHandler(context, ids[0], ids[1])
                bindRewardListener(
                    handler,
                    MbRewardedBidListener(handler, listener, price, context, ssp, timeout, placement, onRevenue),
                    NoOpUserRewardListener()
                )
                handler.loadFromBid(bidToken)
                return
            }
        } catch (_: Throwable) {
        }
        AdStateHolder.rewardedBusy.set(false)
        listener.onAdFailedToLoad(ssp.createInternalError())
    }
}

/** An app-open (splash) ad from a Mintegral bid; the token is cached with it for the show. */
internal class LoadAppOpenTask(
    private val price: Double,
    private val timeout: Int,
    private val context: Context,
    private val bidToken: Any,
    private val adKey: String,
    private val placement: String,
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val ssp: MBridgeSsp,
) {
    fun load() {
        try {
            val ids = adKey.split("~")
            if (ids.size == 2 && bidToken is String) {
                val handler = MBSplashHandler(ids[0], ids[1])
                handler.setSplashLoadListener(
                    MintegralSplashLoadListener(price, context, ssp, handler, bidToken, timeout, placement, onRevenue, listener)
                )
                handler.preLoadByToken(bidToken)
                return
            }
        } catch (_: Throwable) {
        }
        AdStateHolder.appOpenBusy.set(false)
        listener.onAdFailedToLoad(ssp.createInternalError())
    }
}
