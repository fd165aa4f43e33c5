package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import ads.fullscreen.AdConfig
import ads.fullscreen.ErrorLogger

/**
 * A native ad rendered into the publisher's layout by the SSP that loaded it; stays empty when that
 * SSP is not up.
 */
@SuppressLint("ViewConstructor")
class CrackleNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    binder: CrackleNativeAdViewBinder,
) : FrameLayout(context) {
    init {
        try {
            synchronized(AdConfig.sspMap) { AdConfig.sspMap[ad.name] }
                ?.showNativeAd(context, ad, binder)
                ?.let { addView(it) }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "NATIVE_RENDERING_EXCEPTION")
        }
    }
}
