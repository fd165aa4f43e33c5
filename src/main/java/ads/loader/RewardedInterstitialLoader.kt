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
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.isBidSupported
import tech.jalvalor.core_sdk.ssp.isRewardedInterstitialSupported
import tech.jalvalor.core_sdk.ssp.name

/**
 * Loads rewarded interstitials the way RewardedLoader loads rewarded ads: the unit's SSPs that
 * serve the format (polled 20 times, 200 ms apart, until one is up), a bidding round for
 * one-at-a-time units, then the waterfall in rounds of parallelCount, the bid's SSP after it, a
 * house bid through SSP "13", and at most two later tries. The listener hears a failure only when
 * inAppBidding is set.
 */
class RewardedInterstitialLoader {

    companion object {
        /** This format's "a load was asked" flag. */
        val requestState = AtomicBoolean(false)

        fun loadRewardedInterstitialAd(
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
            AdLoadCallbacks.load(adUnit, null, listener, inAppBidding, requestState, {
                loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, false, adLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, index)
            }) {
                loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, 0, 0, BidContext(), false, AdsErrors.internalError, index)
            }
            AdEventTracker.trackRequest(adUnit.adUnitId)
        }

        /** polls counts the waits for an SSP; slot is the waterfall place to start at. */
        fun loadFromSsps(
            context: Context, adUnit: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?, bidPrice: Double, inAppBidding: Boolean, adLoaded: () -> Unit,
            polls: Int, slot: Int, bid: BidContext, bidDone: Boolean, error: AdsError, retry: Int,
        ) {
            val eligible = synchronized(AdConfig.sspMap) {
                AdConfig.sspMap.entries
                    .filter { it.key in adUnit.sspIds && it.key != "13" }
                    .filter { it.value.isRewardedInterstitialSupported || (bidDone && it.value.isBidSupported) }
                    .filter { BannerFilter.isEligible(adUnit, it.key, maxOf(bidPrice, bid.price)) }
                    .filter { !SspBlockList.isBlocked(it.key, adUnit) }
            }
            if (eligible.isEmpty()) {
                if (polls < 20) {
                    AdConfig.handler.postDelayed({
                        loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, polls + 1, slot, bid, bidDone, error, retry)
                    }, 200)
                } else {
                    loadWithError(error, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, slot, 0, bid, bidDone, "", retry, null)
                }
                return
            }
            if (adUnit.parallelCount == 1 && bid.sspName.isEmpty() && !bidDone) {
                val bidders = eligible.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                if (bidders.isNotEmpty()) {
                    AdInfo.requestBids(context, BidPriceCalculator.rankSsps(bidders, adUnit, "", bid, bidPrice), adUnit, inAppBidding,
                        { e -> loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, polls, slot, bid, true, e, retry) },
                        { b -> loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, polls, slot, b, true, error, retry) })
                    return
                }
            }
            val slots = BidPriceCalculator.rankSsps(eligible.filter { !it.value.isBidSupported }.map { it.value }.toMutableList(), adUnit, adRequestId, bid, bidPrice)
            val sspNames = slots.joinToString("") { it.ssp.name }
            if (slot < slots.size) {
                for (i in slot until slot + adUnit.parallelCount) {
                    slots.getOrNull(i)?.let {
                        loadFromSsp(it.ssp, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, i, slots.size, it.price, bid, bidDone, sspNames, retry, null)
                    }
                }
                return
            }
            val winner = if (BidResolver.hasBid(bid)) eligible.firstOrNull { it.key == bid.sspName }?.value else null
            if (winner != null) {
                loadFromSsp(winner, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, slot, slots.size, bid.price, bid, bidDone, sspNames, retry, null)
            } else {
                loadWithError(error, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, slot, 0, bid, bidDone, "", retry, null)
            }
        }

        /** Loads from one SSP, at slot of slotCount; houseBid is set for the house-bid load. */
        fun loadFromSsp(
            ssp: SSP, context: Context, adUnit: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?, bidPrice: Double, inAppBidding: Boolean, adLoaded: () -> Unit,
            slot: Int, slotCount: Int, slotPrice: Double, bid: BidContext, bidDone: Boolean, sspNames: String,
            retry: Int, houseBid: AdMetadata?,
        ) {
            val placement = BannerFilter.sspKey(ssp.name, adUnit)
            if (placement.isNotEmpty() || houseBid != null) {
                val attempt = RewardedInterstitialShowParams(
                    bidPrice, slot, slotCount, retry, System.currentTimeMillis(), context, adRequestId, ssp.name,
                    sspNames, adLoaded, adUnit, BidResolver.forSsp(bid, ssp.name), listener, rewardListener, inAppBidding, bidDone
                )
                val payload: Any = houseBid?.let {
                    listOf(it.firstParam, it.secondParam, it.thirdParam, it.fourthParam, it.fifthParam, it.sixthParam)
                } ?: bid.params
                ssp.loadRewardedInterstitialAd(
                    context, houseBid?.adId ?: placement, attempt, RewardListenerWrapper(rewardListener),
                    { AdEventTracker.trackImpression(adUnit.adUnitId, houseBid, ssp.name) },
                    { AdEventTracker.trackRevenue(adUnit.adUnitId, it, ssp.name) },
                    slotPrice, payload, AdConfig.lastRequest(), BannerFilter.sspSettings(ssp.name, adUnit),
                    AdConfig.loadParams(context, ssp.name, placement, bidPrice, sspNames), adUnit.cacheTimeout, adUnit.adUnitId
                )
                if (!ssp.isBidSupported) SspBlockList.block(ssp.name, adUnit)
                AdEventTracker.trackSspRequest(adUnit.adUnitId, ssp.name, inAppBidding)
            } else if (adUnit.parallelCount == 1) {
                loadFromSsps(context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, 0, slot + 1, bid, bidDone, AdsErrors.internalError, retry)
            } else {
                AdRequestCounter.increment(adRequestId)
                if (AdRequestCounter.count(adRequestId) == minOf(slotCount, adUnit.parallelCount)) {
                    AdRequestCounter.reset(adRequestId)
                    loadWithError(AdsErrors.internalError, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, slot, slotCount, bid, bidDone, sspNames, retry, null)
                }
            }
        }

        /** The end of a pass: a house bid through SSP "13" if there is one, else a later try. */
        fun loadWithError(
            error: AdsError, context: Context, adUnit: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
            rewardListener: CrackleUserRewardListener?, bidPrice: Double, inAppBidding: Boolean, adLoaded: () -> Unit,
            slot: Int, slotCount: Int, bid: BidContext, bidDone: Boolean, sspNames: String, retry: Int, houseBid: AdMetadata?,
        ) {
            if (houseBid == null) {
                val house = BannerFilter.findFallbackAd(adUnit, maxOf(bidPrice, adUnit.floorPrice))
                val houseSsp = synchronized(AdConfig.sspMap) { AdConfig.sspMap["13"] }
                if (house != null && houseSsp != null) {
                    loadFromSsp(houseSsp, context, adUnit, adRequestId, listener, rewardListener, bidPrice, inAppBidding, adLoaded, slot, slotCount, bidPrice, bid, bidDone, sspNames, retry, house)
                    return
                }
            }
            if (AdConfig.isRetryEnabled(adUnit) && retry < 2) {
                AdConfig.handler.postDelayed({
                    loadRewardedInterstitialAd(context, adUnit, adRequestId, listener, rewardListener, bidPrice, index = retry + 1)
                }, AdConfig.retryDelay(retry + 1))
            }
            if (inAppBidding) listener?.onAdFailedToLoad(error)
        }
    }
}
