/*
 * Picks and loads a banner for an ad unit by walking a ranked waterfall of SSPs taken from
 * AdConfig.sspMap. loadAdWithDefaults hands the request to AdRequestGate.dispatch, whose callbacks
 * enter loadAdChain. loadAdChain filters the configured SSPs, may first run one in-app bid round,
 * and then starts up to parallelCount non-bidding SSPs through loadBannerFromSsp. A request's
 * position travels only in parameters such as startIndex, retryCount, biddingDone and the bid
 * context; the shared state is AdRequestCounter, SspBlockList and the caller's isFirstAdRequest
 * flag. When no SSP is left, handleLoadFailure tries a house ad, reports the failure and may
 * schedule delayed retries.
 */
package ads.loader

import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.AdLoadCallbacks as AdRequestGate
import ads.fullscreen.AdRequestSlot
import ads.fullscreen.BannerFilter
import ads.fullscreen.BannerRules
import ads.fullscreen.BidResolver
import ads.fullscreen.SspBlockList
import ads.fullscreen.BidPriceCalculator as SspRanker
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.AdInfo as InAppBidder
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

object AdLoader2 {

    /**
     * Used to build the sspNames string, which joins every ranked slot's name with no separator.
     */
    fun adName(it: AdRequestSlot): CharSequence = it.ssp.getName()

    /**
     * noOp and unit are the default onAdFailedToLoad and onAdLoaded callbacks of
     * loadAdWithDefaults.
     */
    fun noOp() {}

    fun unit() {}

    /**
     * Re-entered with the same arguments apart from retryCount, startIndex, the bid context,
     * biddingDone and adsError. Each pass either starts SSP loads, asks for bids, polls again, or
     * ends in handleLoadFailure. adsError is the error reported if the chain ends here.
     */
    fun loadAdChain(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryCount: Int,
        startIndex: Int,
        crackleInAppBid: BidContext,
        biddingDone: Boolean,
        adsError: AdsError,
        attempt: Int
    ) {
        // The map is read and filtered inside synchronized(sspMap), the same lock
        // handleLoadFailure takes for its lookup. takeIf turns an empty result into null, which
        // sends control to the polling branch below.
        val sspMap = AdConfig.sspMap
        // "13" is the house-ad SSP; it is only used as a fallback in handleLoadFailure
        val candidates = synchronized(sspMap) {
            sspMap.entries
                .filter { adUnitInfo.sspIds.contains(it.key) && it.key != "13" }
                .filter { it.value.isBannerAdSupported(adFormat[0]) || (biddingDone && it.value.isBidSupported()) }
                .filter {
                    // The floor is the higher of the requested minimum and the current bid. For
                    // example, a requested 0.5 and a bid of 1.2 give a floor of 1.2.
                    BannerFilter.meetsFloor(adUnitInfo, it.key, max(requestedMinSSPPrice, crackleInAppBid.price))
                }
                .filter { !SspBlockList.isBlocked(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }
        }

        if (candidates != null) {
            // A bid round runs only for non-parallel units that have no bid yet and have not bid
            // before. Both of its callbacks pass biddingDone = true, so a unit bids at most once
            // per chain.
            if (adUnitInfo.parallelCount == 1 && crackleInAppBid.sspId.isEmpty() && !biddingDone) {
                val bidders = candidates.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                if (bidders.isNotEmpty()) {
                    // The ranking is called with an empty request id here, while the waterfall
                    // ranking below gets adRequestId.
                    val rankedBidders = SspRanker.rank(bidders, adUnitInfo, "", crackleInAppBid, requestedMinSSPPrice)
                    // On error the chain resumes with the old bid context and the bid error as
                    // adsError. On success it resumes with the returned bid and keeps the previous
                    // adsError.
                    InAppBidder.requestBids(
                        context, rankedBidders, adUnitInfo, notifyListener,
                        { error: AdsError ->
                            loadWithError(
                                context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice,
                                notifyListener, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount,
                                startIndex, crackleInAppBid, attempt, error
                            )
                        },
                        { bid: BidContext ->
                            loadWithBid(
                                context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice,
                                notifyListener, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount,
                                startIndex, adsError, attempt, bid
                            )
                        }
                    )
                    // Nothing more happens in this pass; the waterfall continues only from one of
                    // the callbacks above.
                    return
                }
            }

            // Bidding SSPs are left out of the waterfall. They can be loaded only as the bid
            // winner below.
            val slots = SspRanker.rank(
                candidates.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList(),
                adUnitInfo, adRequestId, crackleInAppBid, requestedMinSSPPrice
            )
            val sspNames = slots.joinToString("") { adName(it) }

            // The loop starts indexes startIndex through startIndex + parallelCount - 1, and
            // getOrNull skips any index past the end. For example, startIndex 2, parallelCount 3
            // and 4 slots start indexes 2 and 3, and index 4 is skipped.
            if (startIndex < slots.size) {
                for (index in startIndex until adUnitInfo.parallelCount + startIndex) {
                    val slot = slots.getOrNull(index)
                    if (slot != null) {
                        CrackleAdView.adLoader.loadBannerFromSsp(
                            slot.ssp, context, adFormat, adUnitInfo, adRequestId, listener,
                            requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                            onAdFailedToLoad, index, slots.size, slot.price, crackleInAppBid,
                            biddingDone, sspNames, attempt, null
                        )
                    }
                }
                return
            }

            // The waterfall is exhausted, so the winning bidder is loaded at its bid price. It
            // must still be among the filtered candidates; if not, the failure below is reported.
            if (BidResolver.hasWinner(crackleInAppBid)) {
                val winner = candidates.firstOrNull { it.key == crackleInAppBid.sspId }
                val ssp = winner?.value
                if (ssp != null) {
                    // startIndex is passed as the index even though it is already at or past
                    // slots.size.
                    CrackleAdView.adLoader.loadBannerFromSsp(
                        ssp, context, adFormat, adUnitInfo, adRequestId, listener,
                        requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                        onAdFailedToLoad, startIndex, slots.size, crackleInAppBid.price, crackleInAppBid,
                        biddingDone, sspNames, attempt, null
                    )
                    return
                }
            }

            // With slotCount 0, price 0.0 and no SSP names, handleLoadFailure sees no waterfall
            // context.
            handleLoadFailure(
                adsError, context, adFormat, adUnitInfo, adRequestId, listener,
                requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                onAdFailedToLoad, startIndex, 0, 0.0, crackleInAppBid,
                biddingDone, "", attempt, null
            )
            return
        }

        // no eligible SSP yet: poll again every 200 ms, at most 20 times
        if (retryCount < 20) {
            // The retry is posted on AdConfig.handler with the same startIndex and bid context.
            // Twenty 200 ms waits bound the polling to about four seconds.
            AdConfig.handler.postDelayed({
                loadAdChain(
                    context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice,
                    notifyListener, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount + 1,
                    startIndex, crackleInAppBid, biddingDone, adsError, attempt
                )
            }, 200L)
        } else {
            handleLoadFailure(
                adsError, context, adFormat, adUnitInfo, adRequestId, listener,
                requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                onAdFailedToLoad, startIndex, 0, 0.0, crackleInAppBid,
                biddingDone, "", attempt, null
            )
        }
    }

    /**
     * Public entry point. The request id defaults to the current time in milliseconds. With the
     * default arguments the listener is not notified and isFirstAdRequest starts false.
     */
    fun loadAdWithDefaults(context: Context,
                           adFormat: List<AdFormat>,
                           adUnitInfo: AdUnitInfo,
                           adRequestId: String = System.currentTimeMillis().toString(),
                           listener: CrackleAdViewAdListener? = null,
                           requestedMinSSPPrice: Double = 0.0,
                           notifyListener: Boolean = false,
                           isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
                           onAdLoaded: () -> Unit = { unit() },
                           onAdFailedToLoad: () -> Unit = { noOp() },
                           attempt: Int = 0) {
        // dispatch receives two restart paths and decides which one runs. The first drops the
        // listener notification and starts a fresh first-request flag. The second keeps both.
        AdRequestGate.dispatch(
            adUnitInfo, listener, null, notifyListener, CrackleAdView.requestState,
            {
                retryWithoutBid(
                    context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice,
                    onAdLoaded, onAdFailedToLoad, attempt
                )
            },
            {
                failLoadWithInternalError(
                    context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice,
                    notifyListener, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, attempt
                )
            }
        )
        // The load request is tracked right after dispatch returns, whichever path dispatch
        // chooses.
        AdEventTracker.trackLoadRequest(adUnitInfo.adUnitId)
    }

    /**
     * Restarts the chain at index 0 with no bid and biddingDone false, so a new bid round can
     * occur. notifyListener is false, so this chain's failure never reaches the listener.
     */
    fun retryWithoutBid(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        attempt: Int
    ) {
        CrackleAdView.adLoader.loadAdChain(
            context, adFormat, adUnitInfo,
            adRequestId, listener, requestedMinSSPPrice, false,
            AtomicBoolean(false), onAdLoaded, onAdFailedToLoad, 0,
            0, BidContext(), false, AdsErrors.internalError, attempt
        )
    }

    /**
     * Bid-round error callback. It marks bidding as done and makes the bid error the error
     * reported if the chain fails.
     */
    fun loadWithError(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryCount: Int,
        startIndex: Int,
        crackleInAppBid: BidContext,
        attempt: Int,
        error: AdsError
    ) {
        CrackleAdView.adLoader.loadAdChain(
            context, adFormat, adUnitInfo,
            adRequestId, listener, requestedMinSSPPrice, notifyListener,
            isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount,
            startIndex, crackleInAppBid, true, error, attempt
        )
    }

    /**
     * Bid-round success callback. The returned bid replaces the in-app bid context for every later
     * floor check and winner lookup.
     */
    fun loadWithBid(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryCount: Int,
        startIndex: Int,
        adsError: AdsError,
        attempt: Int,
        bid: BidContext
    ) {
        CrackleAdView.adLoader.loadAdChain(
            context, adFormat, adUnitInfo,
            adRequestId, listener, requestedMinSSPPrice, notifyListener,
            isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount,
            startIndex, bid, true, adsError, attempt
        )
    }

    /**
     * Same restart as retryWithoutBid, except that the caller's notifyListener and
     * isFirstAdRequest are kept.
     */
    fun failLoadWithInternalError(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        attempt: Int
    ) {
        CrackleAdView.adLoader.loadAdChain(
            context, adFormat, adUnitInfo,
            adRequestId, listener, requestedMinSSPPrice, notifyListener,
            isFirstAdRequest, onAdLoaded, onAdFailedToLoad, 0,
            0, BidContext(), false, AdsErrors.internalError, attempt
        )
    }

    /**
     * Runs a full new request with attempt + 1 under the same request id. The defaults of
     * loadAdWithDefaults apply, so no listener notification and a new first-request flag.
     */
    fun retryLoadAfterDelay(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        attempt: Int
    ) {
        loadAdWithDefaults(
            context,
            adFormat,
            adUnitInfo,
            adRequestId,
            listener,
            requestedMinSSPPrice,
            attempt = attempt + 1
        )
    }

    /**
     * Starts one SSP load. houseAd is non-null only when handleLoadFailure calls this with a house
     * ad, which then supplies the unit id and bid values. If no unit id is available, this either
     * steps to the next slot or counts a failure among the parallel loads.
     */
    fun loadBannerFromSsp(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        index: Int,
        slotCount: Int,
        price: Double,
        crackleInAppBid: BidContext,
        biddingDone: Boolean,
        sspNames: String,
        attempt: Int,
        houseAd: AdMetadata?
    ) {
        // An empty result means the SSP has no unit id configured for this ad unit.
        val sspUnitId = BannerFilter.sspUnitId(ssp.getName(), adUnitInfo)

        if (sspUnitId.isNotEmpty() || houseAd != null) {
            // A house ad's own unit id wins over the SSP's configured one.
            val unitId = houseAd?.sspUnitId ?: sspUnitId

            // formats are reset to their defaults unless this is the first request of a unit that keeps them
            val formats = if (isFirstAdRequest.get() && adUnitInfo.keepAdFormats) {
                adFormat
            } else {
                // AB is rebuilt with its existing width; B and LB are rebuilt with no arguments.
                adFormat.map {
                    when (it) {
                        is AdFormat.B -> AdFormat.B()
                        is AdFormat.LB -> AdFormat.LB()
                        is AdFormat.AB -> AdFormat.AB(it.width)
                        else -> it
                    }
                }
            }

            val sspString = ssp.getName()
            // Narrows the in-app bid context to this SSP before it is handed to the listener.
            val bidContext = BidResolver.forSsp(crackleInAppBid, ssp.getName())
            val startTime = System.currentTimeMillis()

            // The listener gets the slot's position, the unmodified adFormat and the start time,
            // so it can report the outcome of this particular load.
            val bannerListener = BannerAdListener2(
                requestedMinSSPPrice,
                index,
                slotCount,
                attempt,
                startTime,
                context,
                adRequestId,
                sspString,
                sspNames,
                adFormat,
                isFirstAdRequest,
                onAdLoaded,
                onAdFailedToLoad,
                adUnitInfo,
                houseAd,
                bidContext,
                listener,
                notifyListener,
                biddingDone
            )

            // onAdDisplay and priceCallback only forward to AdEventTracker through the report
            // methods below.
            val onAdDisplay = {
                reportBannerLoad(adUnitInfo, ssp, houseAd)
            }

            val priceCallback = { value: Double ->
                reportPriceLoad(adUnitInfo, ssp, value)
            }

            // A house ad supplies its six bid values in fixed order. Otherwise the bid context's
            // bidData is used.
            val bidData = houseAd?.let {
                listOf(
                    it.firstBidValue, it.secondBidValue, it.thirdBidValue,
                    it.fourthBidValue, it.fifthBidValue, it.sixthBidValue
                )
            } ?: crackleInAppBid.bidData

            ssp.loadBannerAd(
                context,
                unitId,
                formats,
                bannerListener,
                onAdDisplay,
                priceCallback,
                price,
                bidData,
                AdConfig.requestMetadata(),
                BannerFilter.sspSettings(ssp.getName(), adUnitInfo),
                {
                    // The SSP event is reported with the house ad, which is null for ordinary
                    // waterfall loads.
                    reportSspEvent(
                        ssp,
                        houseAd
                    )
                },
                AdConfig.sspParameters(
                    context,
                    ssp.getName(),
                    sspUnitId,
                    requestedMinSSPPrice,
                    sspNames
                ),
                adUnitInfo.loadOptions,
                BannerRules.rulesFor(
                    ssp.getName(),
                    adUnitInfo
                ),
                adUnitInfo.adUnitId
            )

            // A non-bidding SSP is added to SspBlockList right after its request starts. The
            // SspBlockList.isBlocked filter in loadAdChain then drops candidates according to that
            // list.
            if (!ssp.isBidSupported()) {
                SspBlockList.block(ssp.getName(), adUnitInfo)
            }

            // Tracked after loadBannerAd returns, whatever the outcome of the load.
            AdEventTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.getName(), notifyListener)

        } else if (adUnitInfo.parallelCount == 1) {
            // In a sequential waterfall, a slot with no unit id is skipped by re-entering at index
            // + 1 with the poll counter reset. internalError becomes the error reported if the
            // chain ends.
            loadAdChain(
                context, adFormat, adUnitInfo, adRequestId, listener,
                requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                onAdFailedToLoad, 0, index + 1, crackleInAppBid, biddingDone,
                AdsErrors.internalError, attempt
            )
        } else {
            val internalError = AdsErrors.internalError
            // For parallel loads, failures are counted per request id. Failure is reported once
            // the count reaches min(slotCount, parallelCount), the number of loads the round could
            // start. For example, 2 slots with parallelCount 3 fail after 2 counts.
            AdRequestCounter.increment(adRequestId)
            val updatedCount = AdRequestCounter.count(adRequestId)
            if (updatedCount == min(slotCount, adUnitInfo.parallelCount)) {
                // The count is reset before handleLoadFailure, so a retry under the same request
                // id starts again from zero.
                AdRequestCounter.reset(adRequestId)
                handleLoadFailure(internalError, context, adFormat, adUnitInfo, adRequestId, listener,
                    requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                    onAdFailedToLoad, index, slotCount, price, crackleInAppBid,
                    biddingDone, sspNames, attempt, null
                )
            }
        }
    }

    /**
     * reportBannerLoad, reportPriceLoad and reportSspEvent wrap AdEventTracker calls keyed by the
     * SSP name, for use as the callbacks passed to loadBannerAd.
     */
    fun reportBannerLoad(
        adUnitInfo: AdUnitInfo,
        ssp: SSP,
        houseAd: AdMetadata?
    ) {
        AdEventTracker.trackBannerLoad(adUnitInfo.adUnitId, houseAd, ssp.getName())
    }


    fun reportPriceLoad(
        adUnitInfo: AdUnitInfo,
        ssp: SSP,
        price: Double
    ) {
        AdEventTracker.trackPrice(adUnitInfo.adUnitId, price, ssp.getName())
    }

    fun reportSspEvent(
        ssp: SSP,
        houseAd: AdMetadata?
    ) {
        AdEventTracker.trackSspEvent(ssp.getName(), houseAd)
    }

    /**
     * Terminal step of a chain. In order, it tries a house ad, invokes onAdFailedToLoad, schedules
     * a retry, notifies the listener and clears the first-request flag. The clear comes last
     * because the two checks before it read that flag.
     */
    fun handleLoadFailure(
        adsError: AdsError,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        requestedMinSSPPrice: Double,
        notifyListener: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        index: Int,
        slotCount: Int,
        price: Double,
        crackleInAppBid: BidContext,
        biddingDone: Boolean,
        sspNames: String,
        attempt: Int,
        houseAd: AdMetadata?
    ) {
        // A house ad is tried only when none has been tried yet. A failing house-ad load therefore
        // ends here instead of looking for another one.
        if (houseAd == null) {
            // The house ad must meet the higher of the requested minimum and the unit's floor
            // price.
            val next =
                BannerFilter.houseAd(adUnitInfo, max(requestedMinSSPPrice, adUnitInfo.floorPrice))

            if (next != null) {
                val sspMap = AdConfig.sspMap
                val ssp = synchronized(sspMap) {
                    // The house ad is loaded through the SSP under key "13". If that key is
                    // missing, control falls through to the failure reporting.
                    sspMap["13"]
                }
                if (ssp != null) {
                    CrackleAdView.adLoader.loadBannerFromSsp(
                        ssp, context, adFormat, adUnitInfo, adRequestId, listener,
                        requestedMinSSPPrice, notifyListener, isFirstAdRequest, onAdLoaded,
                        onAdFailedToLoad, index, slotCount, price, crackleInAppBid,
                        biddingDone, sspNames, attempt, next
                    )
                    return
                }
            }
        }

        // The caller's onAdFailedToLoad runs only on the first attempt, and only when this is not
        // a first request or no registration id is set.
        if (attempt == 0 && (!isFirstAdRequest.get() || AdRegistry.registrationId.isEmpty())) {
            onAdFailedToLoad()
        }

        // attempt < 2 allows at most two scheduled retries, at attempts 1 and 2. Each retry's
        // delay comes from AdConfig.retryDelay for its attempt number.
        if (AdConfig.isAutoRetryEnabled(adUnitInfo) && attempt < 2) {
            AdConfig.handler.postDelayed({
                retryLoadAfterDelay(context, adFormat, adUnitInfo, adRequestId, listener, requestedMinSSPPrice, attempt)
            }, AdConfig.retryDelay(attempt + 1))
        }

        // The listener hears about the failure only for a first request, or when no registration
        // id is set.
        if (notifyListener && (isFirstAdRequest.get() || AdRegistry.registrationId.isEmpty()) &&
            listener != null) {
            listener.onAdFailedToLoad(adsError)
        }

        isFirstAdRequest.set(false)
    }
}
