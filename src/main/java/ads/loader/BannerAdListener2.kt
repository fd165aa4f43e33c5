/*
 * Handles banner load callbacks for one attempt in a chain, deciding after a failure whether to
 * retry, switch to another SSP's bid or report the failure through CrackleAdView.adLoader. Every
 * failure and every load is passed to AdEventTracker with startTime, and a load calls
 * BidResolver.markLoaded with adKey. For ad units whose type is not 1, AdRequestCounter counts
 * failures per adId across listeners and is reset on load or when the report threshold is reached.
 */
package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each constructor value is handed unchanged to the next loader call, so a retry or SSP switch
 * continues the same chain with the same callbacks, flag and placement.
 */
class BannerAdListener2(
    private val price: Double,
    private val currentRetry: Int,
    private val maxRetries: Int,
    private val adIndex: Int,
    private val startTime: Long,
    private val context: Context,
    private val adId: String,
    private val adKey: String,
    private val adPlacement: String,
    private val adUnitList: List<AdFormat>,
    private val loadingFlag: AtomicBoolean,
    private val onLoadCallback: () -> Unit,
    private val retryCallback: () -> Unit,
    private val adUnit: AdUnitInfo,
    private val adRequest: AdMetadata?,
    private val adConfig: BidContext,
    private val delegate: CrackleAdViewAdListener?,
    private val invokeOnLoad: Boolean,
    private val reportFailure: Boolean
) : CrackleAdViewAdListener {

	override fun onAdFailedToLoad(adsError: AdsError) {
		// For this key the failure is reported at once, with no retry or SSP switch, and 0.0 as
		// the bid price.
		if (adKey == "13") {
			CrackleAdView.adLoader.handleLoadFailure(
				adsError, context, adUnitList, adUnit, adId, delegate,
				price, invokeOnLoad, loadingFlag, onLoadCallback, retryCallback,
				currentRetry, maxRetries, 0.0, adConfig,
				reportFailure, adPlacement, adIndex, adRequest
			)
		} else if (adUnit.type == 1) {
			// With invokeOnLoad set and a bid from a different SSP, that SSP is tried at once,
			// before any retry. If sspMap has no entry for the name, the failure is reported.
			if (invokeOnLoad && BidResolver.hasBid(adConfig) && adConfig.sspName != adKey) {
				// The lock covers only the map read; the load itself runs outside it.
				synchronized(AdConfig.sspMap) { AdConfig.sspMap[adConfig.sspName] }?.let {
					CrackleAdView.adLoader.loadBannerFromSsp(
						it, context, adUnitList, adUnit, adId, delegate,
						price, true, loadingFlag, onLoadCallback,
						retryCallback, currentRetry, maxRetries, adConfig.price,
						adConfig, reportFailure, adPlacement, adIndex, adRequest
					)
				} ?: CrackleAdView.adLoader.handleLoadFailure(
					adsError, context, adUnitList, adUnit, adId, delegate,
					price, invokeOnLoad, loadingFlag, onLoadCallback,
					retryCallback, currentRetry, maxRetries, 0.0,
					adConfig, reportFailure, adPlacement, adIndex, adRequest
				)
			} else {
				// Example: with maxRetries 3, attempts with currentRetry 0 and 1 start a new chain
				// as retries 1 and 2, while currentRetry 2 falls through to the checks below.
				if (currentRetry < maxRetries - 1) {
					CrackleAdView.adLoader.loadAdChain(
						context, adUnitList, adUnit, adId, delegate,
						price, invokeOnLoad, loadingFlag, onLoadCallback,
						retryCallback, 0, currentRetry + 1, adConfig,
						reportFailure, AdsErrors.internalError, adIndex
					)
				} else if (BidResolver.hasBid(adConfig) && adConfig.sspName != adKey) {
					// Once retries are used up, another SSP's bid gets one attempt. If its name is
					// absent from sspMap, handleLoadFailure runs instead.
					synchronized(AdConfig.sspMap) { AdConfig.sspMap[adConfig.sspName] }?.let {
						CrackleAdView.adLoader.loadBannerFromSsp(
							it, context, adUnitList, adUnit, adId,
							delegate, price, invokeOnLoad, loadingFlag,
							onLoadCallback, retryCallback, currentRetry, maxRetries,
							adConfig.price, adConfig, reportFailure, adPlacement,
							adIndex, adRequest
						)
					} ?: CrackleAdView.adLoader.handleLoadFailure(
						adsError, context, adUnitList, adUnit, adId, delegate,
						price, invokeOnLoad, loadingFlag, onLoadCallback,
						retryCallback, currentRetry, maxRetries, 0.0,
						adConfig, reportFailure, adPlacement, adIndex, adRequest
					)
				} else {
					CrackleAdView.adLoader.handleLoadFailure(
						adsError, context, adUnitList, adUnit, adId, delegate,
						price, invokeOnLoad, loadingFlag, onLoadCallback,
						retryCallback, currentRetry, maxRetries, 0.0,
						adConfig, reportFailure, adPlacement, adIndex, adRequest
					)
				}
			}
		} else {
			// Failures are counted per adId; only the one that brings the count to min(maxRetries,
			// type) is reported, and earlier ones produce no loader call. With maxRetries 3 and
			// type 2, the second failure reports and resets the count.
			AdRequestCounter.increment(adId)
			if (AdRequestCounter.count(adId) == minOf(maxRetries, adUnit.type)) {
				AdRequestCounter.reset(adId)
				CrackleAdView.adLoader.handleLoadFailure(
					adsError, context, adUnitList, adUnit, adId,
					delegate, price, invokeOnLoad, loadingFlag, onLoadCallback,
					retryCallback, currentRetry, maxRetries, 0.0,
					adConfig, reportFailure, adPlacement, adIndex, adRequest
				)
			}
		}
		// Runs on every failure path, including those that switch SSP or stay silent.
		AdEventTracker.trackFailure(startTime, adUnit.id, adKey)
	}

    override fun onAdLoaded(cpm: Double) {
        // Only counter-based units clear their count, so the next failure starts again from zero.
        if (adUnit.type != 1) {
            AdRequestCounter.reset(adId)
        }
        BidResolver.markLoaded(adConfig, adKey)

        if (invokeOnLoad) {
            onLoadCallback.invoke()
        }

        AdEventTracker.trackLoad(startTime, adUnit.id, invokeOnLoad, adKey)
    }

    override fun onAdClicked() {
        AdEventTracker.trackClick(adKey, null)
        delegate?.onAdClicked()
    }

}
