package ad.adapter

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/*
 * Mintegral's full-screen loads from a bid: each takes the bid token and the "<placementId>~<unitId>"
 * key of the placement, loads through the SDK's bid handler and reports through its listener, which
 * caches the handler (for timeout seconds, under the Crackle ad unit id placement). A key without
 * two parts or a token that is not text fails the load at once and frees the format.
 */

/**
 * Starts a load from the bid token through [start] (placement id, unit id, token); a bad key or
 * token, or a throw while starting, frees the format's [busy] flag and fails the load.
 */
private inline fun loadFromBid(
    adKey: String,
    bidToken: Any,
    busy: AtomicBoolean,
    listener: CrackleAdListener,
    ssp: MBridgeSsp,
    start: (placementId: String, unitId: String, token: String) -> Unit,
) {
    try {
        val ids = adKey.split("~")
        if (ids.size == 2 && bidToken is String) {
            start(ids[0], ids[1], bidToken)
            return
        }
    } catch (_: Throwable) {
    }
    busy.set(false)
    listener.onAdFailedToLoad(ssp.createInternalError())
}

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
    fun load() = loadFromBid(adKey, bidToken, AdStateHolder.interstitialBusy, listener, ssp) { placementId, unitId, token ->
        val handler = MBBidNewInterstitialHandler(context, placementId, unitId)
        handler.setInterstitialVideoListener(
            RevenueInterstitialListener(price, context, ssp, handler, timeout, placement, onRevenue, listener)
        )
        handler.loadFromBid(token)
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
    fun load() = loadFromBid(adKey, bidToken, AdStateHolder.rewardedBusy, listener, ssp) { placementId, unitId, token ->
        val handler = MBBidRewardVideoHandler(context, placementId, unitId)
        bindRewardListener(
            handler,
            MbRewardedBidListener(handler, listener, price, context, ssp, timeout, placement, onRevenue),
            NoOpUserRewardListener()
        )
        handler.loadFromBid(token)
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
    fun load() = loadFromBid(adKey, bidToken, AdStateHolder.appOpenBusy, listener, ssp) { placementId, unitId, token ->
        val handler = MBSplashHandler(placementId, unitId)
        handler.setSplashLoadListener(
            MintegralSplashLoadListener(price, context, ssp, handler, token, timeout, placement, onRevenue, listener)
        )
        handler.preLoadByToken(token)
    }
}
