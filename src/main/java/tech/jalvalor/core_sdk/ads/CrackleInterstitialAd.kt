/*
 * Runs one interstitial ad unit through a bid-and-load cycle: sfp sets the floor, sendBidPrice
 * sets the bid, loadAd either reuses the cached ad or starts a load, and showAd hands the cached
 * ad to its SSP. Loading goes through FullScreenAdManager into the companion, where loadAdUnit
 * dispatches to loadFromSsps. loadFromSsps filters and orders SSPs and starts each with loadSspAd,
 * and loadOrFail handles exhaustion with an automatic bid or a delayed retry. Win and loss notices
 * add to per-unit counters in AdConfig.userData, and a loss moves the cached ad into the shared
 * AdConfig.cacheAd. Instances share floorPrice, reloadCount, the loading flag and pendingLaunch
 * through the companion.
 */
package tech.jalvalor.core_sdk.ads

import util.StackTraceHelper
import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BannerFilter
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.BidResolver
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.fullscreen.FullScreenAdManager
import ads.fullscreen.SspBlockList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext as CrackleInAppBid
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.name

/**
 * Holds one unit's bid state and at most one cached ad; the given id, possibly null, is passed as
 * is to AdConfig.createAdUnitInfo.
 */
class CrackleInterstitialAd @Keep constructor(private val context: Context, adUnitId: String?) {
    private var listener: CrackleAdListener? = null
    /**
     * Set to the floor by sfp and to the bid plus 0.01 by sendBidPrice, so whichever ran last
     * decides what readiness, load and show calls receive.
     */
    private var bidPrice = 0.0
    private var cachedAd: CachedAd? = null
    /**
     * Starts true, set true by sfp and false by sendBidPrice; loadAd only writes userData while it
     * is false, and the same object is handed to FullScreenAdManager.loadAd.
     */
    private val awaitingBid = AtomicBoolean(true)
    private val adUnitInfo: AdUnitInfo

    init {
        // Initialization is requested with an empty completion callback on every construction, and
        // nothing here reacts to its completion.
        CrackleSdk.initialize(context) {}
        adUnitInfo = AdConfig.createAdUnitInfo(AdFormat.Interstitial, adUnitId)
    }

    @Keep
    constructor(context: Context) : this(context, null)

    @Keep
    fun isReady(): Boolean = FullScreenAdManager.isAdReady(cachedAd, adUnitInfo, bidPrice)

    @Keep
    fun loadAd() {
        // A cached ad is reported at once with its eCpm. Otherwise, if the shared floor from sfp
        // plus the cent equals the last stored bid, the bid did not beat the floor, and noFill is
        // reported without any request.
        val ad = cachedAd
        if (ad != null) {
            listener?.onAdLoaded(ad.price.eCpm)
        } else if (floorPrice + 0.01 == bidPrice) {
            listener?.onAdFailedToLoad(AdsErrors.noFill)
        } else {
            // userData is updated only if sendBidPrice ran after the last sfp; the first update
            // for a unit creates its entry with requestCount 1.
            if (!awaitingBid.get()) {
                runCatching {
                    AdConfig.userData.adUnitData.firstOrNull { it.adUnitId == adUnitInfo.id }?.let {
                        it.requestCount += 1
                        // floorPrice accumulates the sent bids, since bidPrice minus the cent
                        // undoes sendBidPrice; bids of 1.50 and 2.00 give a sum near 3.50 with
                        // requestCount 2.
                        it.floorPrice += bidPrice - 0.01
                    } ?: AdConfig.userData.adUnitData.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.id,
                            requestCount = 1,
                            floorPrice = bidPrice - 0.01,
                        )
                    )
                }.onFailure {
                    // A failure in the stats update is logged and does not stop the load below.
                    ErrorLogger.log(StackTraceHelper.lines(it, 10).joinToString("\n"), "LOAD_AD_INT_MEDIATION_EXCEPTION")
                }
            }
            // The request id is the current time in milliseconds; the request is recorded after
            // the load has been started.
            loadAdInternal(System.currentTimeMillis().toString())
            AdEventTracker.recordRequest(adUnitInfo.id)
        }
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Marks the bid as received, so the next loadAd records it in userData.
        awaitingBid.set(false)
        // Stored one cent above the sent bid. loadAd adds the same 0.01 to the floor to compare and
        // subtracts it to record, so a bid of 1.50 is held as 1.51 and recorded as 1.50.
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        runCatching {
            // A zero winning price only leaves this first block, so the cached ad is still moved
            // to the shared pool below.
            if (winBidPrice == 0.0) return@runCatching
            AdConfig.userData.adUnitData.firstOrNull { it.adUnitId == adUnitInfo.id }?.let {
                it.lossCount += 1
                // lossRevenue sums winners' prices: losses at 2.00 and 3.00 give lossCount 2 and
                // lossRevenue 5.00.
                it.lossRevenue += winBidPrice
            } ?: AdConfig.userData.adUnitData.add(
                UserAdUnitData(
                    adUnitId = adUnitInfo.id,
                    lossCount = 1,
                    lossRevenue = winBidPrice
                )
            )
        }.onFailure {
            ErrorLogger.log(StackTraceHelper.lines(it, 10).joinToString("\n"), "LOAD_AD_INT_MEDIATION_LOSS_NOTICE_EXCEPTION")
            // If the stats update throws, the method returns and the cached ad stays with this
            // instance.
            return
        }
        runCatching {
            // AdConfig.cacheAd is shared by all instances, so it is locked while adding. This
            // instance no longer holds the ad afterwards.
            cachedAd?.let { ad -> synchronized(AdConfig.cacheAd) { AdConfig.cacheAd.add(ad) }; cachedAd = null }
        }.onFailure {
            ErrorLogger.log(StackTraceHelper.lines(it, 10).joinToString("\n"), "LOAD_AD_INT_MEDIATION_LOSS_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun sendWinNotice() {
        // Nothing happens when no ad is cached; otherwise calculateWinBid derives the value from
        // the cached ad and current bidPrice, and each notice adds one impression.
        runCatching {
            cachedAd?.let { cached ->
                val winBid = BidPriceCalculator.calculateWinBid(cached, bidPrice)
                AdConfig.userData.adUnitData.firstOrNull { it.adUnitId == adUnitInfo.id }?.let {
                    it.impressionCount += 1
                    it.ecpm += winBid
                } ?: AdConfig.userData.adUnitData.add(
                    UserAdUnitData(
                        adUnitId = adUnitInfo.id,
                        impressionCount = 1,
                        ecpm = winBid,
                    )
                )
            }
        }.onFailure {
            ErrorLogger.log(StackTraceHelper.lines(it, 10).joinToString("\n"), "LOAD_AD_INT_WIN_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    @Keep
    fun sfp(floorPrice: Double) {
        // Back to waiting for a bid, so a loadAd before the next sendBidPrice skips the userData
        // update.
        awaitingBid.set(true)
        // floorPrice sits in the companion, so every instance compares against the floor from the
        // latest sfp on any instance.
        CrackleInterstitialAd.floorPrice = floorPrice
        // Until sendBidPrice runs, bidPrice equals the floor, one cent below the value loadAd
        // compares it with.
        bidPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // The manager receives two callbacks: one that clears cachedAd and one that shows the ad
        // through its SSP via showInterstitial.
        FullScreenAdManager.showCachedAd(
            activity,
            cachedAd,
            adUnitInfo,
            bidPrice,
            listener,
            { cachedAd = null },
            { ssp, cached ->
                showInterstitial(activity, ssp, cached)
            },
        )
    }

    private fun showInterstitial(activity: Activity, ssp: SSP, cached: CachedAd) {
        val loadedAd = cached.loadedAd
        val sspName = cached.sspName
        val cachedAdUnitInfo = cached.adUnitInfo
        // A new request id and start time are made for the show; listener and bidPrice are copied
        // into locals so the retry listener keeps their values from this moment.
        val adRequestId = System.currentTimeMillis().toString()
        val listener = listener
        val bidPrice = bidPrice
        val inAppBid = CrackleInAppBid()
        val startTime = System.currentTimeMillis()
        val bidInfo = cached.bidInfo
        // The retry listener gets zero for SSP index, SSP count and tries, the SSP name as both
        // name and backfill, an empty onAdLoaded, loadMore true and fallback false.
        ssp.showInterstitialAd(
            activity,
            loadedAd,
            CrackleAdRetryListener(
                bidPrice,
                0,
                0,
                0,
                startTime,
                activity,
                adRequestId,
                sspName,
                cached.sspName,
                {},
                cachedAdUnitInfo,
                bidInfo,
                inAppBid,
                listener,
                true,
                false,
            ),
            {
                // Bid and price reports are tagged with the cached ad's unit id and SSP name, not
                // this instance's unit.
                AdEventTracker.reportSspBid(cached.adUnitInfo.id, cached.bidInfo, cached.sspName)
            },
            {
                AdEventTracker.reportSspPrice(cached.adUnitInfo.id, it, cached.sspName)
            }
        )
        // Cleared right after the show call returns, so a later showAd passes null to the manager.
        cachedAd = null
    }

    private fun loadAdInternal(adRequestId: String) {
        // Passes a plain load as the cache refill and loadFromNetwork as the network path, which
        // comes back here once loaded. awaitingBid is shared with the manager, not copied.
        FullScreenAdManager.loadAd(
            adUnitInfo,
            bidPrice,
            adRequestId,
            listener,
            { loadAdUnit(context, adUnitInfo, listener = listener, price = bidPrice) },
            ::loadFromNetwork,
            { cachedAd = it },
            awaitingBid,
        )
    }

    private fun loadFromNetwork(adRequestId: String) {
        // Loads with loadMore true and the current listener and bidPrice, passing loadAdInternal
        // with the same request id as onAdLoaded.
        loadAdUnit(context, adUnitInfo, adRequestId, listener, bidPrice, true, { loadAdInternal(adRequestId) })
    }

    /**
     * Process-wide state shared by every instance and by the static loading functions.
     */
    companion object {
        @JvmField
        var reloadCount = 0
        @JvmField
        val loading = AtomicBoolean(false)
        @JvmField
        var pendingLaunch: Runnable = Runnable {}
        @JvmField
        var floorPrice = -0.02

        @Keep
        fun onUrlReloaded(activity: Activity, url: String, launchNewActivity: Runnable) {
            // If AdEventTracker.lastTime is less than 30000 ms old, the launch runs at once and
            // neither url nor reloadCount changes.
            if (System.currentTimeMillis() - AdEventTracker.lastTime.get() < 30000L) {
                launchNewActivity.run()
                return
            }
            AdConfig.url = url
            reloadCount += 1
            // pendingLaunch keeps the launch only in the show branch; the other two branches run
            // it now and reset it to an empty Runnable.
            pendingLaunch = launchNewActivity
            // Built with a null unit id on every call, so it starts with no cached ad and bidPrice
            // 0.0.
            val ad = CrackleInterstitialAd(activity)
            // Example: with reloadLimit 3, reloads counted 1 and 2 launch directly; from 3 on, a
            // ready ad is shown, otherwise a load starts and the launch proceeds.
            if (reloadCount < AdConfig.sdkConfig.reloadLimit) {
                launchNewActivity.run()
                pendingLaunch = Runnable {}
            } else if (ad.isReady()) {
                ad.showAd(activity)
            } else {
                ad.loadAd()
                launchNewActivity.run()
                pendingLaunch = Runnable {}
            }
        }

        internal fun loadAdUnit(
            context: Context, adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdListener? = null, price: Double = 0.0, loadMore: Boolean = false,
            onAdLoaded: () -> Unit = {}, triedCount: Int = 0
        ) {
            // The two lambdas differ only in loadMore, the first forcing false and the second
            // passing the caller's value; AdLoadCallbacks.dispatch, which also gets the shared
            // loading flag, decides which runs.
            AdLoadCallbacks.dispatch(
                adUnitInfo,
                null,
                listener,
                loadMore,
                loading,
                {
                    loadFromSsps(context, adUnitInfo, adRequestId, listener, price, false, onAdLoaded, 0, 0, CrackleInAppBid(), false, AdsErrors.internalError, triedCount)
                },
                {
                    loadFromSsps(context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, 0, 0, CrackleInAppBid(), false, AdsErrors.internalError, triedCount)
                })

            // Recorded after dispatch returns, whichever path it took.
            AdEventTracker.recordLoad(adUnitInfo.id)
        }

        internal fun loadOrFail(
            error: AdsError,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            price: Double,
            loadMore: Boolean,
            onAdLoaded: () -> Unit,
            sspNum: Int,
            totalSspCount: Int,
            sspPrice: Double,
            inAppBid: CrackleInAppBid,
            fallback: Boolean,
            backfillFromSSP: String,
            triedCount: Int,
            bidInfo: AdMetadata?
        ) {
            // Without bid metadata, an automatic bid is first searched at the larger of price and
            // the unit floor and loaded through SSP "13"; price 0.50 with floor 0.80 searches at
            // 0.80.
            if (bidInfo == null) {
                val bid = BannerFilter.findAutomaticBid(adUnitInfo, max(price, adUnitInfo.floorPrice))
                if (bid != null) {
                    val automaticSsp = synchronized(AdConfig.sspMap) { AdConfig.sspMap["13"] }
                    if (automaticSsp != null) {
                        loadSspAd(
                            ssp = automaticSsp,
                            context = context,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            listener = listener,
                            price = price,
                            loadMore = loadMore,
                            onAdLoaded = onAdLoaded,
                            sspNum = sspNum,
                            totalSspCount = totalSspCount,
                            sspPrice = sspPrice,
                            inAppBid = inAppBid,
                            fallback = fallback,
                            backfillFromSSP = backfillFromSSP,
                            triedCount = triedCount,
                            bidInfo = bid,
                        )
                        // Skips the retry and the failure report below.
                        return
                    }
                }
            }
            // triedCount counts retries of the whole unit. From 0 and 1 a new attempt is posted
            // with triedCount 1 and 2, so there are at most two retries. A retry uses the default
            // loadMore false.
            if (AdConfig.shouldRetry(adUnitInfo) && triedCount < 2) {
                // The delay comes from AdConfig.retryDelay with the next try number, 1 or 2.
                AdConfig.handler.postDelayed({
                    loadAdUnit(context, adUnitInfo, adRequestId, listener, price, triedCount = triedCount + 1)
                }, AdConfig.retryDelay(triedCount + 1))
            }
            // Only loadMore loads report the failure, and they report it even when a retry was
            // just posted.
            if (loadMore && listener != null) listener.onAdFailedToLoad(error)
        }

        internal fun loadFromSsps(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, price: Double, loadMore: Boolean, onAdLoaded: () -> Unit, failedSspCount: Int, startIndex: Int, inAppBid: CrackleInAppBid, fallback: Boolean, adsError: AdsError, triedCount: Int
        ) {
            // Read under the sspMap lock; fallback also admits bid-capable SSPs without
            // interstitial support, and eligibility uses the larger of price and the in-app bid.
            val ssps = synchronized(AdConfig.sspMap) {
                // SSP "13" is only used for automatic bids in loadOrFail
                val eligible = AdConfig.sspMap.entries
                    .filter { it.key in adUnitInfo.networks && it.key != "13" }
                    .filter { (_, ssp) -> ssp.isInterstitialSupported() || (fallback && ssp.isBidSupported()) }
                    .filter { (key, _) -> BannerFilter.isEligible(adUnitInfo, key, max(price, inAppBid.bidPrice)) }
                    .filterNot { (key, _) -> SspBlockList.isBlocked(key, adUnitInfo) }
                eligible.ifEmpty { null }
            }

            ssps?.let { found ->
                if (adUnitInfo.appFloors == 1 && inAppBid.bidOwner.isEmpty() && !fallback) {
                    val bidders = found
                        .filter { (_, ssp) -> ssp.isBidSupported() }
                        .map { (_, ssp) -> ssp }
                        .toMutableList()
                        .takeIf { it.isNotEmpty() }
                    if (bidders != null) {
                        val unreported = BidPriceCalculator.calculate(bidders, adUnitInfo, "", inAppBid, price)
                        AdInfo.loadBids(
                            context,
                            unreported,
                            adUnitInfo,
                            loadMore,
                            { loadFromSsps(context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, failedSspCount, startIndex, inAppBid, true, it, triedCount) },
                            { loadFromSsps(context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, failedSspCount, startIndex, it, true, adsError, triedCount) },
                        )
                        return
                    }
                }
                // Only SSPs without bid support are ordered here, each slot carrying the price
                // later passed as sspPrice.
                val orderedSsps = BidPriceCalculator.calculate(
                    found
                        .filterNot { (_, ssp) -> ssp.isBidSupported() }
                        .map { (_, ssp) -> ssp }
                        .toMutableList(),
                    adUnitInfo,
                    adRequestId,
                    inAppBid,
                    price,
                )
                // Names are joined with no separator, so SSPs A and B give "AB".
                val backfillName = orderedSsps.joinToString("") { it.ssp.name }
                if (startIndex < orderedSsps.size) {
                    // appFloors SSPs starting at startIndex are loaded together. With appFloors 3
                    // and startIndex 0, indices 0 to 2 load, and getOrNull skips indices past the
                    // end of the list.
                    val windowEnd = adUnitInfo.appFloors + startIndex
                    for (index in startIndex until windowEnd) {
                        val slot = orderedSsps.getOrNull(index) ?: continue
                        loadSspAd(
                            ssp = slot.ssp,
                            context = context,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            listener = listener,
                            price = price,
                            loadMore = loadMore,
                            onAdLoaded = onAdLoaded,
                            sspNum = index,
                            totalSspCount = orderedSsps.size,
                            sspPrice = slot.price,
                            inAppBid = inAppBid,
                            fallback = fallback,
                            backfillFromSSP = backfillName,
                            triedCount = triedCount,
                            bidInfo = null,
                        )
                    }
                    return
                }
                // Once startIndex is past the ordered list, a held in-app bid is loaded from its
                // owner if that owner is still eligible.
                if (BidResolver.hasBid(inAppBid)) {
                    val bidSsp = found.firstOrNull { it.key == inAppBid.bidOwner }?.value
                    if (bidSsp != null) {
                        loadSspAd(
                            ssp = bidSsp,
                            context = context,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            listener = listener,
                            price = price,
                            loadMore = loadMore,
                            onAdLoaded = onAdLoaded,
                            sspNum = startIndex,
                            totalSspCount = orderedSsps.size,
                            sspPrice = inAppBid.bidPrice,
                            inAppBid = inAppBid,
                            fallback = fallback,
                            backfillFromSSP = backfillName,
                            triedCount = triedCount,
                            bidInfo = null,
                        )
                        return
                    }
                }
                // No slot and no usable bid remain, so the unit fails with SSP count 0 and no
                // backfill name.
                loadOrFail(
                    error = adsError,
                    context = context,
                    adUnitInfo = adUnitInfo,
                    adRequestId = adRequestId,
                    listener = listener,
                    price = price,
                    loadMore = loadMore,
                    onAdLoaded = onAdLoaded,
                    sspNum = startIndex,
                    totalSspCount = 0,
                    sspPrice = 0.0,
                    inAppBid = inAppBid,
                    fallback = fallback,
                    backfillFromSSP = "",
                    triedCount = triedCount,
                    bidInfo = null,
                )
                return
            }

            // No eligible SSP yet: retry up to 20 times, 200 ms apart
            if (failedSspCount < 20) {
                AdConfig.handler.postDelayed({
                    loadFromSsps(context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, failedSspCount + 1, startIndex, inAppBid, fallback, adsError, triedCount)
                }, 200L)
            } else {
                // After 20 empty rounds, about 4 seconds, it gives up through loadOrFail.
                loadOrFail(adsError, context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, startIndex, 0, 0.0, inAppBid, fallback, "", triedCount, null)
            }
        }

        internal fun loadSspAd(
            ssp: SSP, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, price: Double, loadMore: Boolean, onAdLoaded: () -> Unit, sspNum: Int, totalSspCount: Int, sspPrice: Double, inAppBid: CrackleInAppBid, fallback: Boolean, backfillFromSSP: String, triedCount: Int, bidInfo: AdMetadata?
        ) {
            // An SSP with no filtered placements and no bid metadata is skipped rather than
            // loaded.
            val filteredBanners = BannerFilter.filter(ssp.name, adUnitInfo)
            if (filteredBanners.isEmpty() && bidInfo == null) {
                // With one slot the next SSP is tried at sspNum + 1; with parallel slots each
                // empty one increments the per-request counter, and only the one reaching
                // min(totalSspCount, appFloors) calls loadOrFail, e.g. after 2 empty slots for 2
                // SSPs and appFloors 3.
                if (adUnitInfo.appFloors == 1) {
                    loadFromSsps(context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, startIndex = sspNum + 1, failedSspCount = 0, inAppBid = inAppBid, fallback = fallback, adsError = AdsErrors.internalError, triedCount = triedCount)
                } else {
                    val error = AdsErrors.internalError
                    AdRequestCounter.increment(adRequestId)
                    if (AdRequestCounter.get(adRequestId) == min(totalSspCount, adUnitInfo.appFloors)) {
                        AdRequestCounter.reset(adRequestId)
                        loadOrFail(error, context, adUnitInfo, adRequestId, listener, price, loadMore, onAdLoaded, sspNum, totalSspCount, sspPrice, inAppBid, fallback, backfillFromSSP, triedCount, bidInfo = null)
                    }
                }
                return
            }

            // Bid metadata's adUnitId takes precedence over the filtered banners as the placement.
            val placementId = bidInfo?.adUnitId ?: filteredBanners
            val sspName = ssp.name
            // The listener gets the in-app bid tagged with this SSP, while the load call below
            // uses the untagged inAppBid's URLs.
            val sspInAppBid = BidResolver.withBid(inAppBid, ssp.name)
            val startTime = System.currentTimeMillis()
            val adListener = CrackleAdRetryListener(
                price,
                sspNum,
                totalSspCount,
                triedCount,
                startTime,
                context,
                adRequestId,
                sspName,
                backfillFromSSP,
                onAdLoaded,
                adUnitInfo,
                bidInfo,
                sspInAppBid,
                listener,
                loadMore,
                fallback,
            )
            // Notice URLs come from the in-app bid unless bid metadata is given; then its six URLs
            // are sent in this fixed order: win, loss, billing, impression, click, tracking.
            ssp.loadInterstitialAd(
                context,
                placementId,
                adListener,
                { AdEventTracker.reportSspBid(adUnitInfo.id, bidInfo, ssp.name) },
                { price -> AdEventTracker.reportSspPrice(adUnitInfo.id, price, ssp.name) },
                sspPrice,
                if (bidInfo == null) inAppBid.bidUrls else listOf(bidInfo.winNoticeUrl, bidInfo.lossNoticeUrl, bidInfo.billingNoticeUrl, bidInfo.impressionUrl, bidInfo.clickUrl, bidInfo.trackingUrl),
                AdConfig.lastRequest(),
                BannerFilter.sspSettings(sspName, adUnitInfo),
                AdConfig.loadParams(context, sspName, filteredBanners, price, backfillFromSSP),
                adUnitInfo.bidRequestUrl,
                adUnitInfo.id,
            )

            // Each SSP without bid support is blocked once its load starts, so later loadFromSsps
            // rounds for this unit drop it while SspBlockList.isBlocked reports it.
            if (!ssp.isBidSupported()) SspBlockList.block(ssp.name, adUnitInfo)
            AdEventTracker.recordSsp(adUnitInfo.id, ssp.name, loadMore)
        }
    }
}
