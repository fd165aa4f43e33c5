/*
 * Builds an Ad Manager request from the first ad format and the price, then starts one AdLoader
 * that accepts either a native ad or an Ad Manager banner view. Whichever type arrives goes to
 * loadNativeAd or loadAdManagerBanner. Both record the response info, cache the ad in AdRegistry
 * under key "3", route paid events to onRevenue and report onAdLoaded with the price. Anything
 * thrown while building or starting the load is reported as onAdFailedToLoad.
 */
package ad.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import adapters.AdManagerSsp as AdManagerRequestBuilder
import ad.adapter.AdMobBannerListener as AdManagerAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal object AdManagerBannerLoader {
    fun loadAdRequest(
        adUnits: List<AdFormat>,
        adapter: AdManagerRequestBuilder,
        price: Double,
        adUnitId: String,
        alreadyCalled: Bundle?,
        context: Context,
        adUnitId2: String,
        listener: CrackleAdViewAdListener,
        timeout: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onImpression: () -> Unit,
    ) {
        try {
            // Only the first format decides the request, and an empty adUnits list throws here,
            // which the catch below reports. The U, LU and AU formats pass their requestParam; any
            // other format passes "".
            val request = when (val adUnit = adUnits[0]) {
                is AdFormat.U -> adapter.buildRequest(price, adUnitId, alreadyCalled, adUnit.requestParam)
                is AdFormat.LU -> adapter.buildRequest(price, adUnitId, alreadyCalled, adUnit.requestParam)
                is AdFormat.AU -> adapter.buildRequest(price, adUnitId, alreadyCalled, adUnit.requestParam)
                else -> adapter.buildRequest(price, adUnitId, alreadyCalled, "")
            }
            // adUnitId2 identifies the loader, while adUnitId only goes into the request. The
            // banner sizes come from every format in adUnits, flattened and spread as varargs.
            val adLoader = AdLoader.Builder(context, adUnitId2)
                .forNativeAd { ad ->
                    loadNativeAd(context, price, adapter, adUnits, timeout, placement, listener, onRevenue, ad)
                }
                .forAdManagerAdView({ adManagerAdView ->
                    loadAdManagerBanner(context, price, adapter, adUnits, timeout, placement, listener, onRevenue, adManagerAdView)
                }, *adUnits.flatMap { adapter.getAdSizes(it, context) }.toTypedArray())
                .withAdListener(AdManagerAdListener(context, listener, onImpression))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .build()
                )
                .build()
            // Loading is asynchronous, so the catch below only sees errors thrown before this call
            // returns; later failures arrive through AdManagerAdListener.
            adLoader.loadAd(request)
        } catch (e: Throwable) {
            listener.onAdFailedToLoad(adapter.getAdError())
        }
    }

    fun loadAdManagerBanner(
        context: Context,
        price: Double,
        adapter: AdManagerRequestBuilder,
        adUnits: List<AdFormat>,
        timeout: Int,
        placement: String,
        listener: CrackleAdViewAdListener,
        onRevenue: (Double) -> Unit,
        adManagerAdView: AdManagerAdView,
    ) {
        // A null responseInfo becomes the text "null" through the string template.
        AdRegistry.loadConfig(context, "${adManagerAdView.responseInfo}")
        (adManagerAdView.parent as? ViewGroup)?.removeAllViews()
        // If the view reports no size, the ad is recorded as 320x250.
        val crackleAd = CrackleAd(
            cpm = price,
            width = adManagerAdView.adSize?.width ?: 320,
            height = adManagerAdView.adSize?.height ?: 250,
        )
        // Timeouts of zero or below fall back to 55 seconds, so timeout = 0 caches for 55 and
        // timeout = 30 caches for 30.
        AdRegistry.cacheAd(
            context = context.applicationContext,
            key = "3",
            adUnit = adUnits[0],
            data = listOf(adManagerAdView),
            timeOutSeconds = timeout.takeIf { it > 0 } ?: 55,
            placementName = placement,
            crackleAd = crackleAd,
        )
        // Micros are converted to currency units: 1_250_000 becomes 1.25.
        adManagerAdView.setOnPaidEventListener { adValue ->
            onRevenue(adValue.valueMicros.toDouble() / 1_000_000)
        }
        // Success is reported with the bid price rather than any paid value.
        listener.onAdLoaded(price)
    }

    fun loadNativeAd(
        context: Context,
        price: Double,
        adapter: AdManagerRequestBuilder,
        adUnits: List<AdFormat>,
        timeout: Int,
        placement: String,
        listener: CrackleAdViewAdListener,
        onRevenue: (Double) -> Unit,
        ad: NativeAd,
    ) {
        AdRegistry.loadConfig(context, "${ad.responseInfo}")
        // Native ads have no fixed size, so they are recorded as 0x0.
        val crackleAd = CrackleAd(cpm = price, width = 0, height = 0)
        // Unlike the banner path, the cached data is whatever adapter.nativeAdData builds from the
        // ad, not the ad object itself.
        AdRegistry.cacheAd(
            context = context.applicationContext,
            key = "3",
            adUnit = adUnits[0],
            data = adapter.nativeAdData(ad, context),
            timeOutSeconds = timeout.takeIf { it > 0 } ?: 55,
            placementName = placement,
            crackleAd = crackleAd,
        )
        ad.setOnPaidEventListener { adValue ->
            onRevenue(adValue.valueMicros.toDouble() / 1_000_000)
        }
        listener.onAdLoaded(price)
    }
}
