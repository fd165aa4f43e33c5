/*
 * A RelativeLayout banner slot that fills itself either from the shared ad cache in AdConfig or
 * through the shared RelativeAdLoader. setAdSizes must run before loadAd, which otherwise throws;
 * loadAd records bid data, then hands a fresh request id to loadAdForRequest, and the loader path
 * is given scheduleRefresh so loading repeats at the unit's refresh rate. sfp writes the floor
 * into a companion field shared by every instance, sendBidPrice sets a bid just above it, and the
 * win and loss notices add prices and counts to per-unit entries in AdConfig.userData. destroy
 * cancels any pending refresh, unregisters the view and releases the banner it shows.
 */
package tech.jalvalor.core_sdk.ads

import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.AdLoadCallbacks
import ads.fullscreen.AdRequestGuard
import ads.fullscreen.AdViewRegistry
import ads.fullscreen.BannerRules
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.loader.AdUnitOrderComparator
import ads.loader.RelativeAdLoader
import ads.loader.addAdViewAction
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdsErrors
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import util.StringRes
import util.getStackTrace

class CrackleRelativeAdView : RelativeLayout {

    internal var listener: CrackleAdViewAdListener? = null
    /**
     * Holds only the most recently posted refresh, so cancelRefresh can remove just that one from
     * AdConfig.refreshHandler.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * Set by sfp and sendBidPrice; it is the price handed to findCachedAd and the loader, and the
     * amount added into the stats by loadAd and sendWinNotice.
     */
    internal var currentPrice = 0.0
    /**
     * The cached ad this view shows; releaseAd and sendLossNotice set it back to null.
     */
    internal var ad: CachedAd? = null
    /**
     * Filled by setAdSizes; the entry at index 0 chooses the AdUnitInfo in every method that reads
     * it, and an empty list makes those lookups throw.
     */
    internal val adFormats: MutableList<AdFormat> = arrayListOf()
    internal var adUnitId: String = ""

    /**
     * This same AtomicBoolean instance is passed to the loader on every fallback load.
     */
    internal val retryOnFail = AtomicBoolean(true)
    /**
     * Starts true, so loadAd records no request data until sendBidPrice clears it; sfp sets it
     * again.
     */
    internal val floorPriceSet = AtomicBoolean(true)

    @Keep
    constructor(context: Context) : super(context) {
        initializeSdk()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeSdk()
    }

    @Keep
    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initializeSdk()
    }

    /**
     * Every constructor comes through here, so the SDK is asked to initialize for each view
     * created; the completion callback is empty.
     */
    private fun initializeSdk() {
        CrackleSdk.initialize(context) {}
    }

    fun loadAdForRequest(adRequestId: String, adUnitInfo: AdUnitInfo) {
        try {
            val ad = BannerRules.findCachedAd(
                adUnitInfo, currentPrice, AdFormat.B()
            )
            // With no cached ad at currentPrice the else branch asks the loader instead.
            if (ad != null) {
                // An id the guard reports as handled leaves the found ad in the cache and the
                // current banner in place.
                if (AdRequestGuard.isHandled(adRequestId)) return
                // The old ad is released before the new one is assigned, because releaseAd nulls
                // this.ad and would otherwise drop the new ad.
                releaseAd()
                this.ad = ad
                val cacheAd = AdConfig.cacheAd
                // The shared cache is locked while the ad is removed, so the cache no longer holds
                // the ad this view now shows.
                synchronized(cacheAd) {
                    cacheAd.remove(ad)
                }
                if (adFormats.isNotEmpty()) AdLoadCallbacks.onCachedAdUsed(ad.adInfo)
                // View changes are posted to the main thread; this launch runs after the
                // removeAllViews posted by releaseAd. addAdViewAction puts the banner in, schedules
                // the refresh, counts the show and tells the listener.
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                    addAdViewAction(ad, adUnitInfo)
                }
                // The preload passes only the first six arguments, so it carries no retry flag or
                // callbacks.
                if (AdConfig.shouldPreload(adUnitInfo)) adViewLoader.loadAd(
                    context, adFormats, adUnitInfo, adRequestId, listener, currentPrice
                )
            } else {
                // The first lambda reruns this same request id and unit; the second schedules the
                // next refresh; the loader decides whether and when either runs.
                adViewLoader.loadAd(context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    currentPrice,
                    true,
                    retryOnFail,
                    { loadAdForRequest(adRequestId, adUnitInfo) },
                    { scheduleRefresh() })
            }
        } catch (exception: Throwable) {
            // Failures are logged with ten stack frames and never rethrown, so the caller sees no
            // error and the listener gets no callback from here.
            ErrorLogger.log(
                exception.getStackTrace(10).joinToString("\n"),
                "LOAD_AD_VIEW_EXCEPTION"
            )
        }
    }

    fun cancelRefresh() {
        refreshRunnable?.let(AdConfig.refreshHandler::removeCallbacks)
    }

    @Keep
    fun destroy() {
        // The refresh is cancelled first, so a pending runnable cannot reload into a view being
        // torn down.
        cancelRefresh()
        AdViewRegistry.unregister(this)
        releaseAd()
    }

    fun scheduleRefresh() {
        try {
            // No sizes, or a registry skip, leaves no refresh pending.
            if (adFormats.isEmpty() || AdViewRegistry.shouldSkipRefresh(this)) return
            val adUnitInfo = AdConfig.getAdUnitInfo(adFormats[0], adUnitId)
            // A refresh rate of 0 turns refreshing off; for a rate of 30 the delay is 30000 ms.
            if (adUnitInfo.refreshRate == 0) return
            // Cancelling first keeps at most one refresh from this view queued.
            cancelRefresh()
            val delay = adUnitInfo.refreshRate * 1000L
            refreshRunnable = Runnable(::loadAd).also { refreshRunnable = it }
            AdConfig.refreshHandler.postDelayed(refreshRunnable!!, delay)
        } catch (exception: Throwable) {
            ErrorLogger.log(
                exception.getStackTrace(10).joinToString("\n"),
                "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    @Keep
    fun loadAd() {
        // Throws IllegalArgumentException with the missing-sizes message; it is not caught here.
        require(adFormats.isNotEmpty()) {
            context.resources.getString(StringRes.missingAdSizes)
        }
        // A bid equal to the last floor price is reported as no fill.
        if (floorPrice + 0.01 == currentPrice) {
            listener?.onAdFailedToLoad(AdsErrors.noFill)
            return
        }
        AdViewRegistry.register(this)
        val adUnitInfo = AdConfig.getAdUnitInfo(adFormats[0], adUnitId)
        // floorPriceSet stays false until sfp runs, so each loadAd after a sendBidPrice adds to
        // the count and price sum again.
        if (!floorPriceSet.get()) {
            try {
                val data = AdConfig.userData.adUnits.find { it.adUnitId == adUnitInfo.adUnitId }
                if (data != null) {
                    data.requestCount += 1
                    // floorPrice accumulates a running total of prices, not the latest one; two
                    // loads at 1.51 leave 3.02 with requestCount 2.
                    data.floorPrice += currentPrice
                } else AdConfig.userData.adUnits.add(
                    UserAdUnitData(
                        adUnitId = adUnitInfo.adUnitId,
                        requestCount = 1,
                        floorPrice = currentPrice,
                    )
                )
            } catch (exception: Throwable) {
                ErrorLogger.log(
                    exception.getStackTrace(10).joinToString("\n"),
                    "LOAD_AD_BAN_REL_MEDIATION_EXCEPTION"
                )
            }
        }
        // The current time in milliseconds serves as the request id, so each call gets a new id
        // except when two fall in the same millisecond.
        loadAdForRequest(System.currentTimeMillis().toString(), adUnitInfo)
        AdEventTracker.trackLoad(adUnitInfo.adUnitId)
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Clearing the flag makes the next loadAd record this bid in the per-unit data.
        floorPriceSet.set(false)
        // Adds 0.01; loadAd adds the same 0.01 to the floor, so a bid of 1.50 stores 1.51 and
        // matches a floor of 1.50.
        currentPrice = bidPrice + 0.01
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        // A winning price of 0.0 skips the stats but still returns the ad to the cache below.
        if (winBidPrice != 0.0) {
            try {
                val adUnitInfo = AdConfig.getAdUnitInfo(adFormats[0], adUnitId)
                val data = AdConfig.userData.adUnits.find { it.adUnitId == adUnitInfo.adUnitId }
                if (data != null) {
                    data.clickCount += 1
                    data.revenue += winBidPrice
                } else AdConfig.userData.adUnits.add(
                    UserAdUnitData(
                        adUnitId = adUnitInfo.adUnitId, clickCount = 1, revenue = winBidPrice
                    )
                )
            } catch (exception: Throwable) {
                ErrorLogger.log(
                    exception.getStackTrace(10).joinToString("\n"),
                    "LOAD_AD_BAN_REL_LOSS_NOTICE_EXCEPTION"
                )
                // When the stats step fails, for example with no sizes set, the method returns and
                // the ad stays in this view instead of going back to the cache.
                return
            }
        }
        try {
            // The lost ad goes back to the cache.
            ad?.let {
                val cacheAd = AdConfig.cacheAd
                synchronized(cacheAd) {
                    cacheAd.add(it)
                }
                // Nulling ad means a later releaseAd will not destroy a banner that is back in the
                // cache; the views already added stay until something removes them.
                ad = null
            }
        } catch (exception: Throwable) {
            ErrorLogger.log(
                exception.getStackTrace(10).joinToString("\n"),
                "LOAD_AD_BAN_REL_LOSS_NOTICE_EXCEPTION"
            )
        }
    }

    @Keep
    fun sendWinNotice() {
        try {
            val adUnitInfo = AdConfig.getAdUnitInfo(adFormats[0], adUnitId)
            val data = AdConfig.userData.adUnits.find { it.adUnitId == adUnitInfo.adUnitId }
            if (data != null) {
                data.impressionCount += 1
                // ecpm is a running sum of currentPrice over wins, paired with impressionCount.
                data.ecpm += currentPrice
            } else AdConfig.userData.adUnits.add(
                UserAdUnitData(
                    adUnitId = adUnitInfo.adUnitId, impressionCount = 1, ecpm = currentPrice
                )
            )
        } catch (exception: Throwable) {
            ErrorLogger.log(
                exception.getStackTrace(10).joinToString("\n"),
                "LOAD_AD_BAN_REL_WIN_NOTICE_EXCEPTION"
            )
        }
    }

    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        val priority = listOf(
            AdFormat.LeB.formatName, AdFormat.AB(0).formatName, AdFormat.CB(0, 0).formatName
        )
        // The mapped formats are sorted by AdUnitOrderComparator against the priority names and
        // appended, so repeated calls add to the earlier formats.
        adFormats.addAll(adSizes.map {
            when (it) {
                AdSize.BANNER -> AdFormat.B()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(it.position)
                AdSize.LARGE -> AdFormat.LB()
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(it.position)
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
                is AdSize.ADAPTIVE -> AdFormat.AB(it.width)
                is AdSize.ADAPTIVE.CollapsibleAdaptive -> AdFormat.AB(it.width, it.position)
                is AdSize.CUSTOM -> when {
                    it.width == 320 && it.height == 50 -> AdFormat.B()
                    it.width == 320 && (it.height == 90 || it.height == 100) -> AdFormat.LB()
                    it.width == 300 && it.height == 250 -> AdFormat.RB
                    it.width == 728 && it.height == 90 -> AdFormat.LeB
                    else -> AdFormat.CB(it.width, it.height)
                }
            }
        }.sortedWith(AdUnitOrderComparator(priority)))
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        listener = crackleAdViewAdListener
    }

    @Keep
    fun sfp(floorPrice: Double) {
        floorPriceSet.set(true)
        // The floor lives in the companion, so this call changes the no-fill check for every
        // instance.
        Companion.floorPrice = floorPrice
        // Since the floor is stored without the 0.01, loadAd's check does not match until
        // sendBidPrice sets a bid.
        this.currentPrice = floorPrice
    }

    companion object {
        /**
         * Shared by all instances and only changed by sfp.
         */
        private var floorPrice = -0.02
        private val initialized = AtomicBoolean(false)
        /** The banner load engine. */
        val adViewLoader = RelativeAdLoader()
        /** This format's "a load was asked" flag. */
        val requestState = AtomicBoolean(false)
    }

    private fun releaseAd() {
        try {
            ad?.let { cachedAd ->
                val sspMap = AdConfig.sspMap
                val ssp: SSP? = synchronized(sspMap) {
                    sspMap[cachedAd.sspName]
                }
                // Content is read as a list whose last element is the banner view; any other shape
                // skips the destroy and view removal but still clears ad.
                val banner = cachedAd.content as? List<*>
                val bannerAdView = banner?.lastOrNull()
                if (bannerAdView != null) {
                    ssp?.destroyBannerAd(bannerAdView)
                    // View removal is posted to the main thread, so it runs after this method
                    // returns.
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        removeAllViews()
                    }
                }
                ad = null
            }
        } catch (exception: Throwable) {
            ErrorLogger.log(
                exception.getStackTrace(10).joinToString("\n"),
                "DESTROY_AD_VIEW_EXCEPTION"
            )
        }
    }
}
