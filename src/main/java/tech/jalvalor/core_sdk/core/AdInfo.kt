package tech.jalvalor.core_sdk.core

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdRequestSlot
import ads.fullscreen.BannerFilter
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError

/**
 * The in-app auction of one request: every bidding SSP is asked for a bid at its slot price, and
 * the highest bid wins once all have answered (or after BID_TIMEOUT_MS, with what came in). The
 * result arrives on the main thread, exactly once: onSuccess with the winning bid, or onFailure
 * when nobody bid.
 */
object AdInfo {

    private const val BID_TIMEOUT_MS = 3_000L

    fun load(
        context: Context,
        adsList: List<AdRequestSlot>,
        adUnitInfo: AdUnitInfo,
        isExternalBiddingAds: Boolean,
        onFailure: (AdsError) -> Unit,
        onSuccess: (BidContext) -> Unit,
    ) {
        if (adsList.isEmpty()) {
            AdConfig.handler.post { onFailure(AdsErrors.noFill) }
            return
        }
        val done = AtomicBoolean(false)
        val bids = mutableListOf<BidContext>()
        var lastError: AdsError = AdsErrors.noFill
        var answers = 0

        fun finish() {
            if (done.getAndSet(true)) return
            val best = synchronized(bids) { bids.maxByOrNull { it.price } }
            if (best != null) onSuccess(best) else onFailure(lastError)
        }

        val format = AdFormat.fromName(adUnitInfo.format) ?: AdFormat.I
        adsList.forEach { slot ->
            val listener = object : CrackleInAppListener {
                override fun zzbv(bid: BidContext) = answer { synchronized(bids) { bids.add(bid) } }

                override fun zzbf(error: AdsError) = answer { lastError = error }

                private fun answer(record: () -> Unit) {
                    AdConfig.handler.post {
                        record()
                        answers += 1
                        if (answers == adsList.size) finish()
                    }
                }
            }
            slot.ssp.getBid(
                context,
                BannerFilter.sspKey(slot.ssp.getName(), adUnitInfo),
                format,
                slot.price,
                false,
                adUnitInfo.adUnitId,
                listener,
            )
        }
        AdConfig.handler.postDelayed({ finish() }, BID_TIMEOUT_MS)
    }

    fun requestBids(
        context: Context, adsList: List<AdRequestSlot>, adUnitInfo: AdUnitInfo, isExternalBiddingAds: Boolean,
        onFailure: (AdsError) -> Unit, onSuccess: (BidContext) -> Unit,
    ) = load(context, adsList, adUnitInfo, isExternalBiddingAds, onFailure, onSuccess)

    fun loadAll(
        context: Context, adsList: List<AdRequestSlot>, adUnitInfo: AdUnitInfo, isExternalBiddingAds: Boolean,
        onFailure: (AdsError) -> Unit, onSuccess: (BidContext) -> Unit,
    ) = load(context, adsList, adUnitInfo, isExternalBiddingAds, onFailure, onSuccess)

    fun loadBids(
        context: Context, adsList: List<AdRequestSlot>, adUnitInfo: AdUnitInfo, isExternalBiddingAds: Boolean,
        onFailure: (AdsError) -> Unit, onSuccess: (BidContext) -> Unit,
    ) = load(context, adsList, adUnitInfo, isExternalBiddingAds, onFailure, onSuccess)
}
