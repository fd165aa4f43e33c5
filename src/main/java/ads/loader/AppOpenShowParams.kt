package ads.loader

import android.content.Context
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestCounter
import ads.fullscreen.BidResolver
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Listener for one app-open load attempt (slot index of slotCount), and for the show of the ad it
 * loaded. A failure in a one-at-a-time unit tries the bid's SSP (first when isBid), the next slot,
 * or reports; in a parallel unit it reports once every slot of the round failed. A dismissed or
 * failed show loads the unit again when it reloads.
 */
class AppOpenShowParams(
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
    private val isBid: Boolean,
    private val isBidRequest: Boolean,
) : CrackleAdListener {

    private val loader: AppOpenAdLoader get() = CrackleAppOpenAd.adRequestLoader

    override fun onAdLoaded(price: Double) {
        if (adUnitInfo.parallelCount != 1) AdRequestCounter.reset(adRequestId)
        BidResolver.markLoaded(bidContext, sspName)
        if (isBid) onAdLoaded()
        AdEventTracker.trackLoaded(startTime, adUnitInfo.adUnitId, isBid, sspName)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        if (adUnitInfo.parallelCount == 1) {
            val otherBid = BidResolver.hasBid(bidContext) && bidContext.sspName != sspName
            when {
                isBid && otherBid -> loadBidSsp(true, adsError)
                index < slotCount - 1 -> loader.loadFromSsps(
                    context, adUnitInfo, adRequestId, listener, price, isBid, onAdLoaded,
                    0, index + 1, bidContext, isBidRequest, AdsErrors.internalError, retry
                )
                otherBid -> loadBidSsp(isBid, adsError)
                else -> loader.notifyAdFailed(adsError, context, adUnitInfo, adRequestId, listener, price, isBid, retry)
            }
        } else {
            AdRequestCounter.increment(adRequestId)
            if (AdRequestCounter.count(adRequestId) == minOf(slotCount, adUnitInfo.parallelCount)) {
                AdRequestCounter.reset(adRequestId)
                loader.notifyAdFailed(adsError, context, adUnitInfo, adRequestId, listener, price, isBid, retry)
            }
        }
        AdEventTracker.trackFailed(startTime, adUnitInfo.adUnitId, sspName)
    }

    /** The bid's SSP loads next; when it is not up, the attempt fails. */
    private fun loadBidSsp(notify: Boolean, adsError: AdsError) {
        val ssp = synchronized(AdConfig.sspMap) { AdConfig.sspMap[bidContext.sspName] }
        if (ssp == null) {
            loader.notifyAdFailed(adsError, context, adUnitInfo, adRequestId, listener, price, isBid, retry)
            return
        }
        loader.loadFromSsp(
            ssp, context, adUnitInfo, adRequestId, listener, price, notify, onAdLoaded,
            index, slotCount, bidContext.price, bidContext, isBidRequest, slotNames, retry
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
        if (AdConfig.shouldReload(adUnitInfo)) AppOpenAdLoader.loadAppOpenAd(context, adUnitInfo, adRequestId, listener, price)
        listener?.onAdDismissed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        if (AdConfig.shouldReload(adUnitInfo)) AppOpenAdLoader.loadAppOpenAd(context, adUnitInfo, adRequestId, listener, price)
        listener?.onAdFailedToShow(adsError)
    }
}
