/*
 * Receives the outcome of an AdMob app-open ad load and forwards it to a CrackleAdListener. On
 * success the loaded ad is stored in AdRegistry under the app-open format with the bid price and
 * unit id. Each later paid event is converted to revenue for revenueCallback, and the listener is
 * told the price. On failure the listener gets an AdsError built from the load error's code and
 * message. Both paths first pass the response info text to AdRegistry.loadConfig.
 */
package ad.adapter

import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import adapters.AdManagerSsp as AdManagerRequestBuilder
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AdMobAppOpenLoadCallback(
    private val price: Double,
    private val cacheTimeout: Int,
    private val context: Context,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val adUnit: AdManagerRequestBuilder
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        AdRegistry.loadConfig(context, ad.responseInfo.toString())
        val adData = CrackleAd(price, 0, 0)
        // A cacheTimeout of zero or below is cached as 230.
        AdRegistry.cacheAd(context.applicationContext, "3", AdFormat.AppOpen, ad, if (cacheTimeout <= 0) 230 else cacheTimeout, adUnitId, adData)
        ad.setOnPaidEventListener { revenueCallback(reportRevenue(it)) }
        listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        AdRegistry.loadConfig(context, loadAdError.responseInfo.toString())
        listener.onAdFailedToLoad(AdsError(loadAdError.code, loadAdError.message))
    }

    private fun reportRevenue(adValue: AdValue): Double {
        // AdMob reports the value in micros, so 2,500,000 micros becomes 2.5.
        return adValue.valueMicros.toDouble() / 1000000
    }
}
