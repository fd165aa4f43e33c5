/*
 * Loads an app-open ad for an ad unit by picking eligible SSPs from the shared AdConfig.sspMap. It
 * either runs a bid round first or requests ads from a window of slots, then falls back to a held
 * winning bid. The companion entry point passes its continuations to AdLoadCallbacks.load, and
 * every path ends in loadFromSsps on CrackleAppOpenAd.adRequestLoader. That method polls, bids or
 * dispatches to loadFromSsp, which starts an SSP request, advances to the next slot, or counts
 * parallel failures per adRequestId in AdRequestCounter. Failures reach notifyAdFailed, which may
 * schedule delayed retries that restart at loadAppOpenAd with retry incremented.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BannerFilter
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.BidResolver
import ads.fullscreen.SspBlockList
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.name

class AppOpenAdLoader {

    companion object {
        /**
         * Hands AdLoadCallbacks two continuations: the first reloads with isBid forced false, the
         * second keeps the caller's isBid. Both start at poll index 0 and slot offset 0 with an
         * empty BidContext. The request is tracked after this hand-off whatever the callbacks
         * decide.
         */
        fun loadAppOpenAd(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdListener? = null,
            bidPrice: Double = 0.0,
            isBid: Boolean = false,
            onAdLoaded: () -> Unit = {},
            retry: Int = 0
        ) {
            AdLoadCallbacks.load(adUnitInfo, null, listener, isBid, CrackleAppOpenAd.adCache,
                { loadAdWithoutBid(context, adUnitInfo, adRequestId, listener, bidPrice, onAdLoaded, retry) },
                { retryLoadAdWithoutBid(context, adUnitInfo, adRequestId, listener, bidPrice, isBid, onAdLoaded, retry) }
            )
            AdEventTracker.trackRequest(adUnitInfo.adUnitId)
        }

        /**
         * Passing isBid false here means notifyAdFailed on this path never calls
         * listener.onAdFailedToLoad.
         */
        private fun loadAdWithoutBid(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdListener?, bidPrice: Double, onAdLoaded: () -> Unit, retry: Int,
        ) {
            CrackleAppOpenAd.adRequestLoader.loadFromSsps(
                context,
                adUnitInfo, adRequestId, listener, bidPrice,
                false, onAdLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, retry
            )
        }

        private fun retryLoadAdWithoutBid(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdListener?, bidPrice: Double, isBid: Boolean, onAdLoaded: () -> Unit, retry: Int,
        ) {
            CrackleAppOpenAd.adRequestLoader.loadFromSsps(
                context,
                adUnitInfo, adRequestId, listener, bidPrice,
                isBid, onAdLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, retry
            )
        }

        /**
         * Re-enters loadFromSsps with isBidRequest true, so the bid round is not started again,
         * and with the bid error as the error finally reported.
         */
        private fun onBidFailed(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isBid: Boolean,
            onAdLoaded: () -> Unit,
            index: Int,
            maxIndex: Int,
            bidContext: BidContext,
            retry: Int,
            it: AdsError,
        ) {
            CrackleAppOpenAd.adRequestLoader.loadFromSsps(
                context,
                adUnitInfo, adRequestId, listener, bidPrice,
                isBid, onAdLoaded, index, maxIndex, bidContext, true, it, retry
            )
        }

        /**
         * Re-enters with the returned BidContext; its price can raise the eligibility threshold,
         * since filtering uses max(bidPrice, bidContext.price).
         */
        private fun onBidLoaded(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            isBid: Boolean,
            onAdLoaded: () -> Unit,
            index: Int,
            maxIndex: Int,
            adsError: AdsError,
            retry: Int,
            it: BidContext,
        ) {
            CrackleAppOpenAd.adRequestLoader.loadFromSsps(
                context,
                adUnitInfo, adRequestId, listener, bidPrice,
                isBid, onAdLoaded, index, maxIndex, it, true, adsError, retry
            )
        }
    }

    /**
     * index counts polling attempts, while maxIndex is the offset of the next slot to dispatch in
     * the built slot list.
     */
    fun loadFromSsps(
        context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
        listener: CrackleAdListener?, bidPrice: Double, isBid: Boolean, onAdLoaded: () -> Unit,
        index: Int, maxIndex: Int,
        bidContext: BidContext, isBidRequest: Boolean, error: AdsError, retry: Int,
    ) {
        // The snapshot is taken under the sspMap lock and is null when no SSP passes every filter.
        // During a bid follow-up, bid-capable SSPs qualify even without app-open support, and SSPs
        // already blocked for this unit are dropped.
        val availableSsps = synchronized(AdConfig.sspMap) {
            AdConfig.sspMap.entries
                .filter { it.key in adUnitInfo.networks && it.key != "13" }
                .filter { it.value.isAppOpenSupported() || (isBidRequest && it.value.isBidSupported()) }
                .filter { BannerFilter.isEligible(adUnitInfo, it.key, max(bidPrice, bidContext.price)) }
                .filter { !SspBlockList.isBlocked(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }
        }
        // With a 200 ms delay and index starting at 0, polling lasts about 4 seconds before the
        // carried error is reported.
        if (availableSsps == null) {
            // No SSP ready yet: poll again up to 20 times before giving up
            if (index < 20) AdConfig.handler.postDelayed({
                loadFromSsps(context, adUnitInfo, adRequestId, listener, bidPrice, isBid, onAdLoaded, index + 1, maxIndex, bidContext, isBidRequest, error, retry)
            }, 200)
            else notifyAdFailed(error, context, adUnitInfo, adRequestId, listener, bidPrice, isBid, retry)
            return
        }

        // Single-slot ad units run a bidding round first
        if (adUnitInfo.parallelCount == 1 && bidContext.sspKey.isEmpty() && !isBidRequest) {
            // Only bid-capable SSPs enter the bid round; its outcome comes back through
            // onBidFailed or onBidLoaded with isBidRequest true.
            val adSsps = availableSsps
                .filter { it.value.isBidSupported() }
                .map { it.value }
                .toMutableList()
            if (adSsps.isNotEmpty()) {
                BidPriceCalculator.buildSlots(adSsps, adUnitInfo, "", bidContext, bidPrice).let { adRequests ->
                    AdInfo.requestBids(context, adRequests, adUnitInfo, isBid,
                        { bidError -> onBidFailed(context, adUnitInfo, adRequestId, listener, bidPrice, isBid, onAdLoaded, index, maxIndex, bidContext, retry, bidError) },
                        { bid -> onBidLoaded(context, adUnitInfo, adRequestId, listener, bidPrice, isBid, onAdLoaded, index, maxIndex, error, retry, bid) }
                    )
                }
                return
            }
        }

        // Only non-bid SSPs become waterfall slots; bid-capable ones are reached only through the
        // winning bidContext branch below.
        val adRequests = availableSsps
            .filter { !it.value.isBidSupported() }
            .map { it.value }
            .toMutableList()
            .let { BidPriceCalculator.buildSlots(it, adUnitInfo, adRequestId, bidContext, bidPrice) }
        // SSP names are concatenated with no separator and forwarded as slotNames.
        val filledAdsInfo = adRequests.joinToString("", transform = { it.ssp.name })
        // Dispatches slots maxIndex up to maxIndex + parallelCount - 1, skipping indexes past the
        // end. Example: 5 slots, parallelCount 2, maxIndex 0 dispatches slots 0 and 1, each told
        // the total of 5 as its maxIndex.
        if (maxIndex < adRequests.size) {
            for (index in maxIndex until maxIndex + adUnitInfo.parallelCount) {
                adRequests.getOrNull(index)?.also {
                    CrackleAppOpenAd.adRequestLoader.loadFromSsp(
                        it.ssp,
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBid,
                        onAdLoaded,
                        index,
                        adRequests.size,
                        it.price,
                        bidContext,
                        isBidRequest,
                        filledAdsInfo,
                        retry
                    )
                }
            }
            return
        } else if (BidResolver.hasBid(bidContext)) {
            // Once every slot is used, a held bid loads from its winning SSP at the bid price; if
            // that SSP is no longer available, control falls through to failure.
            availableSsps.find { it.key == bidContext.sspKey }?.value?.let {
                CrackleAppOpenAd.adRequestLoader.loadFromSsp(
                    it,
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBid,
                    onAdLoaded,
                    maxIndex,
                    adRequests.size,
                    bidContext.price,
                    bidContext,
                    isBidRequest,
                    filledAdsInfo,
                    retry
                )
                return
            }
        }
        // Reached when the slots are exhausted and no usable bid remains.
        notifyAdFailed(error, context, adUnitInfo, adRequestId, listener, bidPrice, isBid, retry)
    }

    fun loadFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        isBid: Boolean,
        onAdLoaded: () -> Unit,
        index: Int,
        maxIndex: Int,
        slotPrice: Double,
        bidContext: BidContext,
        isBidRequest: Boolean,
        slotNames: String,
        retry: Int,
    ) {
        // An empty placement id means this SSP has nothing configured for the unit, so the else
        // branches decide how to continue.
        val adId = BannerFilter.placementId(ssp.name, adUnitInfo)
        if (adId.isNotEmpty()) {
            // The show params receive the SSP-specific context, while the request itself is sent
            // with the original context's token.
            val newBidContext = BidResolver.forSsp(bidContext, ssp.name)
            val startTime = System.currentTimeMillis()
            ssp.loadAppOpenAd(context, adId, AppOpenShowParams(
                bidPrice, index, maxIndex, retry, startTime, context, adRequestId, ssp.name, slotNames, onAdLoaded, adUnitInfo, newBidContext, listener, isBid,
                isBidRequest
            ), {
                AdEventTracker.trackSspResponse(adUnitInfo.adUnitId, null, ssp.name)
            }, {
                AdEventTracker.trackSspResponse(adUnitInfo.adUnitId, it, ssp.name)
            }, slotPrice, bidContext.token, AdConfig.sessionData(), BannerFilter.placementParams(ssp.name, adUnitInfo), AdConfig.requestData(context, ssp.name, adId, bidPrice, slotNames), adUnitInfo.settings, adUnitInfo.adUnitId)
            // Non-bid SSPs are added to SspBlockList after one request, which the isBlocked filter
            // in loadFromSsps checks on later passes.
            if (!ssp.isBidSupported())
                SspBlockList.block(ssp.name, adUnitInfo)
            AdEventTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, isBid)
        } else if (adUnitInfo.parallelCount == 1) {
            // A single-slot unit moves to the next slot: index + 1 becomes the slot offset and
            // polling restarts at 0.
            loadFromSsps(
                context, adUnitInfo, adRequestId, listener, bidPrice, isBid, onAdLoaded, 0, index + 1, bidContext, isBidRequest, AdsErrors.internalError, retry
            )
        } else {
            val adsError = AdsErrors.internalError
            AdRequestCounter.increment(adRequestId)
            // Fail only once every parallel slot of this request has failed
            if (AdRequestCounter.count(adRequestId) == min(maxIndex, adUnitInfo.parallelCount)) {
                // The counter is cleared before reporting, so it cannot trigger again. Example: 3
                // slots with parallelCount 2 fail once the count reaches min(3, 2) = 2.
                AdRequestCounter.clear(adRequestId)
                notifyAdFailed(adsError, context, adUnitInfo, adRequestId, listener, bidPrice, isBid, retry)
            }
        }
    }

    /**
     * Retries are scheduled only while retry is 0 or 1, so at most two follow-up loads happen. The
     * listener is told only when isBid is true, and retries pass isBid false, so a retry's failure
     * is never reported to it.
     */
    fun notifyAdFailed(
        error: AdsError, context: Context, adUnitInfo: AdUnitInfo,
        adRequestId: String, listener: CrackleAdListener?, bidPrice: Double, isBid: Boolean, retry: Int,
    ) {
        if (AdConfig.isRetryEnabled(adUnitInfo) && retry < 2) AdConfig.handler.postDelayed(
            { retryLoad(context, adUnitInfo, adRequestId, listener, bidPrice, retry) }, AdConfig.retryDelay(retry + 1)
        )
        if (isBid) listener?.onAdFailedToLoad(error)
    }

    /**
     * The same adRequestId is reused, and retry + 1 is what eventually stops scheduling in
     * notifyAdFailed.
     */
    private fun retryLoad(
        context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
        bidPrice: Double, retry: Int,
    ) {
        loadAppOpenAd(context, adUnitInfo, adRequestId, listener, bidPrice, false, {}, retry + 1)
    }
}
