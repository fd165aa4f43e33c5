package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Banner sizes a publisher asks CrackleRelativeAdView for. The collapsible kinds carry the edge
 * the banner collapses to.
 */
@Keep
sealed class AdSize {
    @Keep
    object BANNER : AdSize() {
        @Keep
        class CollapsibleBanner(val position: Int) : AdSize()
    }

    @Keep
    object LARGE : AdSize() {
        @Keep
        class CollapsibleLargeBanner(val position: Int) : AdSize()
    }

    @Keep
    object RECTANGLE : AdSize()

    @Keep
    object LEADERBOARD : AdSize()

    @Keep
    open class ADAPTIVE(val width: Int) : AdSize() {
        @Keep
        class CollapsibleAdaptive(width: Int, val position: Int) : ADAPTIVE(width)
    }

    @Keep
    class CUSTOM(val width: Int, val height: Int) : AdSize()
}
