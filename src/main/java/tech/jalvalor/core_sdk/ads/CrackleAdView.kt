package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.Keep
import ads.fullscreen.CachedAd
import ads.loader.AdLoader2
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * A banner view: shows the banner of the cached ad it is given (the last view of the ad's
 * content). notifyLoad arms the next "loaded" report to adListener; statsDisabled keeps its shows
 * out of the per-unit stats; viewConfig is the price the view was asked at. The companion holds
 * the banner load engine and the "a banner load was asked" flag.
 */
@Keep
class CrackleAdView : FrameLayout {
    @Keep
    constructor(context: Context) : super(context)

    @Keep
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var adListener: CrackleAdViewAdListener? = null
    val notifyLoad = AtomicBoolean(true)
    val statsDisabled = AtomicBoolean(false)
    var viewConfig: Double = 0.0

    private var ad: CachedAd? = null

    fun setAd(cachedAd: CachedAd) {
        ad = cachedAd
    }

    /** Puts the banner of the current ad into the view, in place of what was there. */
    fun refreshView() {
        val banner = (ad?.content as? List<*>)?.lastOrNull() as? View ?: return
        (banner.parent as? android.view.ViewGroup)?.removeView(banner)
        removeAllViews()
        addView(banner)
    }

    companion object {
        val adLoader: AdLoader2 get() = AdLoader2
        val requestState = AtomicBoolean(false)
    }
}
