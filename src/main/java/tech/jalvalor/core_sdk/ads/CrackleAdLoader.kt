package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import ads.fullscreen.AdConfig
import ads.loader.AdRequestLoader
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The loader of one native ad; destroy releases the ad through the SSP that loaded it. The
 * companion loads native ads (loadAd) and holds the native and unified load engine and each
 * path's "a load was asked" flag.
 */
@Keep
class CrackleAdLoader(private val nativeAd: CrackleNativeAd) {

    @Keep
    fun destroy() {
        synchronized(AdConfig.sspMap) { AdConfig.sspMap[nativeAd.name] }?.destroyNativeAd(nativeAd)
    }

    companion object {
        /**
         * Loads a native ad of the unit. The loaded ad leaves the shared cache for
         * CrackleGamNativeAdView, whose next showNativeAd draws it, and the listener hears its
         * price; a failure reaches the listener too.
         */
        @Keep
        fun loadAd(context: Context, adUnitId: String, listener: CrackleAdViewAdListener) {
            val unit = AdConfig.createAdUnit(AdFormat.N, adUnitId)
            adRequestLoader.loadAdWithRetry(context, unit, crackleAdViewAdListener = listener, isExternalBiddingAds = true, onAdLoaded = {
                synchronized(AdConfig.cacheAd) {
                    AdConfig.cacheAd.firstOrNull { it.adUnitInfo.adUnitId == unit.adUnitId && it.content is CrackleNativeAd }
                        ?.also { AdConfig.cacheAd.remove(it) }
                }?.let {
                    val nativeAd = it.content as CrackleNativeAd
                    CrackleGamNativeAdView.cacheNativeAd.add(Pair(CrackleAdLoader(nativeAd), nativeAd))
                    listener.onAdLoaded(it.priceInfo.eCpm)
                }
            })
        }

        internal val adRequestLoader: AdRequestLoader get() = AdRequestLoader
        internal val requestLoader: AdRequestLoader get() = AdRequestLoader
        val nativeAdCalledFrom = AtomicBoolean(false)
        val adFormatsCalledFrom = AtomicBoolean(false)
    }
}
