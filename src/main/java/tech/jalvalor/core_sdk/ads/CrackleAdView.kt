package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import ads.fullscreen.AdConfig
import ads.fullscreen.BannerRules
import ads.fullscreen.CachedAd
import ads.loader.AdLoader2
import ads.loader.AdViewLoadCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * A banner view: loads a banner of a unit (loadAd) and shows the banner of the cached ad it is
 * given (the last view of the ad's content). notifyLoad arms the next "loaded" report to adListener; statsDisabled keeps its shows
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

    /**
     * Loads a banner of the unit, in the unit's format, through adLoader at the viewConfig price
     * and shows it here (AdViewLoadCoroutine); adListener hears its price, or the failure, while
     * notifyLoad is armed.
     */
    @Keep
    fun loadAd(adUnitId: String) {
        val unit = AdConfig.getAdUnitInfo(AdFormat.B(), adUnitId)
        val format = AdFormat.fromName(unit.format) ?: AdFormat.B()
        adLoader.loadAdWithDefaults(context, listOf(format), unit, listener = adListener, requestedMinSSPPrice = viewConfig,
            notifyListener = true, isFirstAdRequest = notifyLoad, onAdLoaded = {
                BannerRules.findCachedAd(unit, viewConfig, format)?.let { cachedAd ->
                    synchronized(AdConfig.cacheAd) { AdConfig.cacheAd.remove(cachedAd) }
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        AdViewLoadCoroutine(this, this@CrackleAdView, cachedAd, unit).load()
                    }
                }
            })
    }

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
