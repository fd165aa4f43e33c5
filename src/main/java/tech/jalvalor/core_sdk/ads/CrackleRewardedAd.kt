/*
 * Wraps one rewarded full-screen ad unit for a host that runs its own auction. The host sets a
 * floor with sfp or a bid with sendBidPrice, calls loadAd, reports the result with sendWinNotice
 * or sendLossNotice, then calls showAd. Loading and showing go through FullScreenAdManager, which
 * hands back the loaded ad through a callback that stores it in cachedAd; showing clears it again.
 * After sendBidPrice, bidPrice holds the bid plus 0.01, and awaitingBid tells loadAd whether the
 * price came from a bid or from sfp. Per-unit counters live in the shared AdConfig.userAdUnitStore
 * list, matched by adUnitId.
 */
package tech.jalvalor.core_sdk.ads

import util.StackTraceHelper
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.fullscreen.FullScreenAdManager
import ads.loader.LoadAndCacheFunction
import ads.loader.RewardListenerWrapper
import ads.loader.RewardedAdListener
import ads.loader.RewardedAdLoadFunction
import ads.loader.RewardedLoader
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

class CrackleRewardedAd @Keep constructor(
    internal val context: Context,
    adUnitId: String?,
) {
    @Keep
    constructor(context: Context) : this(context, null)

    internal var adListener: CrackleAdListener? = null
    internal var rewardListener: CrackleUserRewardListener? = null
    internal var bidPrice: Double = 0.0
    private var cachedAd: CachedAd? = null
    /**
     * True at start and again after sfp, false after sendBidPrice; loadAd updates request stats
     * only while it is false, and FullScreenAdManager.loadAd also receives it.
     */
    private val awaitingBid = AtomicBoolean(true)

    init {
        // Runs before adUnit below is built, since Kotlin runs init blocks and property
        // initializers in declaration order.
        CrackleSdk.initialize(context) {}
    }

    internal val adUnit: AdUnitInfo = AdConfig.createAdUnit(AdFormat.R, adUnitId)

    @get:Keep
    val isReady: Boolean get() = FullScreenAdManager.isAdReady(cachedAd, adUnit, bidPrice)

    @Keep
    fun loadAd() {
        val cached = cachedAd
        // An ad already held is reported as loaded again with its eCpm, and no new request is
        // made.
        if (cached != null) { adListener?.onAdLoaded(cached.price.eCpm); return }
        // sendBidPrice stores the bid plus 0.01, and this adds the same 0.01 to the floor. Example:
        // sfp(2.0) then sendBidPrice(2.0) stores 2.0 + 0.01, which is compared with 2.0 + 0.01. A
        // match reports no fill without loading.
        if (defaultFloorPrice + 0.01 == bidPrice) { adListener?.onAdFailedToLoad(AdsErrors.noFill); return }
        try {
            if (!awaitingBid.get()) {
                val existing = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
                // floorPrice adds up bids with the 0.01 taken off: bids of 2.0 and 3.0 (stored as
                // 2.01 and 3.01) raise it by 5.0 and bring requestCount to 2.
                if (existing != null) { existing.requestCount++; existing.floorPrice += bidPrice - 0.01 }
                else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, 1, bidPrice - 0.01))
            }
        } catch (t: Throwable) {
            // A failure in the stats update is only logged, and the load below still runs.
            val s = StackTraceHelper.getStackTrace(t, 10); ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_MEDIATION_EXCEPTION")
        }
        // The current time in milliseconds is the request id, so two loads in the same millisecond
        // share an id.
        loadCachedAd(System.currentTimeMillis().toString())
        AdEventTracker.trackLoad(adUnit.adUnitId)
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) { awaitingBid.set(false); this.bidPrice = bidPrice + 0.01 }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        try {
            // A winning price of 0.0 leaves the store unchanged, but the held ad is still handed
            // to the shared cache below.
            if (winBidPrice != 0.0) {
            val existing = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
            if (existing != null) { existing.clickCount++; existing.revenue += winBidPrice }
            else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, clickCount = 1, revenue = winBidPrice))
            }
            // The shared cache is locked while adding. This instance no longer holds the ad afterwards.
            cachedAd?.let { synchronized(AdConfig.cacheAd) { AdConfig.cacheAd.add(it) }; cachedAd = null }
        } catch (t: Throwable) {
            val s = StackTraceHelper.getStackTrace(t, 10); ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_LOSS_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun sendWinNotice() {
        try {
            val cached = cachedAd ?: return
            // The credited price comes from BidPriceCalculator, using the held ad and the offset
            // bidPrice. With no held ad, the method returns before touching the store.
            val price = BidPriceCalculator.calculatePrice(cached, bidPrice)
            val existing = AdConfig.userAdUnitStore.userAdUnits.find { it.adUnitId == adUnit.adUnitId }
            if (existing != null) { existing.impressionCount++; existing.ecpm += price }
            else AdConfig.userAdUnitStore.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, impressionCount = 1, ecpm = price))
        } catch (t: Throwable) {
            val s = StackTraceHelper.getStackTrace(t, 10); ErrorLogger.logError(s.joinToString("\n"), "LOAD_AD_REW_WIN_NOTICE_EXCEPTION")
        }
    }

    @Keep fun setListener(listener: CrackleAdListener) { adListener = listener }
    @Keep fun setRewardedListener(listener: CrackleUserRewardListener) { rewardListener = listener }
    /**
     * Sets bidPrice to the raw floor, with no 0.01 offset, and resets awaitingBid, so loadAd skips
     * request stats until the next sendBidPrice.
     */
    @Keep fun sfp(floorPrice: Double) { awaitingBid.set(true); defaultFloorPrice = floorPrice; bidPrice = floorPrice }
    @Keep fun showAd(activity: Activity) {
        FullScreenAdManager.showCachedAd(activity, cachedAd, adUnit, bidPrice, adListener, LoadAndCacheFunction(this)) { ssp, cacheAd ->
            val adRequestId = System.currentTimeMillis().toString()
            ssp.showRewardedAd(activity, cacheAd.placement, RewardedAdListener(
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
                cacheAd.metadata,
                BidContext(),
                adListener,
                rewardListener,
                true,
                false
            ), RewardListenerWrapper(rewardListener), { AdEventTracker.trackImpression(cacheAd.adUnit.adUnitId, cacheAd.metadata, cacheAd.key) }) { price -> AdEventTracker.trackRevenue(cacheAd.adUnit.adUnitId, price, cacheAd.key) }
            // Runs after the ad goes to the SSP, so isReady turns false and the next loadAd
            // requests a fresh ad.
            cachedAd = null
        }
    }

    internal fun loadWithRequestId(adRequestId: String) {
        // The completion lambda calls loadCachedAd again with the same request id.
        rewardedLoader.loadRewardedAd(context, adUnit, adRequestId, adListener, rewardListener, bidPrice, true, { loadCachedAd(adRequestId) })
    }

    private fun loadCachedAd(adRequestId: String) {
        // The callback that stores the result into cachedAd is the only place a loaded ad reaches
        // this instance.
        FullScreenAdManager.loadAd(adUnit, bidPrice, adRequestId, adListener, LoadAndCacheFunction(this), RewardedAdLoadFunction(this), { cachedAd = it }, awaitingBid)
    }

    companion object {
        /**
         * One value for every instance of this class, so sfp on one ad changes the no-fill check
         * of all. Until sfp runs, bidPrice is compared with -0.02 + 0.01.
         */
        private var defaultFloorPrice: Double = -0.02
        /** The rewarded load engine. */
        val rewardedLoader = RewardedLoader()
        /** This format's "a load was asked" flag. */
        val cachedAds = AtomicBoolean(false)
        private val initialized = AtomicBoolean(false)
    }
}
