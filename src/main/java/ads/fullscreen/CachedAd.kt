package ads.fullscreen

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * A loaded ad in the shared cache: the SSP that loaded it, the Crackle ad unit it was loaded for,
 * the SSP's ad object (for banners a list whose last element is the view), its price, and the
 * house-bid data it was loaded with, if any. The readers use several names for each part.
 */
class CachedAd(
    val sspName: String,
    val adUnitInfo: AdUnitInfo,
    val content: Any,
    val priceInfo: CrackleAd,
    val format: AdFormat,
    val expiresAt: Long,
    val bidInfo: AdMetadata? = null,
) {
    val key: String get() = sspName
    val sspId: String get() = sspName
    val requestId: String get() = sspName

    val ad: Any get() = content
    val loadedAd: Any get() = content
    val placement: Any get() = content

    val adUnit: AdUnitInfo get() = adUnitInfo
    val adInfo: AdUnitInfo get() = adUnitInfo

    val metadata: AdMetadata? get() = bidInfo

    val price: CrackleAd get() = priceInfo
    val bidContext: CrackleAd get() = priceInfo
}

/** The price a cached ad is reported at (see BidPriceCalculator). */
fun CachedAd.calculateBidPrice(price: Double): Double = BidPriceCalculator.calculate(this, price)
