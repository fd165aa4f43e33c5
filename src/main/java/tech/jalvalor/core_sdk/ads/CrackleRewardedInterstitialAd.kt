/*
 * Gives a rewarded interstitial ad unit the same bid, load, notice and show flow as the rewarded
 * format, under its own AdFormat and error tags. The host sets a floor with sfp or a bid with
 * sendBidPrice, then calls loadAd. FullScreenAdManager loads the ad and passes it back into
 * cachedAd. sendWinNotice and sendLossNotice update the shared per-unit stats in
 * AdConfig.userAdUnitStore, and a loss also hands the held ad to the shared AdConfig.cacheAd.
 * showAd passes the held ad to the SSP and then drops it.
 */
package tech.jalvalor.core_sdk.ads

import util.StackTraceHelper
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.fullscreen.FullScreenAdManager
import ads.loader.RewardedInterstitialLoader as RewardedInterstitialAdLoader
import ads.loader.RewardListenerWrapper as RewardedInterstitialCallbackAdapter
import ads.loader.RewardedInterstitialLoadRef as RewardedInterstitialLoadCallback
import ads.loader.RewardedInterstitialLoadFunction
import ads.loader.RewardedInterstitialLoadRef
import ads.loader.RewardedInterstitialShowParams
import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class CrackleRewardedInterstitialAd @Keep constructor(
    internal val context: Context, adUnitId: String?
) {
    @Keep constructor(context: Context) : this(context, null)

    internal var adListener: CrackleAdListener? = null
    internal var rewardListener: CrackleUserRewardListener? = null
    internal var bidPrice: Double = 0.0
    private var cachedAd: CachedAd? = null
    /**
     * Stays true until sendBidPrice clears it, and sfp sets it again; both loadAd's stats branch
     * and FullScreenAdManager.loadAd read it.
     */
    private val awaitingBid = AtomicBoolean(true)

    /**
     * Each new instance calls CrackleSdk.initialize with an empty callback before adUnit is
     * created.
     */
    init { CrackleSdk.initialize(context) {} }

    internal val adUnit: AdUnitInfo = AdConfig.createAdUnit(AdFormat.RI, adUnitId)

    @get:Keep val isReady: Boolean get() = FullScreenAdManager.isAdReady(cachedAd, adUnit, bidPrice)

    @Keep
    fun loadAd() {
        val cached = cachedAd
        // If an ad is already held, the listener hears onAdLoaded with its eCpm at once, and no
        // network load happens.
        if (cached != null) { adListener?.onAdLoaded(cached.price.eCpm); return }
        // Adds the same 0.01 that sendBidPrice added. Example: sfp(1.5) then sendBidPrice(1.5)
        // stores 1.5 + 0.01, which is compared with 1.5 + 0.01. A match reports no fill and returns.
        if (defaultFloorPrice + 0.01 == bidPrice) { adListener?.onAdFailedToLoad(AdsErrors.noFill); return }
        try {
            if (!awaitingBid.get()) {
                val currentAdUnit = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
                // The 0.01 offset is removed before it is added up: a stored 1.51 adds 1.5 to
                // floorPrice and 1 to requestCount.
                if (currentAdUnit != null) { currentAdUnit.requestCount++; currentAdUnit.floorPrice += bidPrice - 0.01 }
                else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, 1, bidPrice - 0.01))
            }
        } catch (t: Throwable) {
            // Errors while updating stats are logged under this format's tag and do not stop the
            // load.
            val s = StackTraceHelper.getStackTrace(t, 10)
            ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_INT_MEDIATION_EXCEPTION")
        }
        // A millisecond timestamp is the request id for this load, and the retry path passes it
        // on.
        loadCachedAd(System.currentTimeMillis().toString())
        AdEventTracker.trackLoad(adUnit.adUnitId)
    }

    /**
     * Clears awaitingBid and keeps the bid plus 0.01; the no-fill check in loadAd relies on that
     * same offset.
     */
    @Keep fun sendBidPrice(bidPrice: Double) { awaitingBid.set(false); this.bidPrice = bidPrice + 0.01 }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        try {
            // A zero winning price records nothing, but the held ad is still moved to the shared
            // cache.
            if (winBidPrice != 0.0) {
            val currentAdUnit = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
            if (currentAdUnit != null) { currentAdUnit.clickCount++; currentAdUnit.revenue += winBidPrice }
            else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, clickCount = 1, revenue = winBidPrice))
            }
            // Added under a lock on the shared cache. This instance no longer holds the ad afterwards.
            cachedAd?.let { synchronized(AdConfig.cacheAd) { AdConfig.cacheAd.add(it) }; cachedAd = null }
        } catch (t: Throwable) {
            val s = StackTraceHelper.getStackTrace(t, 10)
            ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_INT_LOSS_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun sendWinNotice() {
        try {
            val cached = cachedAd ?: return
            // The price is worked out from the held ad and the offset bidPrice; without a held ad,
            // nothing is recorded.
            val price = BidPriceCalculator.calculatePrice(cached, bidPrice)
            val currentAdUnit = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
            // A found entry gets impressionCount plus 1 and ecpm plus the price; otherwise a new
            // entry starts at one impression.
            if (currentAdUnit != null) { currentAdUnit.impressionCount++; currentAdUnit.ecpm += price }
            else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, impressionCount = 1, ecpm = price))
        } catch (t: Throwable) {
            val s = StackTraceHelper.getStackTrace(t, 10)
            ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_INT_WIN_NOTICE_EXCEPTION")
        }
    }

    @Keep fun setListener(listener: CrackleAdListener) { adListener = listener }
    @Keep fun setRewardedListener(listener: CrackleUserRewardListener) { rewardListener = listener }
    /**
     * Stores the floor without the 0.01 offset, both in this instance's bidPrice and in the
     * defaultFloorPrice shared by all instances.
     */
    @Keep fun sfp(floorPrice: Double) { awaitingBid.set(true); defaultFloorPrice = floorPrice; bidPrice = floorPrice }

    @Keep
    fun showAd(activity: Activity) {
        FullScreenAdManager.showCachedAd(activity, cachedAd, adUnit, bidPrice, adListener, RewardedInterstitialLoadRef(this)) { ssp, cacheAd ->
            val adRequestId = System.currentTimeMillis().toString()
            // Unlike the rewarded format, the impression here is tracked with null metadata.
            ssp.showRewardedInterstitialAd(activity, cacheAd.placement, RewardedInterstitialShowParams(
                bidPrice,
                0,
                0,
                0,
                System.currentTimeMillis(),
                activity,
                adRequestId,
                cacheAd.key,
                cacheAd.key,
                {},
                cacheAd.adUnit,
                BidContext(),
                adListener,
                rewardListener,
                true,
                false
            ), RewardedInterstitialCallbackAdapter(rewardListener), { AdEventTracker.trackImpression(cacheAd.adUnit.adUnitId, null, cacheAd.key) }) { price -> AdEventTracker.trackRevenue(cacheAd.adUnit.adUnitId, price, cacheAd.key) }
            // Clearing the held ad after handing it over makes isReady false until another load
            // succeeds.
            cachedAd = null
        }
    }

    internal fun loadWithRequestId(adRequestId: String) {
        // When this load completes, the lambda runs loadCachedAd with the same adRequestId.
        RewardedInterstitialAdLoader.loadRewardedInterstitialAd(context, adUnit, adRequestId, adListener, rewardListener, bidPrice, true, { loadCachedAd(adRequestId) })
    }

    private fun loadCachedAd(adRequestId: String) {
        // The setter lambda is how a loaded ad lands in cachedAd; awaitingBid is passed by
        // reference.
        FullScreenAdManager.loadAd(adUnit, bidPrice, adRequestId, adListener, RewardedInterstitialLoadCallback(this), RewardedInterstitialLoadFunction(this), { cachedAd = it }, awaitingBid)
    }

    companion object {
        /**
         * Shared by every instance; starting at -0.02 means the no-fill check compares against
         * -0.01 until sfp runs.
         */
        private var defaultFloorPrice: Double = -0.02
        private val loader = RewardedInterstitialAdLoader()
        private val initialized = AtomicBoolean(false)
    }
}
