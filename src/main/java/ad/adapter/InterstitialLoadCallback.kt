/*
 * Receives interstitial load results from Google Mobile Ads and forwards them to a
 * CrackleAdListener. On success the response info is passed to AdRegistry, the ad is cached there
 * with its bid price, and a paid-event listener is attached that converts micros into whole
 * currency units. Only then is the listener told of the load with the bid price. On failure the
 * response info still goes to AdRegistry before the SDK error code and message are forwarded as an
 * AdsError.
 */
package ad.adapter

import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import adapters.AdManagerSsp as AdManagerRequestBuilder
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialLoadCallback(
    private val bidPrice: Double,
    private val maxHeight: Int,
    private val context: Context,
    private val placementId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val placement: AdManagerRequestBuilder
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        AdRegistry.loadConfig(context, interstitialAd.responseInfo.toString())
        // A height of zero or less falls back to 230, e.g. 0 gives 230 while 250 is kept.
        AdRegistry.cacheAd(
            context.applicationContext,
            "3",
            AdFormat.INTERSTITIAL,
            interstitialAd,
            maxHeight.takeIf { it > 0 } ?: 230,
            placementId,
            CrackleAd(bidPrice, 0, 0)
        )

        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            reportPaidEvent(paidEventCallback, adValue)
        }

        listener.onAdLoaded(bidPrice)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        AdRegistry.loadConfig(context, adError.responseInfo.toString())
        listener.onAdFailedToLoad(
            AdsError(adError.code, adError.message)
        )
    }

    private companion object {
        /**
         * Divides micros by one million, e.g. 1_500_000 micros is reported as 1.5.
         */
        fun reportPaidEvent(callback: (Double) -> Unit, adValue: AdValue) {
            // the paid value is reported in micros
            callback(adValue.valueMicros / 1_000_000.0)
        }
    }
}
