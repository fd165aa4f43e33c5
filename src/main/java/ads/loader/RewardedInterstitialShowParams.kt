package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Listener for one rewarded-interstitial load attempt (slot index of slotCount), and for the show
 * of the ad it loaded; it decides like RewardedAdListener, through RewardedInterstitialLoader. SSP
 * "13" (a house bid) fails straight on.
 */
class RewardedInterstitialShowParams(
    private val price: Double,
    private val index: Int,
    private val slotCount: Int,
    private val retry: Int,
    private val startTime: Long,
    private val context: Context,
    private val adRequestId: String,
    private val sspName: String,
    private val slotNames: String,
    private val onAdLoaded: () -> Unit,
    private val adUnitInfo: AdUnitInfo,
    private val bidContext: BidContext,
    private val listener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val inAppBidding: Boolean,
    private val bidDone: Boolean,
) : CrackleAdListener {

    override fun onAdLoaded(price: Double) {
        if (adUnitInfo.parallelCount != 1) AdRequestCounter.reset(adRequestId)
        BidResolver.markLoaded(bidContext, sspName)
        if (inAppBidding) onAdLoaded()
        AdEventTracker.trackLoaded(startTime, adUnitInfo.adUnitId, inAppBidding, sspName)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        val otherBid = BidResolver.hasBid(bidContext) && bidContext.sspName != sspName
        when {
            sspName == "13" -> fail(adsError)
            adUnitInfo.parallelCount != 1 -> {
                AdRequestCounter.increment(adRequestId)
                if (AdRequestCounter.count(adRequestId) == minOf(slotCount, adUnitInfo.parallelCount)) {
                    AdRequestCounter.reset(adRequestId)
                    fail(adsError)
                }
            }
            inAppBidding && otherBid -> loadBidSsp(true, adsError)
            index < slotCount - 1 -> RewardedInterstitialLoader.loadFromSsps(
                context, adUnitInfo, adRequestId, listener, rewardListener, price, inAppBidding, onAdLoaded,
                0, index + 1, bidContext, bidDone, AdsErrors.internalError, retry
            )
            otherBid -> loadBidSsp(inAppBidding, adsError)
            else -> fail(adsError)
        }
        AdEventTracker.trackFailed(startTime, adUnitInfo.adUnitId, sspName)
    }

    private fun fail(adsError: AdsError) = RewardedInterstitialLoader.loadWithError(
        adsError, context, adUnitInfo, adRequestId, listener, rewardListener, price, inAppBidding, onAdLoaded,
        index, slotCount, bidContext, bidDone, slotNames, retry, null
    )

    /** The bid's SSP loads next; when it is not up, the attempt fails. */
    private fun loadBidSsp(notify: Boolean, adsError: AdsError) {
        val ssp = synchronized(AdConfig.sspMap) { AdConfig.sspMap[bidContext.sspName] } ?: return fail(adsError)
        RewardedInterstitialLoader.loadFromSsp(
            ssp, context, adUnitInfo, adRequestId, listener, rewardListener, price, notify, onAdLoaded,
            index, slotCount, bidContext.price, bidContext, bidDone, slotNames, retry, null
        )
    }

    override fun onAdClicked() {
        AdEventTracker.trackClick(sspName, null)
        listener?.onAdClicked()
    }

    override fun onAdDisplayed() {
        AdLoadCallbacks.markDisplayed(adUnitInfo)
        listener?.onAdDisplayed()
    }

    override fun onAdDismissed() {
        reload()
        listener?.onAdDismissed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        reload()
        listener?.onAdFailedToShow(adsError)
    }

    private fun reload() {
        if (AdConfig.shouldReload(adUnitInfo)) {
            RewardedInterstitialLoader.loadRewardedInterstitialAd(context, adUnitInfo, adRequestId, listener, rewardListener, price)
        }
    }
}
