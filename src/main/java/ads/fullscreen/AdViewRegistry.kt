package ads.fullscreen

import java.util.Collections
import java.util.WeakHashMap
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView

/**
 * The banner views that are loading ads; a destroyed view is taken out, so its pending refresh
 * does not load again.
 */
object AdViewRegistry {
    private val views: MutableSet<CrackleRelativeAdView> = Collections.newSetFromMap(WeakHashMap())

    fun register(view: CrackleRelativeAdView) {
        synchronized(views) { views.add(view) }
    }

    fun unregister(view: CrackleRelativeAdView) {
        synchronized(views) { views.remove(view) }
    }

    fun shouldSkipRefresh(view: CrackleRelativeAdView): Boolean = synchronized(views) { view !in views }
}
