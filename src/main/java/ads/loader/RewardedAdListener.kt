/*
 * Handles rewarded-ad callbacks for one load attempt, routing failures to a retry, another SSP's
 * bid or a reported error through CrackleRewardedAd.rewardedLoader. When AdConfig allows it,
 * dismissal and a failed show start a fresh load for the same unit, adId and price before the
 * delegate hears of the event. Loads and failures go to AdEventTracker with startTime, and loads
 * call BidResolver.markLoaded with adKey. For units whose type is not 1, AdRequestCounter counts
 * failures per adId and is cleared on load or at the report threshold.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import ads.fullscreen.AdLoadCallbacks
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The constructor values are passed unchanged to later loader calls, so retries and reloads keep
 * the same delegates, placement and callback.
 */
class RewardedAdListener(
    private val price: Double,
    private val currentRetry: Int,
    private val maxRetries: Int,
    private val adIndex: Int,
    private val startTime: Long,
    private val context: Context,
    private val adId: String,
    private val adKey: String,
    private val adPlacement: String,
    private val onLoadCallback: () -> Unit,
    private val adUnit: AdUnitInfo,
    private val adRequest: AdMetadata?,
    private val adConfig: BidContext,
    private val delegate: CrackleAdListener?,
    private val rewardDelegate: CrackleUserRewardListener?,
    private val invokeOnLoad: Boolean,
    private val reportFailure: Boolean
) : CrackleAdListener {

    override fun onAdClicked() {
        // Unlike the banner listener, clicks are tracked with the request metadata, which may be
        // null.
        AdEventTracker.trackClick(adKey, adRequest)
        delegate?.onAdClicked()
    }

    override fun onAdDisplayed() {
        // Records the display for the ad unit before the delegate is told.
        AdLoadCallbacks.markDisplayed(adUnit)
        delegate?.onAdDisplayed()
    }

    override fun onAdDismissed() {
        // The reload is started before the delegate is told, so a new load has been requested by
        // the time its dismissal callback runs.
        if (AdConfig.isEnabled(adUnit)) CrackleRewardedAd.rewardedLoader.loadRewardedAd(context, adUnit, adId, delegate, rewardDelegate, price)
        delegate?.onAdDismissed()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // For this key the error goes straight to loadWithError with a 0.0 bid price, skipping
        // retries and SSP switches.
        if (adKey == "13") {
            CrackleRewardedAd.rewardedLoader.loadWithError(
                adsError, context, adUnit, adId, delegate, rewardDelegate,
                price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                0.0, adConfig, reportFailure, adPlacement, adIndex, adRequest
            )
        } else if (adUnit.type == 1) {
            // With invokeOnLoad set and a bid from a different SSP, that SSP is tried before any
            // retry. A name missing from sspMap reports the failure.
            if (invokeOnLoad && BidResolver.hasBid(adConfig) && adConfig.sspName != adKey) {
                // Only the map read is locked; loadFromSsp runs after the lock is released.
                synchronized(AdConfig.sspMap) { AdConfig.sspMap[adConfig.sspName] }?.let {
                    CrackleRewardedAd.rewardedLoader.loadFromSsp(
                        it, context, adUnit, adId, delegate, rewardDelegate,
                        price, true, onLoadCallback, currentRetry, maxRetries,
                        adConfig.price, adConfig, reportFailure, adPlacement, adIndex, adRequest
                    )
                } ?: CrackleRewardedAd.rewardedLoader.loadWithError(
                    adsError, context, adUnit, adId, delegate, rewardDelegate,
                    price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                    0.0, adConfig, reportFailure, adPlacement, adIndex, adRequest
                )
            } else {
                // Example: maxRetries 2 allows one retry, from currentRetry 0 to 1; at
                // currentRetry 1 the checks below decide between another SSP and the error.
                if (currentRetry < maxRetries - 1) {
                    CrackleRewardedAd.rewardedLoader.loadFromSsps(
                        context, adUnit, adId, delegate, rewardDelegate,
                        price, invokeOnLoad, onLoadCallback,
                        0, currentRetry + 1, adConfig, reportFailure,
                        AdsErrors.internalError, adIndex
                    )
                } else if (BidResolver.hasBid(adConfig) && adConfig.sspName != adKey) {
                    // After the last retry, another SSP's bid gets one attempt. A missing sspMap
                    // entry reports the failure through loadWithError.
                    synchronized(AdConfig.sspMap) { AdConfig.sspMap[adConfig.sspName] }?.let {
                        CrackleRewardedAd.rewardedLoader.loadFromSsp(
                            it, context, adUnit, adId, delegate, rewardDelegate,
                            price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                            adConfig.price, adConfig, reportFailure, adPlacement, adIndex, adRequest
                        )
                    } ?: CrackleRewardedAd.rewardedLoader.loadWithError(
                        adsError, context, adUnit, adId, delegate, rewardDelegate,
                        price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                        0.0, adConfig, reportFailure, adPlacement, adIndex, adRequest
                    )
                } else {
                    CrackleRewardedAd.rewardedLoader.loadWithError(
                        adsError, context, adUnit, adId, delegate, rewardDelegate,
                        price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                        0.0, adConfig, reportFailure, adPlacement, adIndex, adRequest
                    )
                }
            }
        } else {
            // Failures per adId are counted until they reach min(maxRetries, type); that failure
            // reports and clears the count, and earlier ones make no loader call. With maxRetries
            // 5 and type 3, the third failure reports.
            AdRequestCounter.increment(adId)
            if (AdRequestCounter.count(adId) == minOf(maxRetries, adUnit.type)) {
                AdRequestCounter.reset(adId)
                CrackleRewardedAd.rewardedLoader.loadWithError(
                    adsError, context, adUnit, adId, delegate, rewardDelegate,
                    price, invokeOnLoad, onLoadCallback, currentRetry, maxRetries,
                    0.0, adConfig, reportFailure, adPlacement, adIndex, adRequest
                )
            }
        }

        // Tracked on every path, including silent counts and SSP switches.
        AdEventTracker.trackFailure(startTime, adUnit.id, adKey)
    }



    override fun onAdFailedToShow(adsError: AdsError) {
        // As on dismissal, a fresh load starts, if enabled, before the delegate sees the show
        // error.
        if (AdConfig.isEnabled(adUnit)) CrackleRewardedAd.rewardedLoader.loadRewardedAd(context, adUnit, adId, delegate, rewardDelegate, price)
        delegate?.onAdFailedToShow(adsError)
    }

    override fun onAdLoaded(cpm: Double) {

        // Clears the failure count so the next run of failures for this adId starts at zero.
        if (adUnit.type != 1) {
            AdRequestCounter.reset(adId)
        }
        BidResolver.markLoaded(adConfig, adKey)

        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }

        AdEventTracker.trackLoad(startTime, adUnit.id, invokeOnLoad, adKey)
    }
}
