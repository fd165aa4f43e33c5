package tech.jalvalor.core_sdk.ads

import androidx.annotation.Keep
import ads.fullscreen.AdConfig
import ads.loader.AdRequestLoader
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd

/**
 * The loader of one native ad; destroy releases the ad through the SSP that loaded it. The
 * companion holds the native and unified load engine and each path's "a load was asked" flag.
 */
@Keep
class CrackleAdLoader(private val nativeAd: CrackleNativeAd) {

    @Keep
    fun destroy() {
        synchronized(AdConfig.sspMap) { AdConfig.sspMap[nativeAd.name] }?.destroyNativeAd(nativeAd)
    }

    companion object {
        internal val adRequestLoader: AdRequestLoader get() = AdRequestLoader
        internal val requestLoader: AdRequestLoader get() = AdRequestLoader
        val nativeAdCalledFrom = AtomicBoolean(false)
        val adFormatsCalledFrom = AtomicBoolean(false)
    }
}
