/*
 * Drives native and unified-format ad loading: filters the shared SSP map down to the SSPs
 * eligible for an ad unit, optionally runs one in-app bid round, then requests ads slot by slot in
 * price order from BidPriceCalculator. The native path (loadAdWithRetry, loadBiddingAds,
 * loadNativeAds, notifyAdFailed) and the format path (loadAdFormats, loadBiddingAdFormats,
 * loadUnifiedNativeAds, notifyUnifiedAdFailed) mirror each other, but only the format path has a
 * metadata fallback on SSP "13". State moves between calls only through the long parameter lists,
 * plus AdRequestCounter keyed by adRequestId and SspBlockList. Waiting for SSPs and delayed
 * retries both run through AdConfig.handler, and every retry re-enters through the public entry
 * points.
 */
package ads.loader

import android.content.Context

import ads.fullscreen.AdRequestCounter
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.BannerFilter
import ads.fullscreen.BannerRules
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.BidResolver
import ads.fullscreen.SspBlockList

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.isBidSupported
import tech.jalvalor.core_sdk.ssp.isNativeAdSupported

/**
 * Loads native and unified ads for [CrackleAdLoader]: filters the SSPs eligible for an ad unit,
 * runs in-app bidding where it applies, loads the ads and schedules retries on failure.
 */
internal object AdRequestLoader {

    /** Starts loadBiddingAds with an empty bid context, keeping the external bidding flag */
    internal fun retryLoadAd(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double , isExternalBiddingAds: Boolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, retryAttempts: Int) {
        // Restarts the native chain from scratch: wait count 0, waterfall index 0, an empty
        // BidContext, isRetryAvailable false and internalError as the error to report if nothing
        // loads. It differs from loadAdFallback only in passing the caller's isExternalBiddingAds
        // through instead of forcing false. loadAdWithRetry hands it to AdLoadCallbacks as
        // onRetryCall.
        CrackleAdLoader.adRequestLoader.loadBiddingAds(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = 0,
            crackleAdsListSSPIndex = 0,
            crackleInAppBiddingPrice = BidContext(),
            isRetryAvailable = false,
            crackleAdsError = AdsErrors.internalError,
            retryAttempts = retryAttempts
        )
    }

    /** Starts loadBiddingAdFormats with an empty bid context, keeping the external bidding flag */
    internal fun retryLoadAdFormats(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        isExternalBiddingAds: Boolean,
        isAdManagerAdRequestFirst: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryAttempts: Int
    ) {
        // Same restart as retryLoadAd for the format path, but it passes the caller's
        // isAdManagerAdRequestFirst flag through, whereas loadAdFormatsFallback creates a fresh
        // AtomicBoolean(false). That flag decides in loadUnifiedNativeAds whether the given
        // formats are reused or rebuilt.
        CrackleAdLoader.adRequestLoader.loadBiddingAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = 0,
            crackleAdsListSSPIndex = 0,
            crackleInAppBiddingPrice = BidContext(),
            isRetryAvailable = false,
            crackleAdsError = AdsErrors.internalError,
            retryAttempts = retryAttempts
        )
    }

    /** Loads native ads from the eligible SSPs, waiting for the SSP map while none is eligible */
    internal fun loadBiddingAds(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?,crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleInAppBiddingPrice: BidContext, isRetryAvailable: Boolean, crackleAdsError: AdsError, retryAttempts: Int) {

        // Eligible SSPs of this ad unit, without SSP "13"
        val adEligibleSSPs by lazy {
            // The filter holds the map's monitor while it runs, because AdConfig.sspMap is shared
            // state. The lazy delegate runs it once, at the first read below. Each 200 ms re-check
            // calls this method again, so SSPs that appear in the map later are seen then.
            synchronized(AdConfig.sspMap) {
                // Keeps only SSPs listed in the unit's sspNames. Key "13" is always excluded here
                // because it is reserved for the metadata fallback in notifyUnifiedAdFailed. An
                // SSP then passes if it supports native ads, or, once in-app bidding has run
                // (isRetryAvailable true), if it supports bidding.
                AdConfig.sspMap.entries.filter { adUnitInfo.sspNames.contains(it.key) && it.key != "13" }
                    .filter { it.value.isNativeAdSupported || (isRetryAvailable && it.value.isBidSupported) }.filter {
                        // Eligibility is checked against the higher of the external and in-app
                        // prices. For example, an external price of 0.5 and an in-app bid of 1.2
                        // checks at 1.2. An empty BidContext contributes its default price.
                        BannerFilter.isEligible(adUnitInfo, it.key, maxOf(crackleBiddingPrice, crackleInAppBiddingPrice.price))
                    }.filterNot { SspBlockList.isBlocked(it.key, adUnitInfo) }
            }
        }

        // An empty filter result becomes null, so a missing or not yet filled SSP map falls into
        // the wait-and-recheck branch at the bottom instead of the loading branches.
        val data: List<Map.Entry<String, SSP>>? = adEligibleSSPs.ifEmpty { null }
        // Three outcomes follow: run in-app bidding once, walk the priced waterfall, or, when the
        // waterfall is exhausted, load the in-app winner or report failure.
        if (data != null) {
            // Single-slot unit without a winning bid yet: run in-app bidding on the bid-capable SSPs first
            if (adUnitInfo.count == 1 && crackleInAppBiddingPrice.sspName.isEmpty() && !isRetryAvailable && data.filter { it.value.isBidSupported }.map { it.value }.toMutableList().isNotEmpty()) {
                // The bid round gets an empty request id, and only bid-capable SSPs are priced.
                // Both callbacks re-enter loadBiddingAds with isRetryAvailable true, which blocks
                // this branch on the way back in, so a chain bids at most once. On success the bid
                // result replaces the BidContext. On failure the old context is kept and the bid
                // error becomes the one reported.
                AdInfo.load(
                    context = context,
                    adsList = BidPriceCalculator.calculate(data.filter { it.value.isBidSupported }
                        .map { it.value }.toMutableList(), adUnitInfo, "", crackleInAppBiddingPrice, crackleBiddingPrice),
                    adUnitInfo = adUnitInfo,
                    isExternalBiddingAds = isExternalBiddingAds,
                    onFailure = { crackleAdsErrorCallback ->
                        loadAdsErrorFallback(
                            context,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            onAdLoaded,
                            onAdFailedToLoad,
                            sspWaitCount,
                            crackleAdsListSSPIndex,
                            crackleInAppBiddingPrice,
                            retryAttempts,
                            crackleAdsErrorCallback
                        )
                    },
                    onSuccess = { crackleInAppBidCallback ->
                        loadInAppBidFallback(
                            context,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            onAdLoaded,
                            onAdFailedToLoad,
                            sspWaitCount,
                            crackleAdsListSSPIndex,
                            crackleAdsError,
                            retryAttempts,
                            crackleInAppBidCallback
                        )
                    }
                )
            } else {
                // Bid-capable SSPs are dropped from the waterfall in every case. They can only be
                // loaded through the in-app winner branch further down. So for units with count
                // above 1, which never bid, such SSPs are not loaded by this method.
                val modifiedResponseBidValue =
                    data.filterNot { it.value.isBidSupported }.map { it.value }.toMutableList()

                // Price the remaining SSPs
                val adsList = BidPriceCalculator.calculate(
                    modifiedResponseBidValue,
                    adUnitInfo,
                    adRequestId,
                    crackleInAppBiddingPrice,
                    crackleBiddingPrice
                )

                // The SSP names are joined with no separator; SSPs named A and B give "AB". The
                // same string goes unchanged to every slot as mediationData.
                val adsQueueList = adsList.joinToString("") {
                    it.ssp.getName()
                }
                // The waterfall index starts at 0 and grows only in loadNativeAds' single-slot
                // failure path. Once it reaches the list size, the in-app winner is the last
                // option.
                if (crackleAdsListSSPIndex < adsList.size) {
                    // Requests up to count slots starting at the index, and each slot gets its own
                    // position i. Example: index 0, count 3, two priced SSPs gives i = 0, 1, 2.
                    // getOrNull(2) is null, so two loads start, each told there are 2 SSPs in
                    // total.
                    for (i in crackleAdsListSSPIndex until crackleAdsListSSPIndex + adUnitInfo.count) {
                        adsList.getOrNull(i)?.let {
                            // Load one SSP slot of this ad unit
                            CrackleAdLoader.adRequestLoader.loadNativeAds(
                                ssp = it.ssp,
                                context = context,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                crackleAdViewAdListener = crackleAdViewAdListener,
                                crackleBiddingPrice = crackleBiddingPrice,
                                isExternalBiddingAds = isExternalBiddingAds,
                                onAdLoaded = onAdLoaded,
                                onAdFailedToLoad = onAdFailedToLoad,
                                crackleAdsListSSPIndex = i,
                                crackleBiddingAdsCount = adsList.size,
                                crackleFinalPrice = it.price,
                                crackleInAppBiddingPrice = crackleInAppBiddingPrice,
                                isRetryAvailable = isRetryAvailable,
                                mediationData = adsQueueList,
                                retryAttempts = retryAttempts
                            )
                        }
                    }
                } else {
                    // Otherwise load the SSP that won the in-app bid
                    if (BidResolver.hasBid(crackleInAppBiddingPrice)) {
                        // The winner is looked up in data, which after bidding also holds
                        // bid-capable SSPs. If its name is missing from the eligible set, failure
                        // is reported with the carried error.
                        val sspEntry = data.find { it.key == crackleInAppBiddingPrice.sspName }
                        sspEntry?.value?.let { s ->
                            CrackleAdLoader.adRequestLoader.loadNativeAds(
                                ssp = s,
                                context = context,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                crackleAdViewAdListener = crackleAdViewAdListener,
                                crackleBiddingPrice = crackleBiddingPrice,
                                isExternalBiddingAds = isExternalBiddingAds,
                                onAdLoaded = onAdLoaded,
                                onAdFailedToLoad = onAdFailedToLoad,
                                crackleAdsListSSPIndex = crackleAdsListSSPIndex,
                                crackleBiddingAdsCount = adsList.size,
                                crackleFinalPrice = crackleInAppBiddingPrice.price,
                                crackleInAppBiddingPrice = crackleInAppBiddingPrice,
                                isRetryAvailable = isRetryAvailable,
                                mediationData = adsQueueList,
                                retryAttempts = retryAttempts
                            )
                        } ?: run {
                            // The winning SSP is no longer eligible (filtered, blocked, or gone
                            // from the map), so the request ends as failed.
                            notifyAdFailed(
                                crackleAdsError,
                                context,
                                adUnitInfo,
                                adRequestId,
                                crackleAdViewAdListener,
                                crackleBiddingPrice,
                                isExternalBiddingAds,
                                onAdFailedToLoad,
                                retryAttempts
                            )
                        }
                    } else {
                        // Waterfall exhausted and no in-app winner: report failure with the
                        // carried error. That is internalError unless a bid error replaced it.
                        notifyAdFailed(
                            crackleAdsError,
                            context,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            onAdFailedToLoad,
                            retryAttempts
                        )
                    }
                }
            }
        } else {
            // No eligible SSP yet: check again in 200 ms, at most 20 times
            if (sspWaitCount < 20) {
                // Each re-check waits 200 ms. With the limit of 20, a unit whose SSPs never appear
                // fails after about 4 seconds (20 × 200 ms). All other arguments, including the
                // index and the bid context, are carried unchanged.
                AdConfig.handler.postDelayed({
                    // Passes this object explicitly. retryLoadAdStep adds 1 to sspWaitCount; it is
                    // the only step on this path that raises it.
                    retryLoadAdStep(
                        this,
                        context,
                        adUnitInfo,
                        adRequestId,
                        crackleAdViewAdListener,
                        crackleBiddingPrice,
                        isExternalBiddingAds,
                        onAdLoaded,
                        onAdFailedToLoad,
                        sspWaitCount,
                        crackleAdsListSSPIndex,
                        crackleInAppBiddingPrice,
                        isRetryAvailable,
                        crackleAdsError,
                        retryAttempts
                    )
                }, 200)
            } else {
                // Wait limit reached with no eligible SSP, so the request is reported as failed.
                notifyAdFailed(
                    crackleAdsError,
                    context,
                    adUnitInfo,
                    adRequestId,
                    crackleAdViewAdListener,
                    crackleBiddingPrice,
                    isExternalBiddingAds,
                    onAdFailedToLoad,
                    retryAttempts
                )
            }
        }
    }

    /** Loads unified ads in the given formats from the eligible SSPs, waiting for the SSP map while none is eligible */
    internal fun loadBiddingAdFormats(context: Context,
                                     adFormat: List<AdFormat>,
                                     adUnitInfo: AdUnitInfo,
                                     adRequestId: String,
                                     crackleAdViewAdListener: CrackleAdViewAdListener?,
                                     crackleBiddingPrice: Double, isExternalBiddingAds: Boolean,
                                     isAdManagerAdRequestFirst: AtomicBoolean,
                                     onAdLoaded: () -> Unit,
                                     onAdFailedToLoad: () -> Unit,
                                     sspWaitCount: Int,
                                     crackleAdsListSSPIndex: Int,
                                     crackleInAppBiddingPrice: BidContext,
                                     isRetryAvailable: Boolean,
                                     crackleAdsError: AdsError,
                                     retryAttempts: Int) {

        // Mirrors loadBiddingAds for unified formats. The differences are the support check and
        // the failure handler, which is notifyUnifiedAdFailed and may first try the metadata
        // fallback.
        val adEligibleSSPs by lazy {
            // The shared SSP map is locked while it is filtered; the lazy result is computed once,
            // at the read below.
            synchronized(AdConfig.sspMap) {
                AdConfig.sspMap.entries.filter { adUnitInfo.sspNames.contains(it.key) && it.key != "13" }
                    .filter {
                        // Only the first requested format decides support, so adFormat must hold
                        // at least one entry or this index throws. After bidding (isRetryAvailable
                        // true), bid-capable SSPs also pass.
                        it.value.isBannerAdSupported(adFormat[0]) || (isRetryAvailable && it.value.isBidSupported)
                    }.filter {
                        // Eligibility uses the higher of the external and in-app prices, as in the
                        // native path.
                        BannerFilter.isEligible(adUnitInfo, it.key, maxOf(crackleBiddingPrice, crackleInAppBiddingPrice.price))
                    }.filterNot { SspBlockList.isBlocked(it.key, adUnitInfo) }
            }
        }

        // An empty result turns into null so that the wait branch handles it.
        val data: List<Map.Entry<String, SSP>>? = adEligibleSSPs.ifEmpty { null }

        // Here the empty-name test is written null-safe: a null sspName does not count as empty,
        // so no bid round starts for it.
        if (data != null) {
            // Single-slot unit without a winning bid yet: run in-app bidding on the bid-capable SSPs first
            if (adUnitInfo.count == 1 && crackleInAppBiddingPrice.sspName?.isEmpty() == true && !isRetryAvailable && data.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                    .isNotEmpty()
            ) {
                // One in-app bid round over the bid-capable SSPs. Both callbacks return here with
                // isRetryAvailable true, so the round is not repeated in the same chain.
                AdInfo.load(
                    context = context,
                    adsList = BidPriceCalculator.calculate(
                        data.filter { it.value.isBidSupported }.map { it.value }.toMutableList(),
                        adUnitInfo,
                        "",
                        crackleInAppBiddingPrice,
                        crackleBiddingPrice
                    ),
                    adUnitInfo = adUnitInfo,
                    isExternalBiddingAds = isExternalBiddingAds,
                    onFailure = { crackleAdsErrorCallback ->
                        loadAdsErrorFormatsFallback(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            isAdManagerAdRequestFirst,
                            onAdLoaded,
                            onAdFailedToLoad,
                            sspWaitCount,
                            crackleAdsListSSPIndex,
                            crackleInAppBiddingPrice,
                            retryAttempts,
                            crackleAdsErrorCallback
                        )
                    },
                    onSuccess = { crackleInAppBidCallback ->
                        loadAdFormatsFallbackInApp(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            isAdManagerAdRequestFirst,
                            onAdLoaded,
                            onAdFailedToLoad,
                            sspWaitCount,
                            crackleAdsListSSPIndex,
                            crackleAdsError,
                            retryAttempts,
                            crackleInAppBidCallback
                        )
                    }
                )
            } else {
                // Only SSPs without bid support make up the format waterfall; bid-capable ones are
                // reachable only as the in-app winner.
                val modifiedBidValue =
                    data.filterNot { it.value.isBidSupported }.map { it.value }.toMutableList()

                // Price the remaining SSPs
                val adsList = BidPriceCalculator.calculate(
                    modifiedBidValue, adUnitInfo, adRequestId, crackleInAppBiddingPrice, crackleBiddingPrice
                )

                // The SSP names are concatenated in price order without a separator and passed to
                // each slot as mediationData.
                val adsQueueList = adsList.joinToString("") {
                    it.ssp.getName()
                }

                // While the index is inside the priced list, load the next count slots; otherwise
                // fall back to the in-app winner.
                if (crackleAdsListSSPIndex < adsList.size) {
                    // A window of count slots; positions past the list end are skipped by
                    // getOrNull. Each load starts with no metadata, so the fallback in
                    // notifyUnifiedAdFailed stays available.
                    for (i in crackleAdsListSSPIndex until crackleAdsListSSPIndex + adUnitInfo.count) {
                        adsList.getOrNull(i)?.let {
                            // Load one SSP slot of this ad unit
                            CrackleAdLoader.adRequestLoader.loadUnifiedNativeAds(
                                ssp = it.ssp,
                                context = context,
                                adFormat = adFormat,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                crackleAdViewAdListener = crackleAdViewAdListener,
                                crackleBiddingPrice = crackleBiddingPrice,
                                isExternalBiddingAds = isExternalBiddingAds,
                                isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
                                onAdLoaded = onAdLoaded,
                                onAdFailedToLoad = onAdFailedToLoad,
                                crackleAdsListSSPIndex = i,
                                crackleBiddingAdsCount = adsList.size,
                                crackleFinalPrice = it.price,
                                crackleInAppBiddingPrice = crackleInAppBiddingPrice,
                                isRetryAvailable = isRetryAvailable,
                                mediationData = adsQueueList,
                                retryAttempts = retryAttempts,
                                crackleAdMetadata = null
                            )
                        }
                    }
                } else {
                    // Otherwise load the SSP that won the in-app bid
                    if (BidResolver.hasBid(crackleInAppBiddingPrice)) {
                        // The in-app winner is looked up by name among the eligible entries.
                        val sspEntry = data.find { it.key == crackleInAppBiddingPrice.sspName }
                        sspEntry?.value?.let { s ->
                            CrackleAdLoader.adRequestLoader.loadUnifiedNativeAds(
                                ssp = s,
                                context = context,
                                adFormat = adFormat,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                crackleAdViewAdListener = crackleAdViewAdListener,
                                crackleBiddingPrice = crackleBiddingPrice,
                                isExternalBiddingAds = isExternalBiddingAds,
                                isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
                                onAdLoaded = onAdLoaded,
                                onAdFailedToLoad = onAdFailedToLoad,
                                crackleAdsListSSPIndex = crackleAdsListSSPIndex,
                                crackleBiddingAdsCount = adsList.size,
                                crackleFinalPrice = crackleInAppBiddingPrice.price,
                                crackleInAppBiddingPrice = crackleInAppBiddingPrice,
                                isRetryAvailable = isRetryAvailable,
                                mediationData = adsQueueList,
                                retryAttempts = retryAttempts,
                                crackleAdMetadata = null
                            )
                        } ?: run {
                            // The slot count, price and mediationData passed here are 0, 0.0 and
                            // "". With null metadata, notifyUnifiedAdFailed first tries the "13"
                            // metadata fallback with these values before reporting failure.
                            notifyUnifiedAdFailed(
                                crackleAdsError,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                crackleAdViewAdListener,
                                crackleBiddingPrice,
                                isExternalBiddingAds,
                                isAdManagerAdRequestFirst,
                                onAdLoaded,
                                onAdFailedToLoad,
                                crackleAdsListSSPIndex,
                                0,
                                0.0,
                                crackleInAppBiddingPrice,
                                isRetryAvailable,
                                "",
                                retryAttempts,
                                null
                            )
                        }
                    } else {
                        // No in-app winner and the waterfall is exhausted. The failure handler may
                        // still start the metadata fallback.
                        notifyUnifiedAdFailed(
                            crackleAdsError,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            crackleAdViewAdListener,
                            crackleBiddingPrice,
                            isExternalBiddingAds,
                            isAdManagerAdRequestFirst,
                            onAdLoaded,
                            onAdFailedToLoad,
                            crackleAdsListSSPIndex,
                            0,
                            0.0,
                            crackleInAppBiddingPrice,
                            isRetryAvailable,
                            "",
                            retryAttempts,
                            null
                        )
                    }
                }
            }
        } else {
            // No eligible SSP yet: check again in 200 ms, at most 20 times
            if (sspWaitCount < 20) {
                // Re-checks every 200 ms, at most 20 times, as in the native path.
                AdConfig.handler.postDelayed({
                    // retryLoadAdFormatsStep raises sspWaitCount by one and passes everything else
                    // unchanged, including the shared isAdManagerAdRequestFirst flag.
                    retryLoadAdFormatsStep(
                        this,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        crackleAdViewAdListener,
                        crackleBiddingPrice,
                        isExternalBiddingAds,
                        isAdManagerAdRequestFirst,
                        onAdLoaded,
                        onAdFailedToLoad,
                        sspWaitCount,
                        crackleAdsListSSPIndex,
                        crackleInAppBiddingPrice,
                        isRetryAvailable,
                        crackleAdsError,
                        retryAttempts
                    )
                }, 200)
            } else {
                // Out of re-checks: the failure handler runs, which may still try the metadata
                // fallback before giving up.
                notifyUnifiedAdFailed(
                    crackleAdsError,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    crackleAdViewAdListener,
                    crackleBiddingPrice,
                    isExternalBiddingAds,
                    isAdManagerAdRequestFirst,
                    onAdLoaded,
                    onAdFailedToLoad,
                    crackleAdsListSSPIndex,
                    0,
                    0.0,
                    crackleInAppBiddingPrice,
                    isRetryAvailable,
                    "",
                    retryAttempts,
                    null
                )
            }
        }
    }

    /**
     * Entry point for native ads: hands the request to [AdLoadCallbacks] and records it.
     *
     * @param adRequestId id of this ad request
     * @param crackleBiddingPrice bidding price of the mediation partner, if any
     * @param onAdLoaded called once an ad is loaded
     * @param onAdFailedToLoad called when no ad could be loaded on the first attempt
     * @param retryAttempts number of retries done so far
     */
    internal fun loadAdWithRetry(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = System.currentTimeMillis().toString(),
        crackleAdViewAdListener: CrackleAdViewAdListener? = null,
        crackleBiddingPrice: Double = 0.0,
        isExternalBiddingAds: Boolean = false,
        onAdLoaded: () -> Unit = {},
        onAdFailedToLoad: () -> Unit = {},
        retryAttempts: Int = 0
    ) {
        // Hands the request to AdLoadCallbacks with two continuations. onPreLoad starts a fresh
        // chain with external bidding forced off; onRetryCall starts one that keeps the caller's
        // external flag. Which one runs, if any, is decided by AdLoadCallbacks. adsIndex is null
        // and calledFrom marks this as the native path.
        AdLoadCallbacks.load(
            adUnitInfo = adUnitInfo, crackleAdViewAdListener = crackleAdViewAdListener, adsIndex = null,
            isExternalBiddingAds = isExternalBiddingAds, calledFrom = CrackleAdLoader.nativeAdCalledFrom,
            onPreLoad = {
                loadAdFallback(
                    context, adUnitInfo, adRequestId,
                    crackleAdViewAdListener, crackleBiddingPrice,
                    onAdLoaded, onAdFailedToLoad, retryAttempts
                )
            },
            onRetryCall = {
                retryLoadAd(
                    context, adUnitInfo, adRequestId, crackleAdViewAdListener,
                    crackleBiddingPrice, isExternalBiddingAds,
                    onAdLoaded, onAdFailedToLoad, retryAttempts
                )
            })
        // The request is tracked right after the hand-off, on every call, including each delayed
        // retry made through retryLoad.
        AdEventTracker.trackRequest(adUnitInfo.adUnitId)
    }

    /** Starts loadBiddingAds with an empty bid context and external bidding off. */
    private fun loadAdFallback(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryAttempts: Int
    ) {
        // Fresh native chain with isExternalBiddingAds false. Later failures therefore do not
        // reach the listener's onAdFailedToLoad in notifyAdFailed, and the retry listener gets
        // retryEnabled false.
        CrackleAdLoader.adRequestLoader.loadBiddingAds(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = false,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = 0,
            crackleAdsListSSPIndex = 0,
            crackleInAppBiddingPrice = BidContext(),
            isRetryAvailable = false,
            crackleAdsError = AdsErrors.internalError,
            retryAttempts = retryAttempts
        )
    }

    /** Continues loadBiddingAds with the in-app bid result */
    private fun loadInAppBidFallback(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleAdsError: AdsError, retryAttempts: Int, it: BidContext) {
        // The bid result becomes the new BidContext, and isRetryAvailable true lets bid-capable
        // SSPs pass the support filter while skipping a second bid round. The wait count,
        // waterfall index and the previous error are carried.
        CrackleAdLoader.adRequestLoader.loadBiddingAds(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = it,
            isRetryAvailable = true,
            crackleAdsError = crackleAdsError,
            retryAttempts = retryAttempts
        )
    }

    /** Continues loadBiddingAds after in-app bidding failed, keeping the previous bid */
    private fun loadAdsErrorFallback(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleInAppBiddingPrice: BidContext, retryAttempts: Int, it: AdsError) {
        // Bidding failed: the previous BidContext is kept (normally empty, so no winner),
        // isRetryAvailable true prevents a repeat bid, and the bid error replaces the error later
        // reported on failure.
        CrackleAdLoader.adRequestLoader.loadBiddingAds(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = crackleInAppBiddingPrice,
            isRetryAvailable = true,
            crackleAdsError = it,
            retryAttempts = retryAttempts
        )
    }

    /** Runs loadBiddingAds again with the wait counter increased */
    private fun retryLoadAdStep(loader: AdRequestLoader, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleInAppBiddingPrice: BidContext, isRetryAvailable: Boolean, crackleAdsError: AdsError, retryAttempts: Int) {
        // Same arguments with sspWaitCount one higher, so the 20-check limit in loadBiddingAds is
        // eventually reached.
        loader.loadBiddingAds(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount + 1,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = crackleInAppBiddingPrice,
            isRetryAvailable = isRetryAvailable,
            crackleAdsError = crackleAdsError,
            retryAttempts = retryAttempts
        )
    }

    /** Loads a native ad from one SSP */
    internal fun loadNativeAds(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        isExternalBiddingAds: Boolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        crackleAdsListSSPIndex: Int,
        crackleBiddingAdsCount: Int,
        crackleFinalPrice: Double,
        crackleInAppBiddingPrice: BidContext,
        isRetryAvailable: Boolean,
        mediationData: String,
        retryAttempts: Int
    ) {

        // The SSP's own ad unit id for this unit; an empty string means none is configured, which
        // is handled as a failed slot below.
        val sspAdUnitId = BannerFilter.sspKey(ssp.getName(), adUnitInfo)

        if (sspAdUnitId.isNotEmpty()) {
            // The resolved price for this SSP goes to the listener as adSource, while
            // crackleFinalPrice (the waterfall or winning price) goes to the SSP call itself.
            val finalPrice = BidResolver.resolve(crackleInAppBiddingPrice, ssp.getName())
            // BannerAdRetryListener gets the slot's position, the total SSP count, the callbacks
            // and the retry counter, so the load result can continue or end the chain. No-bid and
            // bid-value events are forwarded to AdEventTracker through the two lambdas.
            ssp.loadNativeAd(
                context = context,
                adUnitId = sspAdUnitId,
                listener = BannerAdRetryListener(
                    currentSspName = ssp.getName(),
                    price = crackleBiddingPrice,
                    adSource = finalPrice,
                    attemptIndex = crackleAdsListSSPIndex,
                    maxAttempts = crackleBiddingAdsCount,
                    cacheEnabled = isRetryAvailable,
                    startTimeMillis = System.currentTimeMillis(),
                    context = context,
                    adUnitId = adRequestId,
                    requestKey = mediationData,
                    onLoadedCallback = onAdLoaded,
                    fallbackCallback = onAdFailedToLoad,
                    adConfig = adUnitInfo,
                    delegateListener = crackleAdViewAdListener,
                    retryEnabled = isExternalBiddingAds,
                    requestId = retryAttempts
                ),
                onNoBid = { reportNoBid(adUnitInfo, ssp) },
                onBidValueCallback = { bidPrice -> reportBidValue(adUnitInfo, ssp, bidPrice) },
                crackleFinalPrice = crackleFinalPrice,
                preBidParameters = crackleInAppBiddingPrice.preBidParameters,
                baseUrl = AdConfig.baseUrl(),
                loadAdCount = BannerFilter.bidCount(ssp.getName(), adUnitInfo),
                bundle = AdConfig.bundleFor(context, ssp.getName(), sspAdUnitId, crackleBiddingPrice, mediationData),
                bidTimeout = adUnitInfo.timeoutMs,
                crackleAdUnitId = adUnitInfo.adUnitId)

            // After the request, SSPs without bid support are recorded in SspBlockList for this
            // unit, the same list whose isBlocked check removes SSPs from the eligible set.
            // Bid-capable SSPs are never recorded here.
            if (!ssp.isBidSupported) {
                SspBlockList.block(ssp.getName(), adUnitInfo)
            }

            // Tracked as soon as loadNativeAd returns, whatever the listener later reports.
            AdEventTracker.trackLoaded(adUnitInfo.adUnitId, ssp.getName(), isExternalBiddingAds)
        } else {
            // no SSP ad unit id: handle it as a failed request
            if (adUnitInfo.count == 1) {
                // Single-slot unit: skip to the next waterfall entry. The index goes up by one,
                // the wait count resets to 0 and the error becomes internalError. Example: index 0
                // of a 2-entry list retries at 1; from index 1 the next call reaches the in-app
                // winner or failure branch.
                loadBiddingAds(
                    context,
                    adUnitInfo,
                    adRequestId,
                    crackleAdViewAdListener,
                    crackleBiddingPrice,
                    isExternalBiddingAds,
                    onAdLoaded,
                    onAdFailedToLoad,
                    0,
                    crackleAdsListSSPIndex + 1,
                    crackleInAppBiddingPrice,
                    isRetryAvailable,
                    AdsErrors.internalError,
                    retryAttempts
                )
            } else {
                val crackleAdsError = AdsErrors.internalError
                // Multi-slot units count failed slots per adRequestId, because the slots started
                // by one loop share that id.
                AdRequestCounter.increment(adRequestId)

                // Failure is reported only when every started slot has failed, that is, the
                // smaller of the list size and count. Example: 2 priced SSPs and count 3 means 2
                // slots start, so the second failure triggers the report.
                if(AdRequestCounter.count(adRequestId) == minOf(crackleBiddingAdsCount, adUnitInfo.count)) {

                    // The counter is reset before reporting, so a retry that reuses the same
                    // adRequestId (retryLoad keeps it) counts from zero.
                    AdRequestCounter.reset(adRequestId)
                    notifyAdFailed(
                        crackleAdsError,
                        context,
                        adUnitInfo,
                        adRequestId,
                        crackleAdViewAdListener,
                        crackleBiddingPrice,
                        isExternalBiddingAds,
                        onAdFailedToLoad,
                        retryAttempts
                    )
                }
            }
        }
    }

    /**
     * For native ads, no-bid events are tracked with null metadata.
     */
    private fun reportNoBid(adUnitInfo: AdUnitInfo, ssp: SSP) {
        AdEventTracker.trackNoBid(adUnitInfo.adUnitId, null, ssp.getName())
    }

    /**
     * Forwards a bid value reported by the SSP to the tracker under this unit's id.
     */
    private fun reportBidValue(adUnitInfo: AdUnitInfo, ssp: SSP, bidPrice: Double) {
        AdEventTracker.trackBid(adUnitInfo.adUnitId, bidPrice, ssp.getName())
    }


    /**
     * Ends a failed native request in order: it calls the caller's callback on the first attempt
     * only, may schedule a full retry, and notifies the external listener. Unlike the format path,
     * it has no metadata fallback.
     */
    internal fun notifyAdFailed(crackleAdsError: AdsError, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, onAdFailedToLoad: () -> Unit, retryAttempts: Int) {

        // Only the original attempt (retryAttempts 0) reaches the caller's callback. Retries
        // started by retryLoad pass no-op callbacks, so a request reports failure to its caller at
        // most once.
        if (retryAttempts == 0) {
            onAdFailedToLoad()
        }


        // Attempts 0, 1 and 2 each schedule a retry, so at most three retries follow, with
        // retryAttempts 1, 2 and 3. The delay for the first one is retryDelay(1). Nothing is
        // scheduled when AdConfig.isRetryEnabled is false for the unit.
        if (AdConfig.isRetryEnabled(adUnitInfo) && retryAttempts <= 2) {
            AdConfig.handler.postDelayed({
                this.retryLoad(context, adUnitInfo, adRequestId, crackleAdViewAdListener, crackleBiddingPrice, retryAttempts)
            }, AdConfig.retryDelay(retryAttempts + 1))
        }
        // The listener hears about the failure only on externally bid requests that have a
        // listener. Retries always run with the external flag off.
        if (isExternalBiddingAds && crackleAdViewAdListener != null) {
            crackleAdViewAdListener.onAdFailedToLoad(crackleAdsError)
        }
    }

    /**
     * A retry goes through the full entry point, so it is tracked again and handed to
     * AdLoadCallbacks. It keeps adRequestId and the listener, turns external bidding off, uses
     * no-op callbacks and raises retryAttempts by one.
     */
    private fun retryLoad(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, retryAttempts: Int) {
        CrackleAdLoader.adRequestLoader.loadAdWithRetry(
            context = context,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = false,
            onAdLoaded = ::emptyResult,
            onAdFailedToLoad = ::unitDefault,
            retryAttempts = retryAttempts + 1
        )
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // MARK - Load AdFormat Methods

    /** Entry point for unified ad formats: hands the request to [AdLoadCallbacks] and records it */
    internal fun loadAdFormats(context: Context,
                              adFormat: List<AdFormat>,
                              adUnitInfo: AdUnitInfo,
                              adRequestId: String = System.currentTimeMillis().toString(),
                              crackleAdViewAdListener: CrackleAdViewAdListener? = null,
                              crackleBiddingPrice: Double = 0.0,
                              isExternalBiddingAds: Boolean = false,
                              isAdManagerAdRequestFirst: AtomicBoolean = AtomicBoolean(false),
                              onAdLoaded: () -> Unit = {},
                              onAdFailedToLoad: () -> Unit = {},
                              retryAttempts: Int = 0) {

        // Hands the format request to AdLoadCallbacks with a fresh-chain continuation and a retry
        // continuation; calledFrom marks this as the format path.
        AdLoadCallbacks.load(
            adUnitInfo = adUnitInfo, crackleAdViewAdListener = crackleAdViewAdListener, adsIndex = null,
            isExternalBiddingAds = isExternalBiddingAds, calledFrom = CrackleAdLoader.adFormatsCalledFrom,
            onPreLoad = {
                loadAdFormatsFallback(
                    context, adFormat, adUnitInfo, adRequestId,
                    crackleAdViewAdListener, crackleBiddingPrice,
                    onAdLoaded, onAdFailedToLoad, retryAttempts
                )
            },
            onRetryCall = {
                retryLoadAdFormats(
                    context, adFormat, adUnitInfo, adRequestId, crackleAdViewAdListener,
                    crackleBiddingPrice, isExternalBiddingAds, isAdManagerAdRequestFirst,
                    onAdLoaded, onAdFailedToLoad, retryAttempts
                )
            })
        // Each call, including delayed retries, records one request for the unit.
        AdEventTracker.trackRequest(adUnitInfo.adUnitId)
    }

    /** Starts loadBiddingAdFormats with an empty bid context and external bidding off. */
    private fun loadAdFormatsFallback(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryAttempts: Int
    ) {
        // Fresh format chain with external bidding off and a new AtomicBoolean(false). The
        // caller's flag is not used, so formats are rebuilt with defaults in loadUnifiedNativeAds.
        CrackleAdLoader.adRequestLoader.loadBiddingAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = false,
            isAdManagerAdRequestFirst = AtomicBoolean(false),
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = 0,
            crackleAdsListSSPIndex = 0,
            crackleInAppBiddingPrice = BidContext(),
            isRetryAvailable = false,
            crackleAdsError = AdsErrors.internalError,
            retryAttempts = retryAttempts
        )
    }

    /** Continues loadBiddingAdFormats with the in-app bid result */
    private fun loadAdFormatsFallbackInApp(context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, isAdManagerAdRequestFirst: AtomicBoolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleAdsError: AdsError, retryAttempts: Int, it: BidContext) {
        // Continues with the bid result as BidContext and isRetryAvailable true, carrying the
        // shared flag, wait count, index and previous error.
        CrackleAdLoader.adRequestLoader.loadBiddingAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = it,
            isRetryAvailable = true,
            crackleAdsError = crackleAdsError,
            retryAttempts = retryAttempts
        )
    }

    /** Continues loadBiddingAdFormats after in-app bidding failed, keeping the previous bid */
    private fun loadAdsErrorFormatsFallback(context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, isAdManagerAdRequestFirst: AtomicBoolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleInAppBiddingPrice: BidContext, retryAttempts: Int, it: AdsError) {
        // Bidding failed: keep the old BidContext, stop further bid rounds, and report the bid
        // error if the chain later fails.
        CrackleAdLoader.adRequestLoader.loadBiddingAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = crackleInAppBiddingPrice,
            isRetryAvailable = true,
            crackleAdsError = it,
            retryAttempts = retryAttempts
        )
    }

    /** Runs loadBiddingAdFormats again with the wait counter increased */
    private fun retryLoadAdFormatsStep(loader: AdRequestLoader, context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, isExternalBiddingAds: Boolean, isAdManagerAdRequestFirst: AtomicBoolean, onAdLoaded: () -> Unit, onAdFailedToLoad: () -> Unit, sspWaitCount: Int, crackleAdsListSSPIndex: Int, crackleInAppBiddingPrice: BidContext, isRetryAvailable: Boolean, crackleAdsError: AdsError, retryAttempts: Int) {
        // Re-runs the format chain with sspWaitCount increased by one, toward the limit of 20.
        loader.loadBiddingAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = isExternalBiddingAds,
            isAdManagerAdRequestFirst = isAdManagerAdRequestFirst,
            onAdLoaded = onAdLoaded,
            onAdFailedToLoad = onAdFailedToLoad,
            sspWaitCount = sspWaitCount + 1,
            crackleAdsListSSPIndex = crackleAdsListSSPIndex,
            crackleInAppBiddingPrice = crackleInAppBiddingPrice,
            isRetryAvailable = isRetryAvailable,
            crackleAdsError = crackleAdsError,
            retryAttempts = retryAttempts
        )
    }

    /** Loads a unified ad from one SSP, optionally with ad metadata that overrides the ad unit id and pre-bid values */
    internal fun loadUnifiedNativeAds(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        isExternalBiddingAds: Boolean,
        isAdManagerAdRequestFirst: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        crackleAdsListSSPIndex: Int,
        crackleBiddingAdsCount: Int,
        crackleFinalPrice: Double,
        crackleInAppBiddingPrice: BidContext,
        isRetryAvailable: Boolean,
        mediationData: String,
        retryAttempts: Int,
        crackleAdMetadata: AdMetadata?
    ) {

        // An empty id is acceptable here when metadata is supplied, which is how the "13" fallback
        // loads without a configured SSP id.
        val sspAdUnitId = BannerFilter.sspKey(ssp.getName(), adUnitInfo)

        if (sspAdUnitId.isNotEmpty() || crackleAdMetadata != null) {
            // The metadata's adUnitId wins when it is non-null; otherwise the SSP's configured id
            // is used.
            val finalAdUnitId = if(crackleAdMetadata?.adUnitId == null) sspAdUnitId else crackleAdMetadata.adUnitId ?: sspAdUnitId

            // Formats are reused only for the first request of a bid-preferred unit; otherwise rebuilt with defaults
            val adRequestFormat = if(isAdManagerAdRequestFirst.get() && adUnitInfo.bidPreferred) adFormat else adFormat.map {
                // Rebuilt formats: U and LU become default-constructed instances of the same type,
                // AU keeps its w (for example AU(320) becomes a new AU(320)), and any other format
                // is passed as is.
                when (it) {
                    is AdFormat.U -> AdFormat.U()
                    is AdFormat.LU -> AdFormat.LU()
                    is AdFormat.AU -> AdFormat.AU(it.w)
                    else -> it
                }
            }

            // The resolved price for this SSP goes to the listener as adSource, separate from
            // crackleFinalPrice.
            val finalPrice = BidResolver.resolve(crackleInAppBiddingPrice, ssp.getName())
            // The listener shares the isAdManagerAdRequestFirst flag and the metadata, so its
            // result handling sees the same state. With metadata present, its six pre-bid values
            // are passed as a list in order; without it, the BidContext's parameters are used.
            // measurementUrl is the tag of the first sampling config whose label equals the SSP
            // name, or "" if none matches.
            ssp.loadUnifiedAd(
                context = context,
                unifiedAdUnitId = finalAdUnitId,
                adRequestFormat = adRequestFormat,
                listener = AdLoadRetryListener(
                    currentSspName = ssp.getName(),
                    price = crackleBiddingPrice,
                    adSource = finalPrice,
                    maxAttempts = crackleBiddingAdsCount,
                    attemptIndex = crackleAdsListSSPIndex,
                    cacheEnabled = isRetryAvailable,
                    startTimeMillis = System.currentTimeMillis(),
                    context = context,
                    adUnitId = adRequestId,
                    requestKey = mediationData,
                    ssps = adFormat ,
                    loadingFlag = isAdManagerAdRequestFirst,
                    onLoadedCallback = onAdLoaded,
                    fallbackCallback = onAdFailedToLoad,
                    adConfig = adUnitInfo,
                    adHolder = crackleAdMetadata,
                    delegateListener = crackleAdViewAdListener,
                    retryEnabled = isExternalBiddingAds,
                    requestId = retryAttempts
                ),
                onNoBid = { reportUnifiedNoBid(adUnitInfo, ssp, crackleAdMetadata) },
                onBidValueCallback = { bidPrice -> reportBidPrice(adUnitInfo, ssp, bidPrice) },
                crackleFinalPrice = crackleFinalPrice,
                preBidParameters = if(crackleAdMetadata == null || listOf(crackleAdMetadata.firstPreBidValue, crackleAdMetadata.secondPreBidValue, crackleAdMetadata.thirdPreBidValue, crackleAdMetadata.fourthPreBidValue, crackleAdMetadata.fifthPreBidValue, crackleAdMetadata.sixthPreBidValue) == null) crackleInAppBiddingPrice.preBidParameters else ((listOf(crackleAdMetadata.firstPreBidValue, crackleAdMetadata.secondPreBidValue, crackleAdMetadata.thirdPreBidValue, crackleAdMetadata.fourthPreBidValue, crackleAdMetadata.fifthPreBidValue, crackleAdMetadata.sixthPreBidValue))),
                baseUrl = AdConfig.baseUrl(),
                loadAdCount = BannerFilter.bidCount(ssp.getName(), adUnitInfo),
                successCallback = { reportUnifiedBid(ssp, crackleAdMetadata) },
                bundle = AdConfig.bundleFor(context, ssp.getName(), sspAdUnitId, crackleBiddingPrice, mediationData),
                bidTimeout = adUnitInfo.timeoutMs,
                allowedToLoadByDefault = BannerRules.allows(ssp.getName(), adUnitInfo),
                adUnitId = adUnitInfo.adUnitId,
                measurementUrl = (adUnitInfo.samplingConfigs.find { it.label == ssp.getName() })?.tag ?: ""
            )

            // Non-bid SSPs are recorded in SspBlockList after being requested, which affects the
            // eligibility filter on later passes for this unit.
            if (!ssp.isBidSupported) {
                SspBlockList.block(ssp.getName(), adUnitInfo)
            }

            // Tracked once the load call returns, independent of the listener's result.
            AdEventTracker.trackLoaded(adUnitInfo.adUnitId, ssp.getName(), isExternalBiddingAds)
        } else { // no SSP ad unit id and no metadata: handle it as a failed request

            // Reached only with an empty SSP id and no metadata.
            if(adUnitInfo.count == 1) {
                // Single slot: move to the next waterfall entry with the wait count reset and
                // internalError as the carried error.
                loadBiddingAdFormats(context, adFormat, adUnitInfo, adRequestId, crackleAdViewAdListener, crackleBiddingPrice, isExternalBiddingAds, isAdManagerAdRequestFirst, onAdLoaded, onAdFailedToLoad, 0, crackleAdsListSSPIndex+1, crackleInAppBiddingPrice, isRetryAvailable, AdsErrors.internalError, retryAttempts)
            } else {
                val crackleAdsError = AdsErrors.internalError
                // Multi-slot: failed slots are counted per adRequestId, as in loadNativeAds.
                AdRequestCounter.increment(adRequestId)

                // Failure is reported once failures equal the number of slots started, min(list
                // size, count). Example: 5 priced SSPs and count 2 means 2 failures trigger it.
                if(AdRequestCounter.count(adRequestId) == minOf(crackleBiddingAdsCount, adUnitInfo.count)) {

                    // Reset before reporting so a retry that reuses the id starts counting at
                    // zero.
                    AdRequestCounter.reset(adRequestId)
                    // Metadata is null here, so the failure handler tries the "13" fallback before
                    // giving up.
                    notifyUnifiedAdFailed(
                        crackleAdsError,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        crackleAdViewAdListener,
                        crackleBiddingPrice,
                        isExternalBiddingAds,
                        isAdManagerAdRequestFirst,
                        onAdLoaded,
                        onAdFailedToLoad,
                        crackleAdsListSSPIndex,
                        crackleBiddingAdsCount,
                        crackleFinalPrice,
                        crackleInAppBiddingPrice,
                        isRetryAvailable,
                        mediationData,
                        retryAttempts,
                        null
                    )
                }
            }
        }
    }

    /**
     * Unified no-bid events include the metadata, which is null unless this was the fallback load.
     */
    private fun reportUnifiedNoBid(adUnitInfo: AdUnitInfo, ssp: SSP, crackleAdMetadata: AdMetadata?) {
        AdEventTracker.trackNoBid(adUnitInfo.adUnitId, crackleAdMetadata, ssp.getName())
    }

    /**
     * Called through successCallback, and records the SSP name with any metadata used.
     */
    private fun reportUnifiedBid(ssp: SSP, crackleAdMetadata: AdMetadata?) {
        AdEventTracker.trackUnifiedBid(ssp.getName(), crackleAdMetadata)
    }

    /**
     * Forwards a bid value from the SSP to the tracker under this unit's id.
     */
    private fun reportBidPrice(adUnitInfo: AdUnitInfo, ssp: SSP, bidPrice: Double) {
        AdEventTracker.trackBid(adUnitInfo.adUnitId, bidPrice, ssp.getName())
    }

    /**
     * Ends a failed format request. If no metadata has been tried yet, it first tries the "13"
     * fallback and returns early. Otherwise it fires the first-attempt callback, schedules a
     * retry, notifies the external listener and clears the shared flag.
     */
    internal fun notifyUnifiedAdFailed(
        crackleAdsError: AdsError,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleBiddingPrice: Double,
        isExternalBiddingAds: Boolean,
        isAdManagerAdRequestFirst: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        crackleAdsListSSPIndex: Int,
        crackleBiddingAdsCount: Int,
        crackleFinalPrice: Double,
        crackleInAppBiddingPrice: BidContext,
        isRetryAvailable: Boolean,
        mediationData: String,
        retryAttempts: Int,
        crackleAdMetadata: AdMetadata?
    ) {

        // Before failing, try the fallback metadata on SSP "13" when no metadata was used yet.
        if (crackleAdMetadata == null) {
            // Fallback metadata is requested at the higher of the external price and the unit's
            // minimum price. For example, an external price of 0.0 and a minimum of 0.3 asks at
            // 0.3.
            val fallbackMeta = BannerFilter.fallbackMetadata(
                adUnitInfo,
                maxOf(crackleBiddingPrice, adUnitInfo.minPrice)
            )
            if (fallbackMeta != null) {
                // Key "13" is read directly, under the map's lock; it is excluded from the normal
                // eligibility filter.
                val fallbackSsp = synchronized(AdConfig.sspMap) {
                    AdConfig.sspMap["13"]
                }
                if (fallbackSsp != null) {
                    // The load runs with the fallback metadata, so it takes the loading branch
                    // even without a configured SSP id. Because the metadata is non-null, a later
                    // call to this handler with that metadata skips the fallback, which keeps the
                    // fallback to one try.
                    CrackleAdLoader.adRequestLoader.loadUnifiedNativeAds(
                        fallbackSsp,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        crackleAdViewAdListener,
                        crackleBiddingPrice,
                        isExternalBiddingAds,
                        isAdManagerAdRequestFirst,
                        onAdLoaded,
                        onAdFailedToLoad,
                        crackleAdsListSSPIndex,
                        crackleBiddingAdsCount,
                        crackleFinalPrice,
                        crackleInAppBiddingPrice,
                        isRetryAvailable,
                        mediationData,
                        retryAttempts,
                        fallbackMeta
                    )
                    // When the fallback starts, nothing else runs: no caller callback, no retry,
                    // no listener notice and no flag reset.
                    return
                }
            }
        }

        // Only the original attempt reaches the caller's failure callback; retries carry no-op
        // callbacks.
        if (retryAttempts == 0) {
            onAdFailedToLoad()
        }


        // Only attempts 0 and 1 schedule a retry, so at most two retries follow, one fewer than
        // the native path allows. Each waits retryDelay(retryAttempts + 1).
        if(AdConfig.isRetryEnabled(adUnitInfo) && retryAttempts < 2) {
            AdConfig.handler.postDelayed({
                this.retryLoadFormats(context, adFormat, adUnitInfo, adRequestId, crackleAdViewAdListener, crackleBiddingPrice, retryAttempts)
            }, AdConfig.retryDelay(retryAttempts + 1))
        }

        // The listener is notified only for externally bid requests with a listener attached.
        if(isExternalBiddingAds && crackleAdViewAdListener != null) {
            crackleAdViewAdListener.onAdFailedToLoad(crackleAdsError)
        }
        // Clearing the shared flag makes later loads that share it rebuild formats with defaults
        // instead of reusing the caller's list.
        isAdManagerAdRequestFirst.set(false)
    }

    private fun retryLoadFormats(context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, adRequestId: String, crackleAdViewAdListener: CrackleAdViewAdListener?, crackleBiddingPrice: Double, retryAttempts: Int) {
        // Restarts through loadAdFormats with the same id and listener, external bidding off, a
        // fresh false flag so formats are rebuilt, no-op callbacks and the attempt count raised by
        // one.
        CrackleAdLoader.adRequestLoader.loadAdFormats(
            context = context,
            adFormat = adFormat,
            adUnitInfo = adUnitInfo,
            adRequestId = adRequestId,
            crackleAdViewAdListener = crackleAdViewAdListener,
            crackleBiddingPrice = crackleBiddingPrice,
            isExternalBiddingAds = false,
            isAdManagerAdRequestFirst = AtomicBoolean(false),
            onAdLoaded = ::emptyResult,
            onAdFailedToLoad = ::unitValue,
            retryAttempts = retryAttempts + 1
        )
    }

    /**
     * No-op used as onAdLoaded for retries, so the original caller's success callback is never
     * called by a retry.
     */
    private fun emptyResult() {

    }

    /**
     * No-op failure callback for format retries; notifyUnifiedAdFailed would not call it for
     * retries anyway.
     */
    private fun unitValue() {

    }

    /**
     * No-op failure callback for native retries, passed by retryLoad.
     */
    private fun unitDefault() {

    }
}
