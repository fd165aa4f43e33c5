/*
 * Handles the outcome of one SSP's interstitial load attempt and decides what happens next. On
 * success it clears the failure count for the response, marks the bid as loaded and may run
 * loadCallback. On failure it takes one of three paths through CrackleInterstitialAd. When sspName
 * is "13" it goes straight to loadOrFail. When config.t is 1 it walks the waterfall or uses a bid
 * from another source. For other values it counts failures in AdRequestCounter and reports only at
 * a threshold. Show callbacks run and clear the static pendingLaunch, may reload the ad unit, and
 * then forward to the wrapped listener.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context

import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * The constructor holds the whole state of the attempt so that each failure path can pass it on
 * unchanged to the next CrackleInterstitialAd call. sspNum and totalSspCount place this attempt in
 * the waterfall, and this.price is forwarded as the unit price.
 */
class CrackleAdRetryListener(
    private val price: Double,
    private val sspNum: Int,
    private val totalSspCount: Int,
    private val triedCount: Int,
    private val startTime: Long,
    private val context: Context,
    private val responseId: String,
    private val sspName: String,
    private val adSource: String,
    private val loadCallback: () -> Unit,
    private val config: AdUnitInfo,
    private val bidInfo: AdMetadata?,
    private val inAppBid: BidContext,
    private val listener: CrackleAdListener?,
    private val loadMore: Boolean,
    private val fallback: Boolean
) : CrackleAdListener {

    override fun onAdLoaded(price: Double) {
        // AdRequestCounter is only incremented in the branch where config.t is not 1, so a success
        // resets only the count that branch built up for this responseId.
        if (config.t != 1) {
            AdRequestCounter.reset(responseId)
        }
        BidResolver.markLoaded(inAppBid, sspName)

        // The follow-up load runs only when loadMore is set, after the bid has been marked as
        // loaded.
        if (loadMore) {
            loadCallback.invoke()
        }
        AdEventTracker.trackLoaded(startTime, config.b, loadMore, sspName)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // This SSP name skips both the waterfall and the failure counting, and reports at once
        // with a bid price of 0.0.
        if (sspName == "13") {
            CrackleInterstitialAd.loadOrFail(
                adsError, context, config, responseId, listener, this.price,
                loadMore, loadCallback, sspNum, totalSspCount, 0.0, inAppBid,
                fallback, adSource, triedCount, bidInfo
            )
        } else {
            if (config.t == 1) {
                when {
                    // Branch order matters. With loadMore, a bid from another source is tried
                    // before any further retry. Without it, retries run first and that bid is used
                    // only once no SSP is left.
                    loadMore && BidResolver.hasBid(inAppBid) && inAppBid.n != sspName -> {
                        // The lookup is made under the map's own lock. If inAppBid.n has no entry,
                        // the elvis below falls back to loadOrFail.
                        val newSSP = synchronized(AdConfig.sspMap) { AdConfig.sspMap[inAppBid.n] }
                        newSSP?.let { ssp ->
                            CrackleInterstitialAd.loadSspAd(
                                ssp, context, config, responseId, listener,
                                this.price, true, loadCallback, sspNum, totalSspCount,
                                inAppBid.p, inAppBid, fallback, adSource, triedCount, bidInfo
                            )
                        } ?: CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            loadMore, loadCallback, sspNum, totalSspCount, 0.0,
                            inAppBid, fallback, adSource, triedCount, bidInfo
                        )
                    }
                    // sspNum counts from 0; while SSPs remain after this one, the waterfall goes on
                    // from sspNum + 1
                    sspNum < totalSspCount - 1 -> {
                        // The waterfall restarts from the next index and passes
                        // AdsErrors.internalError instead of adsError. Example: with sspNum 2 and
                        // totalSspCount 4, 2 < 3 holds, so loading goes on at index 3; at sspNum 3
                        // this branch no longer matches.
                        CrackleInterstitialAd.loadFromSsps(
                            context, config, responseId, listener, this.price,
                            loadMore, loadCallback, 0, sspNum + 1,
                            inAppBid, fallback, AdsErrors.internalError, triedCount
                        )
                    }
                    // This branch is reached only after no SSP is left. Unlike the first branch,
                    // it passes loadMore through unchanged.
                    BidResolver.hasBid(inAppBid) && inAppBid.n != sspName -> {
                        val newSSP = synchronized(AdConfig.sspMap) { AdConfig.sspMap[inAppBid.n] }
                        newSSP?.let { ssp ->
                            CrackleInterstitialAd.loadSspAd(
                                ssp, context, config, responseId, listener,
                                this.price, loadMore, loadCallback, sspNum, totalSspCount,
                                inAppBid.p, inAppBid, fallback, adSource, triedCount, bidInfo
                            )
                        } ?: CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            loadMore, loadCallback, sspNum, totalSspCount, 0.0,
                            inAppBid, fallback, adSource, triedCount, bidInfo
                        )
                    }
                    else -> {
                        // With no SSP left and no usable bid from another source, the failure is
                        // reported.
                        CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            loadMore, loadCallback, sspNum, totalSspCount, 0.0,
                            inAppBid, fallback, adSource, triedCount, bidInfo
                        )
                    }
                }
            } else {
                // Report the failure only once the failure count for this response reaches the request limit
                AdRequestCounter.increment(responseId)
                // Example: with totalSspCount 5 and config.t 3, the third failure reports and resets
                // the count, while the first two are only counted.
                if (AdRequestCounter.count(responseId) == minOf(totalSspCount, config.t)) {
                    // The counter is reset before reporting, so the next round of failures for
                    // this responseId counts from zero.
                    AdRequestCounter.reset(responseId)
                    CrackleInterstitialAd.loadOrFail(
                        adsError, context, config, responseId, listener, this.price,
                        loadMore, loadCallback, sspNum, totalSspCount, 0.0, inAppBid,
                        fallback, adSource, triedCount, bidInfo
                    )
                }
            }
        }
        // This is tracked for every failure, including those that were only counted and not
        // reported.
        AdEventTracker.trackLoadFailure(startTime, config.b, sspName)
    }

    override fun onAdClicked() {
        AdEventTracker.trackClick(sspName, bidInfo)
        listener?.onAdClicked()
    }

    override fun onAdDismissed() {
        // pendingLaunch runs exactly once, then is replaced with a no-op so that a later dismiss
        // or show failure does not run it again. The order of these steps is needed to keep that
        // guarantee.
        CrackleInterstitialAd.reloadCount = 0
        CrackleInterstitialAd.pendingLaunch.run()
        CrackleInterstitialAd.pendingLaunch = Runnable { emptyAction() }

        // The reload, if AdConfig allows it, happens before the wrapped listener hears of the
        // dismissal.
        if (AdConfig.shouldReload(config)) {
            CrackleInterstitialAd.loadAdUnit(context, config, responseId, listener, price)
        }
        listener?.onAdDismissed()
    }

    override fun onAdDisplayed() {
        AdLoadCallbacks.onAdDisplayed(config)
        listener?.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        CrackleInterstitialAd.reloadCount = 0
        // This follows the same run-then-clear pattern as onAdDismissed, but uses emptyFailAction
        // as the placeholder.
        CrackleInterstitialAd.pendingLaunch.run()
        CrackleInterstitialAd.pendingLaunch = Runnable { emptyFailAction() }

        if (AdConfig.shouldReload(config)) {
            CrackleInterstitialAd.loadAdUnit(context, config, responseId, listener, price)
        }
        listener?.onAdFailedToShow(adsError)
    }

    /**
     * These are no-op bodies for the placeholder pendingLaunch runnables.
     */
    private companion object {
        fun emptyAction() {}
        fun emptyFailAction() {}
    }
}
