/*
 * Handles the result of one unified native ad request. After a failure it either hands the load to
 * the SSP named in the bid context, restarts bidding at the next attempt, or reports the failure
 * through AdRequestLoader. Each instance is bound to one attempt by its constructor values and
 * passes them unchanged into whichever loader call it makes, so the next listener gets the same
 * request id, key, callbacks and loading flag. When an ad unit allows more than one request,
 * failures are counted per ad unit id and reported only when the count reaches the limit.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import ads.fullscreen.AdConfig as SspRegistry
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.core.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * loadingFlag, ssps and adHolder are never read here; they are only passed on to the next loader
 * call or to the failure report.
 */
internal class AdLoadRetryListener(
    private val price: Double,
    private val attemptIndex: Int,
    private val maxAttempts: Int,
    private val requestId: Int,
    private val startTimeMillis: Long,
    private val context: Context,
    private val adUnitId: String,
    private val currentSspName: String,
    private val requestKey: String,
    private val ssps: List<AdFormat>,
    private val loadingFlag: AtomicBoolean,
    private val onLoadedCallback: Function0<Unit>,
    private val fallbackCallback: Function0<Unit>,
    private val adConfig: AdUnitInfo,
    private val adHolder: AdMetadata?,
    private val adSource: BidContext,
    private val delegateListener: CrackleAdViewAdListener?,
    private val retryEnabled: Boolean,
    private val cacheEnabled: Boolean
): CrackleAdViewAdListener {

    override fun onAdClicked() {
        delegateListener?.onAdClicked()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // An SSP name equal to "13" skips every retry path and reports the failure at once,
        // whatever the requestLimit or attempt count; the tracker call at the end still runs.
        if (currentSspName == "13") {
            AdRequestLoader.notifyUnifiedAdFailed(
                adsError, context, ssps, adConfig,
                adUnitId, delegateListener, price,
                retryEnabled, loadingFlag, onLoadedCallback,
                fallbackCallback, attemptIndex, maxAttempts,
                0.0, adSource, cacheEnabled,
                requestKey, requestId, adHolder
            )
        } else if (adConfig.requestLimit == 1) {
            when {
                // This is the first choice when retries are on. When BidResolver.isBid accepts the
                // bid context and it names an SSP other than the one that just failed, the load
                // goes to that SSP at the bid's price, with the retry flag forced to true.
                retryEnabled && BidResolver.isBid(adSource) && adSource.sspName != currentSspName -> {
                    // Lookup is locked on the shared map; no registered SSP means the failure is
                    // reported.
                    val nextSsp = synchronized(SspRegistry.sspMap) { SspRegistry.sspMap[adSource.sspName] }
                    if (nextSsp != null) {
                        // attemptIndex and maxAttempts are passed unchanged, so moving to the
                        // bid's SSP does not use up an attempt.
                        CrackleAdLoader.requestLoader.loadUnifiedNativeAds(
                            nextSsp, context, ssps, adConfig,
                            adUnitId, delegateListener, price,
                            true, loadingFlag, onLoadedCallback,
                            fallbackCallback, attemptIndex, maxAttempts,
                            adSource.bidPrice, adSource, cacheEnabled,
                            requestKey, requestId, adHolder
                        )
                    } else {
                        AdRequestLoader.notifyUnifiedAdFailed(
                            adsError, context, ssps, adConfig,
                            adUnitId, delegateListener, price,
                            retryEnabled, loadingFlag, onLoadedCallback,
                            fallbackCallback, attemptIndex, maxAttempts,
                            0.0, adSource, cacheEnabled,
                            requestKey, requestId, adHolder
                        )
                    }
                }
                // With maxAttempts 3, failures at attemptIndex 0 and 1 restart bidding as attempts
                // 1 and 2. A failure at index 2 falls through to the branches below.
                attemptIndex < maxAttempts - 1 -> {
                    CrackleAdLoader.requestLoader.loadBiddingAdFormats(
                        context, ssps, adConfig, adUnitId,
                        delegateListener, price, retryEnabled,
                        loadingFlag, onLoadedCallback,
                        fallbackCallback, 0, attemptIndex + 1,
                        adSource, cacheEnabled,
                        AdsErrors.internalError, requestId
                    )
                }
                // This branch is reached only when retryEnabled is false, because the first branch
                // takes the same case otherwise. It runs once all attempts are used up, and it
                // passes retryEnabled on as false.
                BidResolver.isBid(adSource) && adSource.sspName != currentSspName -> {
                    val nextSsp = synchronized(SspRegistry.sspMap) { SspRegistry.sspMap[adSource.sspName] }
                    if (nextSsp != null) {
                        CrackleAdLoader.requestLoader.loadUnifiedNativeAds(
                            nextSsp, context, ssps, adConfig,
                            adUnitId, delegateListener, price,
                            retryEnabled, loadingFlag, onLoadedCallback,
                            fallbackCallback, attemptIndex, maxAttempts,
                            adSource.bidPrice, adSource, cacheEnabled,
                            requestKey, requestId, adHolder
                        )
                    } else {
                        AdRequestLoader.notifyUnifiedAdFailed(
                            adsError, context, ssps, adConfig,
                            adUnitId, delegateListener, price,
                            retryEnabled, loadingFlag, onLoadedCallback,
                            fallbackCallback, attemptIndex, maxAttempts,
                            0.0, adSource, cacheEnabled,
                            requestKey, requestId, adHolder
                        )
                    }
                }
                else -> {
                    AdRequestLoader.notifyUnifiedAdFailed(
                        adsError, context, ssps, adConfig,
                        adUnitId, delegateListener, price,
                        retryEnabled, loadingFlag, onLoadedCallback,
                        fallbackCallback, attemptIndex, maxAttempts,
                        0.0, adSource, cacheEnabled,
                        requestKey, requestId, adHolder
                    )
                }
            }
        } else {
            // Several parallel requests: report the failure only once all of them have failed
            AdRequestCounter.increment(adUnitId)
            // With requestLimit 3 and maxAttempts 5 the target is 3. The first two failures for
            // this ad unit are only counted, and the third one reports the failure and resets the
            // count. Without the reset, the equality would never match again.
            if (AdRequestCounter.count(adUnitId) == minOf(maxAttempts, adConfig.requestLimit)) {
                AdRequestCounter.reset(adUnitId)
                AdRequestLoader.notifyUnifiedAdFailed(
                    adsError, context, ssps, adConfig,
                    adUnitId, delegateListener, price,
                    retryEnabled, loadingFlag, onLoadedCallback,
                    fallbackCallback, attemptIndex, maxAttempts,
                    0.0, adSource, cacheEnabled,
                    requestKey, requestId, adHolder
                )
            }
        }
        // This runs on every failure, including ones that were only counted or handed on to
        // another load.
        AdEventTracker.trackFailed(startTimeMillis, adConfig.adUnitId, currentSspName)
    }

    override fun onAdLoaded(bidPrice: Double) {
        // Clearing the count means failures from later requests on this ad unit start again from
        // zero. With a single request the counter is never used.
        if (adConfig.requestLimit != 1) {
            AdRequestCounter.reset(adUnitId)
        }
        BidResolver.recordLoaded(adSource, currentSspName)
        // The delegate listener is not told about the load here; only onLoadedCallback is run, and
        // only when retries are enabled.
        if (retryEnabled) onLoadedCallback()
        AdEventTracker.trackLoaded(startTimeMillis, adConfig.adUnitId, retryEnabled, currentSspName)
    }

}
