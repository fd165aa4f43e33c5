/*
 * Serves full-screen ads from the shared cache `AdConfig.cacheAd` for an ad unit and floor price.
 * It decides on each load whether to answer from the cache or fetch a fresh ad, and on each show
 * whether to hand a cached ad to its network. Every path starts with `queryCachedAds`, which
 * filters the cache under its lock and passes the match count and first match to a callback:
 * `loadAd` routes them to `handleLoadResult`, and `showCachedAd` routes them to
 * `handleShowResult`. A per-ad-unit counter goes up when a cached ad is reported loaded and down
 * when one is shown. A map of recently seen request ids lets each request trigger a fresh fetch
 * only once.
 */
package ads.fullscreen

import android.app.Activity
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.Collections
import ads.fullscreen.AdRequestGuard as AdRequestUtils
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A singleton, so both maps are shared by all callers and threads. The maps are synchronized
 * wrappers, but read-modify-write steps still lock them explicitly.
 */
internal object FullScreenAdManager {

    /**
     * Keys are request ids, which `isFullScreenAdReturnedAgain` parses as millisecond timestamps.
     * The value is always true; only the presence of a key matters.
     */
    private val fullScreenAdReturnedIdMap: MutableMap<String, Boolean> =
        Collections.synchronizedMap(mutableMapOf())
    /**
     * For each ad unit id, this holds the number of cache-served loads minus the number of shows.
     * It can go negative, because a show with no entry counts down from 0 to -1.
     */
    private val fullScreenAdCounterMap: MutableMap<String, Int> =
        Collections.synchronizedMap(mutableMapOf())

    // region Public API ─────────────────────────────────────────────────────────────────────────

    internal fun loadAd(
        adUnitInfo: AdUnitInfo,
        floorPrice: Double,
        adRequestId: String,
        customEventListener: CrackleAdListener?,
        loadAndCacheAd: () -> Unit,
        loadAndReturnAd: (String) -> Unit,
        function: (CachedAd) -> Unit,
        isMediationCall: AtomicBoolean
    ) {
        try {
            // The callback runs inside `synchronized(AdConfig.cacheAd)`, so `handleLoadResult` and
            // every callback it invokes run while the cache lock is held.
            queryCachedAds(adUnitInfo, floorPrice) { count, ad ->
                handleLoadResult(
                    adUnitInfo, adRequestId, isMediationCall, customEventListener,
                    floorPrice, loadAndReturnAd, function, loadAndCacheAd,
                    count, ad
                )
            }
        } catch (e: Throwable) {
            // Only the first ten stack-trace lines are logged; the caller gets no error callback.
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "LOAD_AD_FULL_SCREEN_EXCEPTION")
        }
    }

    internal fun isAdReady(
        cachedAd: CachedAd?,
        adUnitInfo: AdUnitInfo,
        floorPrice: Double
    ): Boolean {
        // An ad already in hand counts as ready without consulting the cache.
        if (cachedAd != null) return true
        var isAdReady = false
        queryCachedAds(adUnitInfo, floorPrice) { count, _ ->
            if (adUnitInfo.cacheSize != 0) {
                isAdReady = count != 0
            }
        }
        return isAdReady
    }

    internal fun showCachedAd(
        activity: Activity,
        cachedAd: CachedAd?,
        adUnitInfo: AdUnitInfo,
        floorPrice: Double,
        customEventListener: CrackleAdListener?,
        loadAndCacheAd: () -> Unit,
        function: (SSP, CachedAd) -> Unit
    ) {
        try {
            if (cachedAd != null) {
                // The network is looked up by the ad's `sspName` under the `sspMap` lock. An
                // unknown name reports `internalError` to the listener.
                synchronized(AdConfig.sspMap) { AdConfig.sspMap[cachedAd.sspName] }?.let { network ->
                    function(network, cachedAd)
                } ?: run {
                    customEventListener?.onAdFailedToShow(AdsErrors.internalError)
                }
            } else {
                // With no ad in hand, the first matching cached ad is taken and shown through
                // `handleShowResult`.
                queryCachedAds(adUnitInfo, floorPrice) { count, ad ->
                    handleShowResult(
                        adUnitInfo, activity, floorPrice, customEventListener,
                        loadAndCacheAd, function, count, ad
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "SHOW_AD_FULL_SCREEN_EXCEPTION")
        }
    }

    // endregion

    // region Private Helpers ─────────────────────────────────────────────────────────────────────

    private fun handleLoadResult(
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        isMediationCall: AtomicBoolean,
        customEventListener: CrackleAdListener?,
        floorPrice: Double,
        loadAndReturnAd: (String) -> Unit,
        function: (CachedAd) -> Unit,
        loadAndCacheAd: () -> Unit,
        adCount: Int,
        ad: CachedAd?
    ) {
        // When `cacheSize` is 0, a matching cached ad is handed out directly through `cacheAd`.
        // Only when none matches is a fresh ad fetched for this request.
        if (adUnitInfo.cacheSize == 0) {
            if (ad != null) {
                cacheAd(adRequestId, ad, adUnitInfo, function, isMediationCall, customEventListener, floorPrice, loadAndCacheAd)
            } else {
                loadAndReturnAd(adRequestId)
            }
        } else {
            // Here the cache is refilled with a fresh fetch when it holds fewer matches than
            // `cacheSize`. Because of short-circuiting, the request id is recorded only in that
            // case. Example: with `cacheSize` 2 and a count of 1, a new id fetches; the same id
            // again falls through and is answered from the cache.
            if (adCount < adUnitInfo.cacheSize && !isFullScreenAdReturnedAgain(adRequestId)) {
                loadAndReturnAd(adRequestId)
            } else {
                // A disabled request stops here, before the counter or listener is touched.
                if (AdRequestUtils.checkIfRequestDisabled(adRequestId)) return
                // The counter is bumped even when no ad matched.
                incrementCounter(adUnitInfo.adUnitId)
                if (ad != null) {
                    // Load counts are recorded only for calls that are not mediation calls. The
                    // first load for an ad unit adds a new entry with count 1.
                    if (!isMediationCall.get()) {
                        try {
                            val existing =
                                AdConfig.adUnitData.items.find { it.adUnitId == adUnitInfo.adUnitId }
                            existing?.let { it.loadCount += 1 }
                                ?: AdConfig.adUnitData.items.add(
                                    UserAdUnitData(
                                        adUnitId = adUnitInfo.adUnitId,
                                        loadCount = 1
                                    )
                                )
                        } catch (e: Throwable) {
                            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "FULL_SCREEN_AD1_EXCEPTION")
                        }
                    }
                    // The reported bid comes from the ad's price and the floor.
                    customEventListener?.onAdLoaded(
                        BidPriceCalculator.calculate(ad, floorPrice)
                    )
                }
            }
        }
    }

    private fun incrementCounter(adUnitId: String) {
        try {
            synchronized(fullScreenAdCounterMap) {
                val current = fullScreenAdCounterMap[adUnitId] ?: 0
                val nextValue = current + 1
                fullScreenAdCounterMap[adUnitId] = nextValue
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "incrementCounter_EXCEPTION")
        }
    }

    private fun handleShowResult(
        adUnitInfo: AdUnitInfo,
        activity: Activity,
        floorPrice: Double,
        customEventListener: CrackleAdListener?,
        loadAndCacheAd: () -> Unit,
        showAd: (SSP, CachedAd) -> Unit,
        adCount: Int,
        ad: CachedAd?
    ) {
        if (ad != null) {
            // The ad is removed before showing, so no other caller can pick it up from the cache.
            synchronized(AdConfig.cacheAd) {
                AdConfig.cacheAd.remove(ad)
            }
            val count = decrementCounter(adUnitInfo.adUnitId)
            // Passing a non-null ad makes this call take the direct-show branch rather than query
            // the cache again.
            showCachedAd(
                activity,
                ad,
                adUnitInfo,
                floorPrice,
                customEventListener,
                loadAndCacheAd,
                showAd
            )
            if (adUnitInfo.cacheSize != 0) {
                // `updatedCount` is the number of matches left after removal. Example: with
                // `cacheSize` 3, `adCount` 2 and a counter of 3, `count` is 2 and `updatedCount`
                // is 1, so a reload happens. If the counter had been 1, `count` would be 0 and no
                // reload would happen.
                val updatedCount = adCount - 1
                if (updatedCount < adUnitInfo.cacheSize && updatedCount < count) {
                    loadAndCacheAd()
                }
            }
        } else {
            customEventListener?.onAdFailedToShow(AdsErrors.adNotExist)
        }
    }

    private fun cacheAd(
        adRequestId: String,
        ad: CachedAd,
        adUnitInfo: AdUnitInfo,
        cacheAd: (CachedAd) -> Unit,
        isMediationCall: AtomicBoolean,
        customEventListener: CrackleAdListener?,
        floorPrice: Double,
        loadAndCacheAd: () -> Unit
    ) {
        // A disabled request returns before the ad is handed out or removed, so the ad stays
        // cached.
        if (AdRequestUtils.checkIfRequestDisabled(adRequestId)) return
        // The ad is given to the caller's `cacheAd` callback and then dropped from the shared
        // cache, so it is consumed by this request.
        cacheAd(ad)
        synchronized(AdConfig.cacheAd) {
            AdConfig.cacheAd.remove(ad)
        }
        if (!isMediationCall.get()) {
            try {
                val existing =
                    AdConfig.adUnitData.items.find { it.adUnitId == adUnitInfo.adUnitId }
                existing?.let { it.loadCount += 1 }
                    ?: AdConfig.adUnitData.items.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.adUnitId,
                            loadCount = 1
                        )
                    )
            } catch (e: Throwable) {
                ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "FULL_SCREEN_AD2_EXCEPTION")
            }
        }
        customEventListener?.onAdLoaded(
            BidPriceCalculator.calculate(ad, floorPrice)
        )
        // Whether to fetch a replacement is left entirely to `AdConfig.shouldReload`.
        if (AdConfig.shouldReload(adUnitInfo)) {
            loadAndCacheAd()
        }
    }

    /**
     * Returns true if the id was seen within the last five minutes. Otherwise it records the id
     * and returns false. On failure it also returns false.
     */
    private fun isFullScreenAdReturnedAgain(adRequestId: String): Boolean {
        try {
            var returnAgain: Boolean
            synchronized(fullScreenAdReturnedIdMap) {
                try {
                    // Request ids are millisecond timestamps; forget those older than five minutes.
                    fullScreenAdReturnedIdMap.entries.removeAll { entry ->
                        val fiveMinutesAgo = System.currentTimeMillis() - (TimeUnit.MINUTES.toMillis(5))
                        // A key that is not numeric makes `toLong` throw, which aborts pruning for
                        // this call. The lookup below still runs.
                        entry.key.toLong() <= fiveMinutesAgo
                    }
                } catch (e: Throwable) {
                    ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "IS_FULL_SCREEN_AD_EXCEPTION")
                }
                // Checking and inserting under one lock means two threads with the same id cannot
                // both get false.
                returnAgain = fullScreenAdReturnedIdMap.containsKey(adRequestId)
                if (!returnAgain) {
                    fullScreenAdReturnedIdMap[adRequestId] = true
                }
            }
            return returnAgain
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "IS_FULL_SCREEN_AD_OUT_EXCEPTION")
            return false
        }
    }

    private fun queryCachedAds(
        adUnitInfo: AdUnitInfo,
        floorPrice: Double,
        callback: (count: Int, ad: CachedAd?) -> Unit
    ) {
        try {
            synchronized(AdConfig.cacheAd) {
                // The primary match is the same network and ad unit with an eCPM at or above the
                // floor.
                val uidFiltered = AdConfig.cacheAd.filter {
                    it.adUnitInfo.network == adUnitInfo.network &&
                        it.adUnitInfo.adUnitId == adUnitInfo.adUnitId &&
                        it.priceInfo.eCpm >= floorPrice
                }
                // Fall back to any ad of the same network when none matches the ad unit.
                val filtered = uidFiltered.ifEmpty {
                    AdConfig.cacheAd.filter {
                        it.adUnitInfo.network == adUnitInfo.network &&
                            it.priceInfo.eCpm >= floorPrice
                    }
                }
                // An empty result gives a count of 0 and a null ad. The callback still runs while
                // the cache lock is held.
                callback.invoke(filtered.size, filtered.firstOrNull())
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "AD_CACHE_LIST_EXCEPTION")
        }
    }

    /**
     * Returns the counter's new value. It returns 0 if anything throws, and that 0 then blocks the
     * refill check in `handleShowResult`.
     */
    private fun decrementCounter(adUnitId: String): Int {
        try {
            var amount: Int
            synchronized(fullScreenAdCounterMap) {
                val current = fullScreenAdCounterMap[adUnitId] ?: 0
                val nextValue = current - 1
                amount = nextValue
                fullScreenAdCounterMap[adUnitId] = nextValue
            }
            return amount
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "decrementCounter_EXCEPTION")
            return 0
        }
    }

    // endregion

}
