/*
 * Loads a banner for the relative ad view by walking a chain of SSP adapters, first running a
 * bidding auction when one is needed and then trying non-bid adapters in segments. loadAd hands
 * two start lambdas to AdLoadCallbacks.load, and both enter loadSspChain with index 0 and an empty
 * BidContext. loadSspChain re-enters itself through CrackleRelativeAdView.adViewLoader after the
 * auction, after skipped adapters and on 200 ms polling, and calls loadFromSsp for each slot.
 * Failures end in handleLoadError, which may try the adapter stored under key "13" with fallback
 * metadata, notifies callbacks, and schedules up to two delayed restarts through scheduleRetry.
 * Per-request error counts live in AdRequestCounter, keyed by adRequestId.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BannerFilter
import ads.fullscreen.BannerRules
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.BidResolver
import ads.fullscreen.SspBlockList
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import ads.loader.BannerAdListener2 as BannerLoadListener
import tech.jalvalor.core_sdk.ssp.name

/**
 * Загрузчик рекламы для [CrackleRelativeAdView].
 *
 * Координирует полный цикл загрузки баннера:
 * - формирование списка eligible SSP (с фильтрацией по формату, bid, [BannerFilter] и [SspBlockList]);
 * - аукцион через [AdInfo.loadAll] для bid-SSP;
 * - загрузку non-bid SSP сегментами в порядке слотов;
 * - подсчёт ошибок и fallback на общую ошибку;
 * - расчёт задержки повторной загрузки по [AdConfig.retryDelay].
 */
class RelativeAdLoader {

    /**
     * Загружает баннер с автоматическим fallback.
     *
     * @param context Контекст для загрузки SSP.
     * @param adFormat Форматы, поддерживаемые адаптивным контейнером.
     * @param adUnitInfo Метаданные рекламного блока.
     * @param adRequestId Идентификатор запроса (по умолчанию — текущее время).
     * @param listener Listener, получающий события загрузки.
     * @param isFirstAdRequest Флаг первого запроса рекламы.
     * @param onAdLoaded Callback после успешной загрузки баннера.
     * @param onAdFailedToLoad Callback при неудачной загрузке.
     * @param errorNumber Номер повторной попытки после ошибки.
     */
    fun loadAd(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = System.currentTimeMillis().toString(),
        listener: CrackleAdViewAdListener? = null,
        refreshRate: Double = 0.0,
        isRefresh: Boolean = false,
        isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
        onAdLoaded: () -> Unit = {},
        onAdFailedToLoad: () -> Unit = {},
        errorNumber: Int = 0
    ) {
        // The first lambda starts a clean chain with isRefresh false and a fresh AtomicBoolean,
        // while the second forwards the caller's refresh flag and first-request flag. Both start
        // with retryCount 0, sspIndex 0, an empty BidContext, bidPriceUpdated false and
        // internalError as the error to report if nothing loads. The chain is re-entered through
        // CrackleRelativeAdView.adViewLoader, not through this instance.
        AdLoadCallbacks.load(
            adUnitInfo, listener, null, isRefresh, CrackleRelativeAdView.requestState,
            { CrackleRelativeAdView.adViewLoader.loadSspChain(context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, false, AtomicBoolean(false), onAdLoaded, onAdFailedToLoad, 0, 0, BidContext(), false, AdsErrors.internalError, errorNumber) },
            { CrackleRelativeAdView.adViewLoader.loadSspChain(context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, 0, 0, BidContext(), false, AdsErrors.internalError, errorNumber) }
        )
        // The request is tracked after AdLoadCallbacks.load returns, whichever lambda it chose to
        // run.
        AdEventTracker.trackRequest(adUnitInfo.b)
    }

    /**
     * Загружает баннер по цепочке SSP.
     *
     * 1. Отбирает из [AdConfig.sspMap] SSP, которые:
     *    - входят в [AdUnitInfo.h] и не имеют ключа "13";
     *    - поддерживают формат `adFormat[0]` или, при [bidPriceUpdated], bidding;
     *    - проходят [BannerFilter.isEligible];
     *    - не заблокированы в [SspBlockList].
     *    Если подходящих нет — повторяет попытку каждые 200 мс, не более 20 раз.
     * 2. Если `t == 1`, в [crackleInAppBid] нет `n` и ставки ещё не получены —
     *    запускает аукцион bid-SSP через [AdInfo.loadAll].
     * 3. Иначе загружает non-bid SSP сегментом размера `t`, начиная с [sspIndex].
     * 4. Когда слоты исчерпаны — загружает SSP выигравшей ставки либо сообщает об ошибке.
     */
    fun loadSspChain(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        refreshRate: Double,
        isRefresh: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        retryCount: Int,
        sspIndex: Int,
        crackleInAppBid: BidContext,
        bidPriceUpdated: Boolean,
        adsError: AdsError,
        errorNumber: Int
    ) {
        // The map is shared configuration, so all filtering runs inside synchronized(sspMap). The
        // result is a filtered copy that later steps read without the lock.
        val sspMap = AdConfig.sspMap
        val eligible = synchronized(sspMap) {
            // Key "13" is left out of the normal chain. handleLoadError reads that entry only for
            // its fallback load.
            val byPointIds = sspMap.filter { (id, _) -> adUnitInfo.h.contains(id) && id != "13" }
            // Once bid prices are known, bid-capable adapters stay in the set even if they do not
            // support adFormat[0]. The winner lookup after the slots relies on this.
            val formatFiltered = byPointIds.filterValues { ssp ->
                ssp.isBannerAdSupported(adFormat[0]) || (bidPriceUpdated && ssp.isBidSupported())
            }
            // Eligibility is checked against the higher of refreshRate and the bid price p. For
            // example, refreshRate 0.0 and p 1.5 give 1.5.
            val eligibleLocal = formatFiltered
                .filterKeys { key -> BannerFilter.isEligible(adUnitInfo, key, maxOf(refreshRate, crackleInAppBid.p)) }
                .filterKeys { key -> !SspBlockList.isBlocked(key, adUnitInfo) }
            // An empty result becomes null, which starts the polling branch below.
            if (eligibleLocal.isEmpty()) null else eligibleLocal
        }
        if (eligible == null) {
            // retryCount values 0 to 19 each post one more attempt. That gives at most 20
            // re-checks, about four seconds, before the chain gives up.
            if (retryCount < 20) {
                AdConfig.handler.postDelayed({
                    loadSspChain(
                        context, adFormat, adUnitInfo, adRequestId, listener,
                        refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad,
                        retryCount + 1, sspIndex, crackleInAppBid, bidPriceUpdated, adsError, errorNumber
                    )
                }, 200)
            } else {
                // No slot was tried, so totalSsp is 0, price is 0.0 and impressionId is empty.
                handleLoadError(adsError, context, adFormat, adUnitInfo, adRequestId, listener,
                    refreshRate, isRefresh, isFirstAdRequest,
                    onAdLoaded, onAdFailedToLoad, sspIndex, 0, 0.0, crackleInAppBid, bidPriceUpdated, "", errorNumber, null)
            }
            return
        }

        // The auction runs only once per chain. Both loadAll callbacks re-enter with
        // bidPriceUpdated true, which makes this condition false on the next pass.
        val shouldRunBidSegment =
            adUnitInfo.t == 1 && crackleInAppBid.n.isEmpty() && !bidPriceUpdated
        if (shouldRunBidSegment) {
            // Only bid-capable adapters go into the auction. If there are none, control falls
            // through to the non-bid segment in the same call.
            val bidSsps = eligible.entries
                .filter { it.value.isBidSupported() }
                .map { it.value }
                .toMutableList()
            if (bidSsps.isNotEmpty()) {
                val slots = BidPriceCalculator.buildSlots(bidSsps, adUnitInfo, "", crackleInAppBid, refreshRate)
                // On error, the current BidContext is kept and the error replaces adsError. On
                // success, the returned bid becomes crackleInAppBid. Both callbacks keep
                // retryCount and sspIndex unchanged.
                AdInfo.loadAll(
                    context, slots, adUnitInfo, isRefresh,
                    { error -> CrackleRelativeAdView.adViewLoader.loadSspChain(context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount, sspIndex, crackleInAppBid, true, error, errorNumber) },
                    { bid -> CrackleRelativeAdView.adViewLoader.loadSspChain(context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, retryCount, sspIndex, bid, true, adsError, errorNumber) }
                )
                // Everything after this point waits for a loadAll callback.
                return
            }
        }

        val nonBidSsps = eligible.entries
            .filter { !it.value.isBidSupported() }
            .map { it.value }
            .toMutableList()
        // Slots are rebuilt on every pass, so sspIndex refers to a position in this freshly built
        // list.
        val slots = BidPriceCalculator.buildSlots(nonBidSsps, adUnitInfo, adRequestId, crackleInAppBid, refreshRate)
        // The slot names are concatenated in order, so slots named X and Y give "XY". This value
        // is passed to every load in the pass.
        val impressionId = slots.joinToString("") { it.ssp.name }

        if (sspIndex < slots.size) {
            // This loop starts a segment of t loads at once. With 5 slots, sspIndex 4 and t 3,
            // only index 4 exists, because getOrNull skips the missing indices 5 and 6.
            for (i in sspIndex until sspIndex + adUnitInfo.t) {
                val ssp = slots.getOrNull(i) ?: continue
                loadFromSsp(ssp.ssp, context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, i, slots.size, ssp.price, crackleInAppBid, bidPriceUpdated, impressionId, errorNumber, null)
            }
        } else if (BidResolver.isBidRequired(crackleInAppBid)) {
            // Once the slots run out, the auction winner is looked up by its key n among all
            // eligible adapters and loaded at the bid price p.
            val tail = eligible.entries.firstOrNull { it.key == crackleInAppBid.n }
            if (tail != null) {
                loadFromSsp(tail.value, context, adFormat, adUnitInfo, adRequestId, listener, refreshRate, isRefresh, isFirstAdRequest, onAdLoaded, onAdFailedToLoad, sspIndex, slots.size, crackleInAppBid.p, crackleInAppBid, bidPriceUpdated, impressionId, errorNumber, null)
            } else {
                handleLoadError(adsError, context, adFormat, adUnitInfo, adRequestId, listener,
                    refreshRate, isRefresh, isFirstAdRequest,
                    onAdLoaded, onAdFailedToLoad, sspIndex, 0, 0.0, crackleInAppBid, bidPriceUpdated, "", errorNumber, null)
            }
        } else {
            // Reached when the slots are used up and no bid is required. The last recorded
            // adsError is reported.
            handleLoadError(adsError, context, adFormat, adUnitInfo, adRequestId, listener,
                refreshRate, isRefresh, isFirstAdRequest,
                onAdLoaded, onAdFailedToLoad, sspIndex, 0, 0.0, crackleInAppBid, bidPriceUpdated, "", errorNumber, null)
        }
    }

    /**
     * Создаёт [BannerLoadListener] для конкретного SSP и передаёт запрос в [SSP.loadBannerAd].
     * Если для SSP нет ключа и нет [preloadedMetadata] — переходит к следующему SSP
     * или учитывает ошибку в [AdRequestCounter].
     */
    fun loadFromSsp(
        ssp: tech.jalvalor.core_sdk.ssp.SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        refreshRate: Double,
        isRefresh: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        sspIndex: Int,
        totalSsp: Int,
        price: Double,
        bidContext: BidContext,
        bidPriceUpdated: Boolean,
        impressionId: String,
        errorNumber: Int,
        preloadedMetadata: AdMetadata?
    ) {
        // An empty key with no preloaded metadata means the adapter cannot be requested.
        val key = BannerFilter.resolveKey(ssp.name, adUnitInfo)
        if (key.isEmpty() && preloadedMetadata == null) {
            // When t is 1, loading is sequential. The chain moves straight to the next index, and
            // retryCount is reset to 0.
            if (adUnitInfo.t == 1) {
                loadSspChain(
                    context, adFormat, adUnitInfo, adRequestId, listener,
                    refreshRate, isRefresh, isFirstAdRequest,
                    onAdLoaded, onAdFailedToLoad, 0, sspIndex + 1,
                    bidContext, bidPriceUpdated, AdsErrors.internalError, errorNumber
                )
            } else {
                // With parallel segments, each skipped adapter counts as an error for adRequestId.
                // The error is reported only once the count equals min(totalSsp, t). For example,
                // with t 3 and 2 slots, the error is reported on the second skip.
                val e = AdsErrors.internalError
                AdRequestCounter.increment(adRequestId)
                val errors = AdRequestCounter.count(adRequestId)
                if (errors == minOf(totalSsp, adUnitInfo.t)) {
                    // The counter is reset before reporting, so a later pass with the same
                    // adRequestId starts from zero.
                    AdRequestCounter.reset(adRequestId)
                    handleLoadError(e, context, adFormat, adUnitInfo, adRequestId, listener,
                        refreshRate, isRefresh, isFirstAdRequest,
                        onAdLoaded, onAdFailedToLoad, sspIndex, totalSsp, price, bidContext, bidPriceUpdated, impressionId, errorNumber, null)
                }
            }
        } else {
            // Preloaded metadata overrides the resolved key as the id sent to the adapter.
            val sspId = preloadedMetadata?.c ?: key
            // Форматы сбрасываются к значениям по умолчанию, кроме первого запроса с включённым `u`
            val list = if (isFirstAdRequest.get() && adUnitInfo.u) {
                adFormat
            } else {
                // In the reset list, an AB format keeps its width w. Other formats are passed
                // through unchanged.
                adFormat.map {
                    when (it) {
                        is AdFormat.B -> AdFormat.B()
                        is AdFormat.LB -> AdFormat.LB()
                        is AdFormat.AB -> AdFormat.AB(it.w)
                        else -> it
                    }
                }
            }
            // The listener receives the caller's original adFormat rather than the reset list,
            // together with the bid share that BidResolver.forSsp gives for this adapter.
            val bannerLoadListener = BannerLoadListener(
                refreshRate, sspIndex, totalSsp, errorNumber,
                System.currentTimeMillis(), context, adRequestId, ssp.name, impressionId,
                adFormat, isFirstAdRequest, onAdLoaded,
                onAdFailedToLoad, adUnitInfo, preloadedMetadata,
                BidResolver.forSsp(bidContext, ssp.name),
                listener, isRefresh, bidPriceUpdated
            )
            // The targeting list comes from the six metadata fields d, e, f, l, m and n when
            // metadata is preloaded, and otherwise from bidContext.o.
            ssp.loadBannerAd(
                context, sspId, list, bannerLoadListener,
                { trackBannerLoad(adUnitInfo, ssp, preloadedMetadata) },
                { trackBannerPrice(adUnitInfo, ssp, it) },
                price,
                if (preloadedMetadata != null) listOf(preloadedMetadata.d, preloadedMetadata.e, preloadedMetadata.f,
                    preloadedMetadata.l, preloadedMetadata.m, preloadedMetadata.n) else bidContext.o,
                AdConfig.timeoutSettings(),
                BannerFilter.adUnitFor(ssp.name, adUnitInfo),
                { trackSspEvent(ssp, preloadedMetadata) },
                AdConfig.requestTimeout(context, ssp.name, key, refreshRate, impressionId),
                adUnitInfo.v,
                BannerRules.isAllowed(ssp.name, adUnitInfo),
                adUnitInfo.b
            )
            // Non-bid adapters are marked in SspBlockList after being requested. loadSspChain's
            // eligibility filter consults that list on later passes. Bid-capable adapters are
            // never marked here.
            if (!ssp.isBidSupported()) {
                SspBlockList.block(ssp.name, adUnitInfo)
            }
            // The banner request is tracked after loadBannerAd returns, whether or not it loads.
            AdEventTracker.trackBannerRequest(adUnitInfo.b, ssp.name, isRefresh)
        }
    }

    /**
     * This and the next two helpers are passed to loadBannerAd as callbacks. Each forwards the
     * adapter name to AdEventTracker.
     */
    private fun trackSspEvent(ssp: tech.jalvalor.core_sdk.ssp.SSP, metadata: AdMetadata?) {
        AdEventTracker.trackSsp(ssp.name, metadata)
    }

    /**
     * Receives the price reported by the adapter and records it with the ad unit's b value.
     */
    private fun trackBannerPrice(adUnitInfo: AdUnitInfo, ssp: tech.jalvalor.core_sdk.ssp.SSP, price: Double) {
        AdEventTracker.trackPrice(adUnitInfo.b, price, ssp.name)
    }

    /**
     * The metadata is null for normal chain loads and non-null for fallback loads.
     */
    private fun trackBannerLoad(adUnitInfo: AdUnitInfo, ssp: tech.jalvalor.core_sdk.ssp.SSP, metadata: AdMetadata?) {
        AdEventTracker.trackBannerLoad(adUnitInfo.b, metadata, ssp.name)
    }

    /**
     * Обрабатывает неудачную загрузку:
     *
     * - Если нет [fallbackMetadata], пробует резервные метаданные из [BannerFilter.fallbackMetadata]
     *   через SSP с ключом "13".
     * - При `errorNumber == 0` вызывает [onAdFailedToLoad].
     * - Если [AdConfig.shouldRetry] и `errorNumber < 2` — планирует повтор через [scheduleRetry].
     * - Уведомляет [listener] через [CrackleAdViewAdListener.onAdFailedToLoad].
     * - Сбрасывает [isFirstAdRequest].
     */
    fun handleLoadError(
        adsError: AdsError,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        refreshRate: Double,
        isRefresh: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: () -> Unit,
        sspIndex: Int,
        totalSsp: Int,
        price: Double,
        bidContext: BidContext,
        bidPriceUpdated: Boolean,
        impressionId: String,
        errorNumber: Int,
        fallbackMetadata: AdMetadata?
    ) {
        // A non-null fallbackMetadata skips this block, so a call that already carries fallback
        // metadata does not look up another one.
        if (fallbackMetadata == null) {
            // The threshold is the higher of refreshRate and adUnitInfo.f.
            val fallback = BannerFilter.fallbackMetadata(adUnitInfo, maxOf(refreshRate, adUnitInfo.f))
            if (fallback != null) {
                val sspMap = AdConfig.sspMap
                // If no adapter is stored under "13", the method goes on with normal failure
                // handling.
                synchronized(sspMap) { sspMap["13"] }?.let { fallbackSsp ->
                    loadFromSsp(
                        fallbackSsp, context, adFormat, adUnitInfo, adRequestId, listener,
                        refreshRate, isRefresh, isFirstAdRequest,
                        onAdLoaded, onAdFailedToLoad, sspIndex, totalSsp, price,
                        bidContext, bidPriceUpdated, impressionId, errorNumber, fallback
                    )
                    // A fallback load replaces the failure, so no callbacks fire and no retry is
                    // scheduled for this call.
                    return
                }
            }
        }
        // Only the first failure of a chain, where errorNumber is 0, calls onAdFailedToLoad. It is
        // also skipped on a first request while lastConfigKey is non-empty.
        if (errorNumber == 0 && (!isFirstAdRequest.get() || AdRegistry.lastConfigKey.isEmpty())) {
            onAdFailedToLoad()
        }
        // errorNumber 0 schedules retryDelay(1) and a restart with errorNumber 1. errorNumber 1
        // schedules retryDelay(2) and errorNumber 2. No restart is scheduled from 2.
        if (AdConfig.shouldRetry(adUnitInfo) && errorNumber < 2) {
            val delay = AdConfig.retryDelay(errorNumber + 1)
            AdConfig.handler.postDelayed({
                scheduleRetry(context, adFormat, adUnitInfo, adRequestId, listener,
                    refreshRate, errorNumber)
            }, delay)
        }
        // The listener is told only about refresh loads, and only when this is the first request
        // or lastConfigKey is empty.
        if (isRefresh && (isFirstAdRequest.get() || AdRegistry.lastConfigKey.isEmpty()) && listener != null) {
            listener.onAdFailedToLoad(adsError)
        }
        // This runs last because both checks above read the flag.
        isFirstAdRequest.set(false)
    }

    /**
     * Повторяет [loadAd] с увеличенным `errorNumber`; вызывается отложенно из [handleLoadError].
     */
    fun scheduleRetry(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        refreshRate: Double,
        errorNumber: Int
    ) {
        // The restart uses loadAd's defaults: isRefresh false, a fresh first-request flag, and
        // empty onAdLoaded and onAdFailedToLoad callbacks. The caller's callbacks are therefore
        // not carried into retries, but adRequestId and the listener are.
        loadAd(
            context, adFormat, adUnitInfo, adRequestId, listener,
            refreshRate, errorNumber = errorNumber + 1
        )
    }

}
