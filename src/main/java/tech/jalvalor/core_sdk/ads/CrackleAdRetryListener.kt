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
 * Listener for one load attempt. On failure it picks between another bidder's source, a retry, or
 * reporting the error, and it forwards clicks, displays and dismissals to the caller's listener.
 */
class CrackleAdRetryListener(
    private val price: Double,
    private val attempt: Int,
    private val maxAttempts: Int,
    private val index: Int,
    private val startTime: Long,
    private val context: Context,
    private val responseId: String,
    private val adName: String,
    private val adSource: String,
    private val loadCallback: () -> Unit,
    private val config: AdUnitInfo,
    private val loadOptions: AdMetadata?,
    private val adData: BidContext,
    private val listener: CrackleAdListener?,
    private val sspEnabled: Boolean,
    private val isPreload: Boolean
) : CrackleAdListener {

    override fun onAdLoaded(price: Double) {
        // When config.t is not 1, failures for this response are counted, so a successful load
        // clears that count and later failures start again from zero.
        if (config.t != 1) {
            AdRequestCounter.reset(responseId)
        }
        BidResolver.markLoaded(adData, adName)

        if (sspEnabled) {
            loadCallback.invoke()
        }
        AdEventTracker.trackLoaded(startTime, config.b, sspEnabled, adName)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        if (adName == "13") {
            CrackleInterstitialAd.loadOrFail(
                adsError, context, config, responseId, listener, this.price,
                sspEnabled, loadCallback, attempt, maxAttempts, 0.0, adData,
                isPreload, adSource, index, loadOptions
            )
        } else {
            if (config.t == 1) {
                when {
                    // Branch order matters. With sspEnabled, a bid from another source is tried
                    // before any further retry. Without it, retries run first and that bid is used
                    // only once attempts run out.
                    sspEnabled && BidResolver.hasBid(adData) && adData.n != adName -> {
                        // Read under the map's lock, as every other reader of sspMap here does.
                        val newSSP = synchronized(AdConfig.sspMap) { AdConfig.sspMap[adData.n] }
                        newSSP?.let { ssp ->
                            CrackleInterstitialAd.loadSspAd(
                                ssp, context, config, responseId, listener,
                                this.price, true, loadCallback, attempt, maxAttempts,
                                adData.p, adData, isPreload, adSource, index, loadOptions
                            )
                        } ?: CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            sspEnabled, loadCallback, attempt, maxAttempts, 0.0,
                            adData, isPreload, adSource, index, loadOptions
                        )
                    }
                    // attempt counts from 0. With maxAttempts 3, retries follow attempts 0 and 1,
                    // and attempt 2 is the last.
                    attempt < maxAttempts - 1 -> {
                        CrackleInterstitialAd.loadFromSsps(
                            context, config, responseId, listener, this.price,
                            sspEnabled, loadCallback, 0, attempt + 1,
                            adData, isPreload, AdsErrors.internalError, index
                        )
                    }
                    BidResolver.hasBid(adData) && adData.n != adName -> {
                        val newSSP = synchronized(AdConfig.sspMap) { AdConfig.sspMap[adData.n] }
                        newSSP?.let { ssp ->
                            CrackleInterstitialAd.loadSspAd(
                                ssp, context, config, responseId, listener,
                                this.price, sspEnabled, loadCallback, attempt, maxAttempts,
                                adData.p, adData, isPreload, adSource, index, loadOptions
                            )
                        } ?: CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            sspEnabled, loadCallback, attempt, maxAttempts, 0.0,
                            adData, isPreload, adSource, index, loadOptions
                        )
                    }
                    else -> {
                        CrackleInterstitialAd.loadOrFail(
                            adsError, context, config, responseId, listener, this.price,
                            sspEnabled, loadCallback, attempt, maxAttempts, 0.0,
                            adData, isPreload, adSource, index, loadOptions
                        )
                    }
                }
            } else {
                // Report the failure only once the failure count for this response reaches the request limit
                AdRequestCounter.increment(responseId)
                // Example: with maxAttempts 5 and config.t 3, the third failure reports and resets
                // the count, while the first two are only counted.
                if (AdRequestCounter.count(responseId) == minOf(maxAttempts, config.t)) {
                    AdRequestCounter.reset(responseId)
                    CrackleInterstitialAd.loadOrFail(
                        adsError, context, config, responseId, listener, this.price,
                        sspEnabled, loadCallback, attempt, maxAttempts, 0.0, adData,
                        isPreload, adSource, index, loadOptions
                    )
                }
            }
        }
        // Runs on every failure, whatever branch was taken, including failures that were only
        // counted.
        AdEventTracker.trackLoadFailure(startTime, config.b, adName)
    }

    override fun onAdClicked() {
        AdEventTracker.trackClick(adName, loadOptions)
        listener?.onAdClicked()
    }

    override fun onAdDismissed() {
        CrackleInterstitialAd.reloadCount = 0
        // Run the queued launch once, then swap in a no-op so a later dismiss or show failure
        // cannot run it again.
        CrackleInterstitialAd.pendingLaunch.run()
        CrackleInterstitialAd.pendingLaunch = Runnable { emptyAction() }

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
        CrackleInterstitialAd.pendingLaunch.run()
        CrackleInterstitialAd.pendingLaunch = Runnable { emptyFailAction() }

        if (AdConfig.shouldReload(config)) {
            CrackleInterstitialAd.loadAdUnit(context, config, responseId, listener, price)
        }
        listener?.onAdFailedToShow(adsError)
    }

    private companion object {
        fun emptyAction() {}
        fun emptyFailAction() {}
    }
}
