/*
 * Wraps one app-open ad unit that the host app loads, checks and shows through this class. A bid
 * and floor handshake (sfp, sendBidPrice, sendWinNotice, sendLossNotice) sets the price passed to
 * the shared loader and records per-unit counters in AdConfig.userData. Loading goes through
 * fetchAd into FullScreenAdManager, whose callback stores the result in cachedAd. loadAd reuses
 * that ad while it exists, showing clears it, and a loss notice moves it into the shared
 * AdConfig.cacheAd pool. The floor set by sfp lives in the companion and is shared by every
 * instance, while bidPrice and the awaiting-bid flag belong to each instance.
 */
package tech.jalvalor.core_sdk.ads

import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.BidPriceCalculator
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.fullscreen.FullScreenAdManager
import ads.loader.AppOpenAdLoader
import ads.loader.AppOpenShowParams
import ads.loader.CacheAdFunctionRef
import ads.loader.LoadAndReturnAdFunctionRef
import util.stackTraceLines

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

import java.util.concurrent.atomic.AtomicBoolean

/**
 * adUnitId is passed unchanged to AdConfig.createAdUnit, which builds adUnit, and context is kept
 * for requestAd.
 */
class CrackleAppOpenAd @Keep constructor(
    internal val context: Context,
    adUnitId: String?,
) {
    /**
     * Price given to the loader, the show call and the readiness check. sfp sets it to the floor
     * and sendBidPrice sets it to the sent bid plus 0.01, so bidPrice - 0.01 recovers the sent bid
     * (sendBidPrice(1.50) gives 1.51).
     */
    internal var bidPrice: Double = 0.0
    /**
     * True after construction and after each sfp, and false once sendBidPrice runs. loadAd updates
     * request stats only when it is false, and fetchAd passes this same object as isMediationCall,
     * so the manager sees later changes.
     */
    private val awaitingBid = AtomicBoolean(true)

    /**
     * Starts SDK initialization with this context on every construction; the completion callback
     * is empty.
     */
    init {
        CrackleSdk.initialize(context) { onSdkInitialized() }
    }

    internal val adUnit = AdConfig.createAdUnit(AdFormat.AO, adUnitId)
    private var cachedAd: CachedAd? = null
    internal var listener: CrackleAdListener? = null

    @Keep
    constructor(context: Context) : this(context, null)

    @Keep
    fun isReady(): Boolean {
        return FullScreenAdManager.isAdReady(cachedAd, adUnit, bidPrice)
    }

    @Keep
    fun loadAd() {
        // A local copy makes the null check and its use see the same value. An already cached ad
        // is reported as loaded with its own eCpm, and no new request, tracking or stats update
        // happens.
        val cached = cachedAd
        if (cached != null) {
            listener?.onAdLoaded(cached.bidContext.eCpm)
            return
        }

        // Fails with noFill when the shared floor equals the last sent bid. The default floor of
        // -0.02 never matches the initial bid of 0.0 (-0.02 + 0.01 is -0.01).
        if (floorPrice + 0.01 == bidPrice) {
            listener?.onAdFailedToLoad(AdsErrors.noFill)
            return
        }

        // Runs only after sendBidPrice. It counts a request for this unit and adds the raw sent
        // bid (bidPrice - 0.01) to the unit's own floorPrice, which inside apply is the
        // UserAdUnitData field, not the companion floor. Example: sendBidPrice(1.50) then loadAd
        // adds 1.50, and a unit not yet listed is added with count 1 and floor 1.50.
        if (!awaitingBid.get()) {
            try {
                AdConfig.userData.adUnits
                    .find { it.adUnitId == adUnit.adUnitId }?.apply {
                        requestCount++
                        floorPrice += bidPrice - 0.01
                    } ?: AdConfig.userData.adUnits.add(
                    UserAdUnitData(
                        adUnitId = adUnit.adUnitId,
                        requestCount = 1,
                        floorPrice = bidPrice - 0.01,
                    )
                )
            } catch (e: Throwable) {
                // Failures are logged with the first ten stack lines and do not stop the load.
                ErrorLogger.logError(e.stackTraceLines(10).joinToString(separator = "\n"), "LOAD_AD_APO_MEDIATION_EXCEPTION")
            }
        }

        // The request id is the current time in milliseconds as a string; requestAd reuses it for
        // its follow-up fetch.
        val requestId = System.currentTimeMillis().toString()

        fetchAd(requestId)

        AdEventTracker.trackAdRequest(adUnit.adUnitId)
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Ends the awaiting state so the next loadAd records stats. Storing the bid plus 0.01 is
        // what loadAd's noFill check compares against floorPrice + 0.01.
        awaitingBid.set(false)
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        // A zero winning price skips the stats update but still releases the cached ad. A nonzero
        // price is added to revenue and counted in clickCount for this unit.
        if (winBidPrice != 0.0) {
            try {
                AdConfig.userData.adUnits
                    .find { it.adUnitId == adUnit.adUnitId }?.apply {
                        clickCount++
                        revenue += winBidPrice
                    } ?: AdConfig.userData.adUnits.add(
                    UserAdUnitData(
                        adUnitId = adUnit.adUnitId,
                        clickCount = 1,
                        revenue = winBidPrice,
                    ),
                )
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceLines(10).joinToString(separator = "\n"), "LOAD_AD_APO_LOSS_NOTICE_EXCEPTION")
                // Returning here keeps cachedAd on this instance when the stats update throws.
                return
            }
        }

        try {
            // Hands the unused ad to the shared AdConfig.cacheAd pool under that list's lock and
            // clears it here, so isReady and loadAd on this instance no longer see it.
            cachedAd?.let {
                synchronized(AdConfig.cacheAd) {
                    AdConfig.cacheAd.add(it)
                }
                cachedAd = null
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceLines(10).joinToString(separator = "\n"), "LOAD_AD_APO_LOSS_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun sendWinNotice() {
        try {
            // Without a cached ad nothing is recorded. Otherwise BidPriceCalculator derives a
            // price from the ad and bidPrice, which is added to ecpm along with impressionCount++
            // for this unit; the ad stays cached.
            cachedAd?.let { cached ->
                val adjustedPrice = BidPriceCalculator.calculatePrice(cached, bidPrice)

                AdConfig.userData.adUnits
                    .find { it.adUnitId == adUnit.adUnitId }?.apply {
                        impressionCount++
                        ecpm += adjustedPrice
                    } ?: AdConfig.userData.adUnits.add(
                    UserAdUnitData(
                        adUnitId = adUnit.adUnitId,
                        impressionCount = 1,
                        ecpm = adjustedPrice,
                    ),
                )
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceLines(10).joinToString(separator = "\n"), "LOAD_AD_APO_WIN_NOTICE_EXCEPTION")
        }
    }

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    @Keep
    fun sfp(floorPrice: Double) {
        // Reopens the awaiting state and sets the floor shared by all instances. bidPrice becomes
        // the floor itself, so the noFill check only matches after a later sendBidPrice with the
        // same value: sfp(2.0) then sendBidPrice(2.0) gives 2.01 against 2.0 + 0.01.
        awaitingBid.set(true)
        Companion.floorPrice = floorPrice
        bidPrice = Companion.floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // Passes bidPrice as floorPrice. When the manager calls back with an SSP and an ad, the
        // companion's showCachedAd shows that ad for this instance.
        FullScreenAdManager.showCachedAd(
            activity = activity,
            cachedAd = cachedAd,
            adUnitInfo = adUnit,
            floorPrice = bidPrice,
            customEventListener = listener,
            loadAndCacheAd = CacheAdFunctionRef(this),
            function = { ssp, cached ->
                showCachedAd(this, activity, ssp, cached)
            },
        )
    }

    /**
     * Loads as a bid request at the current bidPrice. Once the loader reports success,
     * retryFetchAd runs fetchAd again with the same request id.
     */
    fun requestAd(adRequestId: String) {
        AppOpenAdLoader.loadAppOpenAd(
            context = context,
            adUnitInfo = adUnit,
            adRequestId = adRequestId,
            listener = listener,
            bidPrice = bidPrice,
            isBid = true,
            onAdLoaded = { retryFetchAd(this, adRequestId) },
        )
    }

    fun fetchAd(requestId: String) {
        // The load callback stores the result through onCacheAdLoaded, which is the only place
        // cachedAd is set.
        FullScreenAdManager.loadAd(
            adUnitInfo = adUnit,
            floorPrice = bidPrice,
            adRequestId = requestId,
            customEventListener = listener,
            loadAndCacheAd = CacheAdFunctionRef(this),
            loadAndReturnAd = LoadAndReturnAdFunctionRef(this),
            function = { cached -> onCacheAdLoaded(this, cached) },
            isMediationCall = awaitingBid,
        )
    }

    companion object {
        /**
         * Shared by all instances and changed only by sfp.
         */
        private var floorPrice = -0.02
        private val initialized = AtomicBoolean(false)
        /** This format's "a load was asked" flag. */
        val adCache = AtomicBoolean(false)
        /** The app-open load engine. */
        val adRequestLoader = AppOpenAdLoader()
        private fun onSdkInitialized() {
        }

        private fun unitCallback() {}

        private fun showCachedAd(
            appOpenAd: CrackleAppOpenAd,
            activity: Activity,
            ssp: SSP,
            cacheAd: CachedAd,
        ) {
            val ad = cacheAd.ad
            val requestId = cacheAd.requestId
            val adUnit = cacheAd.adUnit
            // A fresh millisecond id for this impression, separate from the cached ad's request
            // id, which the params carry twice.
            val impId = System.currentTimeMillis().toString()
            val listener = appOpenAd.listener
            val bidPrice = appOpenAd.bidPrice
            val bidContext = BidContext()

            // The impression and win callbacks report to AdEventTracker with the ad's request id.
            // The win callback passes its revenue, while the impression callback passes null.
            ssp.showAppOpenAd(
                activity = activity,
                ad = ad,
                params =
                    AppOpenShowParams(
                        bidPrice,
                        0,
                        0,
                        0,
                        System.currentTimeMillis(),
                        activity,
                        impId,
                        requestId,
                        cacheAd.requestId,
                        ::unitCallback,
                        adUnit,
                        bidContext,
                        listener,
                        true,
                        false,
                    ),
                impressionCallback = { reportCachedAdShown(cacheAd) },
                winNoticeCallback = { revenue -> reportCachedAdWon(cacheAd, revenue) },
            )

            // Clear cached ad
            appOpenAd.cachedAd = null
        }
        
        private fun onCacheAdLoaded(
            appOpenAd: CrackleAppOpenAd,
            cacheAd: CachedAd,
        ) {
            // Replaces any earlier cached ad on that instance.
            appOpenAd.cachedAd = cacheAd
        }
        
        private fun reportCachedAdShown(cacheAd: CachedAd) {
            AdEventTracker.trackCachedAd(cacheAd.adUnit.adUnitId, null, cacheAd.requestId)
        }
        
        private fun reportCachedAdWon(
            cacheAd: CachedAd,
            revenue: Double,
        ) {
            AdEventTracker.trackCachedAd(cacheAd.adUnit.adUnitId, revenue, cacheAd.requestId)
        }
        
        private fun retryFetchAd(
            appOpenAd: CrackleAppOpenAd,
            adRequestId: String,
        ) {
            appOpenAd.fetchAd(adRequestId)
        }
    }
}
