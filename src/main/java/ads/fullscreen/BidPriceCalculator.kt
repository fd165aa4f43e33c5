package ads.fullscreen

import kotlin.math.max
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.BidContext
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Prices: the waterfall order of a unit's SSPs, and the price a cached ad is reported at.
 */
object BidPriceCalculator {

    /**
     * The SSPs as waterfall slots, highest price first: each at its price in the unit's config,
     * or at the request's price (not below the unit's floor) when the config gives none. SSPs of
     * one price keep their order.
     */
    fun calculate(
        ssps: MutableList<SSP>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        bidContext: BidContext,
        price: Double,
    ): List<AdRequestSlot> = ssps
        .map { AdRequestSlot(it, adUnitInfo.sspPrices[it.getName()] ?: max(price, adUnitInfo.floorPrice)) }
        .sortedByDescending { it.price }

    fun buildSlots(ssps: MutableList<SSP>, adUnitInfo: AdUnitInfo, adRequestId: String, bidContext: BidContext, price: Double) =
        calculate(ssps, adUnitInfo, adRequestId, bidContext, price)

    fun rankSsps(ssps: MutableList<SSP>, adUnitInfo: AdUnitInfo, adRequestId: String, bidContext: BidContext, price: Double) =
        calculate(ssps, adUnitInfo, adRequestId, bidContext, price)

    fun rank(ssps: MutableList<SSP>, adUnitInfo: AdUnitInfo, adRequestId: String, bidContext: BidContext, price: Double) =
        calculate(ssps, adUnitInfo, adRequestId, bidContext, price)

    /** A cached ad is reported at the price it was loaded at; the caller's price only chose it. */
    fun calculate(cachedAd: CachedAd, price: Double): Double = cachedAd.priceInfo.eCpm

    fun calculatePrice(cachedAd: CachedAd, price: Double): Double = calculate(cachedAd, price)
    fun calculateWinBid(cachedAd: CachedAd, price: Double): Double = calculate(cachedAd, price)
    fun buildLoadedAd(cachedAd: CachedAd, price: Double): Double = calculate(cachedAd, price)
}
