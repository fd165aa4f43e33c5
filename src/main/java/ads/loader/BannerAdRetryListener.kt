/*
 * Decides what follows a finished ad load for the loaders that take no SSP list, loading flag or
 * ad holder. After a failure it hands the load to the bid's SSP, restarts bidding at the next
 * attempt, or reports through AdRequestLoader.notifyAdFailed. After a success it clears the
 * parallel-failure count and runs the loaded callback. The branch order matches
 * AdLoadRetryListener, but no SSP name skips the retries, and the failure report carries only the
 * error, context, ad unit, delegate, price, retry flag, fallback and request id.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import ads.fullscreen.AdConfig as SspRegistry
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class BannerAdRetryListener(
    private val price: Double,
    private val attemptIndex: Int,
    private val maxAttempts: Int,
    private val requestId: Int,
    private val startTimeMillis: Long,
    private val context: Context,
    private val adUnitId: String,
    private val currentSspName: String,
    private val requestKey: String,
    private val onLoadedCallback: Function0<Unit>,
    private val fallbackCallback: Function0<Unit>,
    private val adConfig: AdUnitInfo,
    private val adSource: BidContext,
    private val delegateListener: CrackleAdViewAdListener?,
    private val retryEnabled: Boolean,
    private val cacheEnabled: Boolean
): CrackleAdViewAdListener {

    override fun onAdClicked() {
        delegateListener?.onAdClicked()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        if (adConfig.requestLimit == 1) {
            when {
                // This branch is taken only with retries on. The load moves to the SSP named by
                // the bid at the bid's price, and the retry flag is forced to true.
                retryEnabled && BidResolver.isBid(adSource) && adSource.sspName != currentSspName -> {
                    // Lookup is locked on the shared map; no registered SSP means the failure is
                    // reported.
                    val nextSsp = synchronized(SspRegistry.sspMap) { SspRegistry.sspMap[adSource.sspName] }
                    if (nextSsp != null) {
                        // attemptIndex and maxAttempts are passed unchanged, so switching SSP does
                        // not use up an attempt.
                        CrackleAdLoader.requestLoader.loadNativeAds(
                            nextSsp, context, adConfig, adUnitId, delegateListener,
                            price, true, onLoadedCallback, fallbackCallback, attemptIndex, maxAttempts,
                            adSource.bidPrice, adSource, cacheEnabled, requestKey, requestId
                        )
                    } else {
                        AdRequestLoader.notifyAdFailed(
                            adsError, context, adConfig, adUnitId, delegateListener, price,
                            retryEnabled, fallbackCallback, requestId
                        )
                    }
                }
                // With maxAttempts 2, a failure at attemptIndex 0 starts bidding again as attempt
                // 1. A failure at attempt 1 falls through to the checks below.
                attemptIndex < maxAttempts - 1 -> {
                    CrackleAdLoader.requestLoader.loadBiddingAds(
                        context,
                        adConfig,
                        adUnitId,
                        delegateListener,
                        price,
                        retryEnabled,
                        onLoadedCallback,
                        fallbackCallback,
                        0,
                        attemptIndex + 1,
                        adSource,
                        cacheEnabled,
                        AdsErrors.internalError,
                        requestId
                    )
                }
                // This branch is reachable only when retryEnabled is false, because the first
                // branch catches the same case otherwise. It gives the bid's SSP one more load
                // after all attempts are spent.
                BidResolver.isBid(adSource) && adSource.sspName != currentSspName -> {
                    val nextSsp = synchronized(SspRegistry.sspMap) { SspRegistry.sspMap[adSource.sspName] }
                    if (nextSsp != null) {
                        CrackleAdLoader.requestLoader.loadNativeAds(
                            nextSsp, context, adConfig, adUnitId, delegateListener,
                            price, retryEnabled, onLoadedCallback, fallbackCallback, attemptIndex, maxAttempts,
                            adSource.bidPrice, adSource, cacheEnabled, requestKey, requestId
                        )
                    } else {
                        AdRequestLoader.notifyAdFailed(
                            adsError, context, adConfig, adUnitId, delegateListener, price,
                            retryEnabled, fallbackCallback, requestId
                        )
                    }
                }
                else -> {
                    // No attempts are left and there is no other SSP to hand off to, so the
                    // failure is reported.
                    AdRequestLoader.notifyAdFailed(adsError, context, adConfig, adUnitId, delegateListener, price,
                        retryEnabled, fallbackCallback, requestId)
                }
            }
        } else {
            // Several parallel requests: report the failure only once all of them have failed
            AdRequestCounter.increment(adUnitId)
            // With requestLimit 2 and maxAttempts 4 the target is 2. The second failure reports
            // the failure and resets the count for the next round of requests.
            if (AdRequestCounter.count(adUnitId) == minOf(maxAttempts, adConfig.requestLimit)) {
                AdRequestCounter.reset(adUnitId)
                AdRequestLoader.notifyAdFailed(
                    adsError, context, adConfig, adUnitId, delegateListener, price,
                    retryEnabled, fallbackCallback, requestId
                )
            }
        }
        // This is recorded on every failure, whether the failure was reported, only counted or
        // handed on.
        AdEventTracker.trackFailed(startTimeMillis, adConfig.adUnitId, currentSspName)
    }

    override fun onAdLoaded(bidPrice: Double) {
        if (adConfig.requestLimit != 1) {
            // With more than one request allowed, a single success clears the failures counted so
            // far for this ad unit.
            AdRequestCounter.reset(adUnitId)
        }
        BidResolver.recordLoaded(adSource, currentSspName)
        // The delegate listener is not told about the load; only onLoadedCallback runs, and only
        // when retries are enabled.
        if (retryEnabled) onLoadedCallback()
        AdEventTracker.trackLoaded(startTimeMillis, adConfig.adUnitId, retryEnabled, currentSspName)
    }

}
