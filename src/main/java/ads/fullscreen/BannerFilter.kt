package ads.fullscreen

import android.content.Context
import ads.loader.AppOpenAdLoader
import ads.loader.RewardedInterstitialLoader
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig

/**
 * What a unit's config says about one SSP (its placement id, whether it can serve at a floor, its
 * number setting), the house bids for a unit, and the pre-loading of units into the cache.
 */
object BannerFilter {

    /** The SSP's own placement id for the unit; "" when the SSP does not serve it. */
    fun sspKey(sspName: String, adUnitInfo: AdUnitInfo): String = adUnitInfo.placements[sspName] ?: ""

    fun sspUnitId(sspName: String, adUnitInfo: AdUnitInfo) = sspKey(sspName, adUnitInfo)
    fun resolveKey(sspName: String, adUnitInfo: AdUnitInfo) = sspKey(sspName, adUnitInfo)
    fun placementId(sspName: String, adUnitInfo: AdUnitInfo) = sspKey(sspName, adUnitInfo)
    fun getAdId(sspName: String, adUnitInfo: AdUnitInfo) = sspKey(sspName, adUnitInfo)
    fun filter(sspName: String, adUnitInfo: AdUnitInfo) = sspKey(sspName, adUnitInfo)

    /**
     * Whether the SSP can serve the unit at this floor: its configured price reaches the floor,
     * or it has none (a bidder, priced by its bid).
     */
    fun isEligible(adUnitInfo: AdUnitInfo, sspName: String, floor: Double): Boolean {
        val price = adUnitInfo.sspPrices[sspName] ?: return true
        return price >= floor
    }

    fun meetsFloor(adUnitInfo: AdUnitInfo, sspName: String, floor: Double) = isEligible(adUnitInfo, sspName, floor)

    /** The best house bid for the unit at or above the floor, or null. */
    fun fallbackMetadata(adUnitInfo: AdUnitInfo, floor: Double): AdMetadata? =
        BidProcessor.bestBid(adUnitInfo.adUnitId, floor)?.let { AdMetadata(adUnitId = it.creativeId) }

    fun houseAd(adUnitInfo: AdUnitInfo, floor: Double) = fallbackMetadata(adUnitInfo, floor)
    fun findFallbackAd(adUnitInfo: AdUnitInfo, floor: Double) = fallbackMetadata(adUnitInfo, floor)
    fun findAutomaticBid(adUnitInfo: AdUnitInfo, floor: Double) = fallbackMetadata(adUnitInfo, floor)

    /** The SSP's number setting for the unit (0 when the config has none). */
    fun sspSettings(sspName: String, adUnitInfo: AdUnitInfo): Int = adUnitInfo.sspSettings[sspName] ?: 0

    fun bidCount(sspName: String, adUnitInfo: AdUnitInfo) = sspSettings(sspName, adUnitInfo)
    fun adUnitFor(sspName: String, adUnitInfo: AdUnitInfo) = sspSettings(sspName, adUnitInfo)
    fun placementParams(sspName: String, adUnitInfo: AdUnitInfo) = sspSettings(sspName, adUnitInfo)
    fun getSspConfig(sspName: String, adUnitInfo: AdUnitInfo) = sspSettings(sspName, adUnitInfo)

    /** Loads one ad of the unit into the shared cache, with nobody listening. */
    fun cacheAdUnit(cacheUnit: SdkConfig.CacheUnit, context: Context) {
        try {
            val format = AdFormat.fromName(cacheUnit.format) ?: return
            val unit = AdConfig.createAdUnit(format, cacheUnit.adUnitId)
            when (format) {
                AdFormat.I -> CrackleInterstitialAd.loadAdUnit(context, unit)
                AdFormat.R -> CrackleRewardedAd.rewardedLoader.loadRewardedAd(context, unit)
                AdFormat.RI -> RewardedInterstitialLoader.loadRewardedInterstitialAd(context, unit)
                AdFormat.AO -> AppOpenAdLoader.loadAppOpenAd(context, unit)
                AdFormat.N -> CrackleAdLoader.adRequestLoader.loadAdWithRetry(context, unit)
                else -> CrackleRelativeAdView.adViewLoader.loadAd(context, listOf(format), unit)
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "CACHE_AD_UNIT_EXCEPTION")
        }
    }
}

/**
 * Per-SSP rules of a unit, and the cached banner a banner view can take.
 */
object BannerRules {
    /** Whether the SSP loads the unit in its default format instead of the requested ones. */
    fun allows(sspName: String, adUnitInfo: AdUnitInfo): Boolean = sspName in adUnitInfo.defaultFormatSsps
    fun rulesFor(sspName: String, adUnitInfo: AdUnitInfo) = allows(sspName, adUnitInfo)
    fun isAllowed(sspName: String, adUnitInfo: AdUnitInfo) = allows(sspName, adUnitInfo)

    /** A cached banner of the unit at or above the price, or null. */
    fun findCachedAd(adUnitInfo: AdUnitInfo, price: Double, adFormat: AdFormat): CachedAd? =
        synchronized(AdConfig.cacheAd) {
            AdConfig.cacheAd.firstOrNull {
                it.adUnitInfo.adUnitId == adUnitInfo.adUnitId && it.content is List<*> && it.priceInfo.eCpm >= price
            }
        }
}
