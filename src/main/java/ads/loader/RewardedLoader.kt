/*
 * Loads rewarded ads by walking a ranked list of SSPs for an ad unit. loadRewardedAd hands two
 * start lambdas to the dispatcher. loadFromSsps filters the configured SSPs, may run a bid round
 * first, and then starts non-bid SSPs in batches of parallelLoads through loadFromSsp. Every
 * failure path ends in loadWithError, which tries a fallback ad through SSP "13" and otherwise
 * schedules a full reload, at most twice. State shared between calls lives in AdConfig,
 * SspBlockList and AdRequestCounter, the last keyed by request id.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks as AdLoadDispatcher
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BannerFilter
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.BidResolver
import ads.fullscreen.SspBlockList
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.name
import tech.jalvalor.core_sdk.ssp.isBidSupported
import tech.jalvalor.core_sdk.ssp.isRewardedSupported

class RewardedLoader{

     /**
      * index counts the reloads done so far and travels through every later call as oldIndex.
      */
     fun loadRewardedAd(
        context: Context,
        adUnit: AdUnitInfo,
        adRequestId: String = System.currentTimeMillis().toString(),
        listener: CrackleAdListener? = null,
        rewardListener: CrackleUserRewardListener? = null,
        bidPrice: Double = 0.0,
        inAppBidding: Boolean = false,
        adLoaded: () -> Unit = {},
        index: Int = 0,
    ) {
        // The two starts differ only in the inAppBidding flag: the first forces it to false, the
        // second keeps the caller's value. Both begin at SSP position zero with an empty bid
        // context.
        AdLoadDispatcher.dispatch(adUnit, null, listener, inAppBidding, CrackleRewardedAd.cachedAds, {
            loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, false, adLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, index)
        }) {
            loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, index)
        }

        AdEventTracker.trackRequest(adUnit.adUnitId)
    }


     /**
      * Restarts the whole load with the reload counter raised by one.
      */
     fun retryLoad(
        context: Context,
        adUnit: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        bidPrice: Double,
        index: Int
    ) {
        loadRewardedAd(context, adUnit, adRequestId, listener, rewardListener, bidPrice, index = index + 1)
    }

    /**
     * index counts 200 ms polls made while no SSP qualifies. indexSsp is the ranked position where
     * the next batch starts. loadedWithScreenId marks that the bid round has run, and oldLoad
     * carries the error to report.
     */
    fun loadFromSsps(
        context: Context,
        adUnit: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        bidPrice: Double,
        inAppBidding: Boolean,
        adLoaded: () -> Unit,
        index: Int,
        indexSsp: Int,
        inAppBidObject: BidContext,
        loadedWithScreenId: Boolean,
        oldLoad: AdsError,
        oldIndex: Int
    ) {
        // SSP "13" is left out here; it is only used for fallback ads
        val sspMap = synchronized(AdConfig.sspMap) {
            // Keeps SSPs listed on the unit that can serve rewarded ads (or, after the bid round,
            // can bid), that pass the price check against the higher of the bid price and any won
            // bid, and that are not blocked. An empty result becomes null so the waiting branch
            // runs.
            AdConfig.sspMap.entries.filter { it.key in adUnit.sspIds && it.key != "13" }
                .filter { it.value.isRewardedSupported || (loadedWithScreenId && it.value.isBidSupported) }
                .filter {
                    BannerFilter.isEligible(
                        adUnit, it.key, maxOf(
                            bidPrice,
                            inAppBidObject.price
                        )
                    )
                }.filter { !SspBlockList.isBlocked(it.key, adUnit) }
                .ifEmpty { null }
        } ?: run {
            // No SSP qualifies yet, so poll every 200 ms. After 20 polls (about four seconds) give
            // up and report the last error.
            if (index < 20){
                AdConfig.handler.postDelayed({
                    loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, index + 1, indexSsp, inAppBidObject, loadedWithScreenId, oldLoad, oldIndex)
                }, 200)
            } else {
                loadWithError(
                    oldLoad, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded,
                    indexSsp, 0, 0.0, inAppBidObject, loadedWithScreenId, "", oldIndex, null
                )
            }
            return
        }

        // Bidding runs only for units that load one SSP at a time and have no winning bid yet.
        // Both callbacks re-enter with loadedWithScreenId set to true, so this branch is not taken
        // twice.
        if (adUnit.parallelLoads == 1 && inAppBidObject.sspName.isEmpty() && !loadedWithScreenId) {
            val bidSsps = sspMap.filter { it.value.isBidSupported }.map { it.value }.toMutableList()

            if (bidSsps.isNotEmpty()) {
                val sortedBids = BidPriceCalculator.rankSsps(bidSsps, adUnit, "", inAppBidObject, bidPrice)
                // A failed round re-enters with its error as the one to report. A won bid
                // re-enters with the bid context, so its SSP can be tried once the non-bid list
                // runs out.
                AdInfo.requestBids(context, sortedBids, adUnit, inAppBidding, { error: AdsError ->
                    loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, index, indexSsp, inAppBidObject, true, error, oldIndex)
                }) { bid: BidContext ->
                    loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, index, indexSsp, bid, true, oldLoad, oldIndex)
                }
                return
            }
        }

        // Only non-bid SSPs form the ranked list; a bid-capable SSP is reached through a won bid
        // further down.
        val list = BidPriceCalculator.rankSsps(sspMap.filter { !it.value.isBidSupported }.map { it.value }.toMutableList(), adUnit, adRequestId, inAppBidObject, bidPrice)

        val sspNames = list.joinToString("") { it.ssp.name }

        if (indexSsp < list.size) {
            // Starts one batch, skipping positions past the end. For example, with indexSsp 2,
            // parallelLoads 3 and five SSPs, positions 2, 3 and 4 start.
            for (i in indexSsp until indexSsp + adUnit.parallelLoads) {
                list.getOrNull(i)?.let {
                    loadFromSsp(it.ssp, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, i, list.size, it.price, inAppBidObject, loadedWithScreenId, sspNames, oldIndex, null)
                }
            }
        } else {
            // The non-bid list is exhausted, so load the SSP that won the bid if it is still in
            // the filtered map; otherwise report the failure.
            if (BidResolver.hasBid(inAppBidObject)) {
                sspMap.find { it.key == inAppBidObject.sspName }?.let {
                    loadFromSsp(it.value, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, indexSsp, list.size, inAppBidObject.price, inAppBidObject, loadedWithScreenId, sspNames, oldIndex, null)
                } ?: loadWithError(
                    oldLoad, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded,
                    indexSsp, 0, 0.0, inAppBidObject, loadedWithScreenId, "", oldIndex, null
                )
            } else {
                loadWithError(
                    oldLoad, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded,
                    indexSsp, 0, 0.0, inAppBidObject, loadedWithScreenId, "", oldIndex, null
                )
            }
        }
    }

    /**
     * Here index is this SSP's ranked position and indexSsp is the size of the ranked list.
     * adIdObject is non-null only on the fallback path from loadWithError.
     */
    fun loadFromSsp(
        ssp: SSP,
        context: Context,
        adUnit: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        bidPrice: Double,
        inAppBidding: Boolean,
        adLoaded: () -> Unit,
        index: Int,
        indexSsp: Int,
        oldLoad: Double,
        inAppBidObject: BidContext,
        loadedWithScreenId: Boolean,
        sspNames: String,
        oldIndex: Int,
        adIdObject: AdMetadata?
    ) {
        val sspAdId = BannerFilter.getAdId(ssp.name, adUnit)

        if (sspAdId.isNotEmpty() || adIdObject != null) {
            // An id from fallback metadata takes priority over the id configured for this SSP on
            // the unit.
            val adId = adIdObject?.adId ?: sspAdId

            // Fallback loads pass the six metadata params, while other loads pass the bid context
            // params. Load and price events come back through the two lambdas.
            ssp.loadRewardedAd(context, adId, RewardedAdListener(bidPrice, index, indexSsp, oldIndex, System.currentTimeMillis(), context, adRequestId, ssp.name, sspNames, adLoaded, adUnit, adIdObject, BidResolver.forSsp(inAppBidObject, ssp.name), listener, rewardListener, inAppBidding, loadedWithScreenId), RewardListenerWrapper(rewardListener), { logSspLoad(adUnit, ssp, adIdObject) }, { logSspPrice(adUnit, ssp, it) }, oldLoad, if (adIdObject == null) inAppBidObject.params else listOf(adIdObject.firstParam, adIdObject.secondParam, adIdObject.thirdParam, adIdObject.fourthParam, adIdObject.fifthParam, adIdObject.sixthParam), AdConfig.commonParams(), BannerFilter.getSspConfig(ssp.name, adUnit), AdConfig.buildTrackingInfo(context, ssp.name, sspAdId, bidPrice, sspNames), adUnit.settings, adUnit.adUnitId)

            // A non-bid SSP is blocked for this unit once requested, so the filter in loadFromSsps
            // leaves it out of later passes.
            if(!ssp.isBidSupported){
                SspBlockList.block(ssp.name, adUnit)
            }

            AdEventTracker.trackSspRequest(adUnit.adUnitId, ssp.name, inAppBidding)
        } else {
            // With one SSP per batch, move straight on to the next ranked position.
            if (adUnit.parallelLoads == 1) {
                loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, 0, index + 1, inAppBidObject, loadedWithScreenId, AdsErrors.internalError, oldIndex)
            } else {
                val error = AdsErrors.internalError

                // In parallel mode, each SSP that lacks an ad id adds to a per-request counter.
                // For example, two SSPs with parallelLoads 3 give a target of min(2, 3) = 2, and
                // only the call that reaches the target clears the counter and reports the error.
                AdRequestCounter.increment(adRequestId)

                if (AdRequestCounter.count(adRequestId) == minOf(
                        indexSsp,
                        adUnit.parallelLoads
                    )) {
                    AdRequestCounter.remove(adRequestId)

                    loadWithError(error, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, index, indexSsp, oldLoad, inAppBidObject, loadedWithScreenId, sspNames, oldIndex, null)
                }
            }
        }
    }

    fun loadWithError(
        error: AdsError,
        context: Context,
        adUnit: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        bidPrice: Double,
        inAppBidding: Boolean,
        adLoaded: () -> Unit,
        index: Int,
        indexSsp: Int,
        oldLoad: Double,
        inAppBidObject: BidContext,
        loadedWithScreenId: Boolean,
        sspNames: String,
        oldIndex: Int,
        adIdObject: AdMetadata?
    ) {
        // Without fallback metadata, look up a fallback ad for the higher of the bid price and the
        // unit floor. For example, a bid of 0.5 with a floor of 1.2 looks up 1.2. The ad is then
        // loaded through SSP "13" if that SSP is configured.
        if (adIdObject == null) {
            BannerFilter.findFallbackAd(adUnit, maxOf(bidPrice, adUnit.floorPrice))?.let { adId ->
                val crackleAdPex = synchronized(AdConfig.sspMap) {
                    AdConfig.sspMap["13"]
                }
                if (crackleAdPex != null) {
                    loadFromSsp(crackleAdPex, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, index, indexSsp, oldLoad, inAppBidObject, loadedWithScreenId, sspNames, oldIndex, adId)
                    // A started fallback ends this path, so no reload is scheduled and no error is
                    // sent.
                    return
                }
            }
        }

        // The counter goes 0, 1, 2, and a call at 2 schedules nothing, so there are at most two
        // reloads. The delay is taken for the next attempt number.
        if (AdConfig.isRetryEnabled(adUnit) && oldIndex < 2) {
            AdConfig.handler.postDelayed({ retryLoad(context, adUnit, adRequestId, listener, rewardListener, bidPrice, oldIndex) }, AdConfig.retryDelay(oldIndex + 1))
        }

        // The listener hears of the failure only for in-app bidding loads, even when a reload is
        // scheduled.
        if (inAppBidding && listener != null) {
            listener.onAdFailedToLoad(error)
        }
    }

    /**
     * Called through the price lambda handed to the SSP in loadFromSsp.
     */
    private fun logSspPrice(adUnit: AdUnitInfo, ssp: SSP, price: Double) {
        AdEventTracker.trackSspPrice(adUnit.adUnitId, price, ssp.name)
    }

    /**
     * Called through the load lambda handed to the SSP in loadFromSsp, along with any fallback
     * metadata.
     */
    private fun logSspLoad(adUnit: AdUnitInfo, ssp: SSP, adIdObject: AdMetadata?) {
        AdEventTracker.trackSspLoaded(adUnit.adUnitId, adIdObject, ssp.name)
    }
}
