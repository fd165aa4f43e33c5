package ads.fullscreen

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.EventBatch
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The start of every load, and the display records. A load nobody listens to (neither listener
 * given) only fills the cache, so it runs onPreLoad, which clears the caller's notify flag; a load
 * with a listener runs onRetryCall with the caller's flags. calledFrom is the format's
 * "a load was asked" flag.
 */
object AdLoadCallbacks {

    /** Events an earlier session left unsent; they go to the server at start. */
    @Volatile
    var eventBatch: EventBatch = EventBatch()

    fun load(
        adUnitInfo: AdUnitInfo,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        adsIndex: CrackleAdListener?,
        isExternalBiddingAds: Boolean,
        calledFrom: AtomicBoolean,
        onPreLoad: () -> Unit,
        onRetryCall: () -> Unit,
    ) {
        calledFrom.set(true)
        if (crackleAdViewAdListener == null && adsIndex == null) onPreLoad() else onRetryCall()
    }

    fun dispatch(
        adUnitInfo: AdUnitInfo,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        adsIndex: CrackleAdListener?,
        isExternalBiddingAds: Boolean,
        calledFrom: AtomicBoolean,
        onPreLoad: () -> Unit,
        onRetryCall: () -> Unit,
    ) = load(adUnitInfo, crackleAdViewAdListener, adsIndex, isExternalBiddingAds, calledFrom, onPreLoad, onRetryCall)

    /** A full-screen ad of the unit is on screen. */
    fun markDisplayed(adUnitInfo: AdUnitInfo) {
        AdEventTracker.lastTime.set(System.currentTimeMillis())
        AdEventTracker.record("display/${adUnitInfo.adUnitId}")
    }

    fun onAdDisplayed(adUnitInfo: AdUnitInfo) = markDisplayed(adUnitInfo)

    /** A banner view took an ad of the unit from the cache. */
    fun onCachedAdUsed(adUnitInfo: AdUnitInfo) = AdEventTracker.record("cached_used/${adUnitInfo.adUnitId}")
}
