/*
 * Completes an RTB interstitial load. It uses the ad's cpm as the price and caches the ad under
 * format I, with a timeout of 230 when the given one is zero or less. It then reports revenue and
 * the load.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial

internal suspend fun loadRtbInterstitial(
    interstitial: AdDataInterstitial,
    context: Context,
    adapter: SspAdapter,
    rtbAd: CrackleRtbInterstitialAd,
    timeoutMs: Int,
    unitId: String,
    onRevenue: (Double) -> Unit,
    listener: CrackleAdListener,
) {
    val price = interstitial.cpm

    AdRegistry.cacheAd(
        context.applicationContext,
        "10",
        AdFormat.I,
        rtbAd,
        if (timeoutMs <= 0) 230 else timeoutMs,
        unitId,
        CrackleAd(price, 0, 0)
    )

    // Revenue is cpm over 1000, so a cpm of 2.0 reports 0.002.
    onRevenue(price / 1000)
    listener.onAdLoaded(price)
}
