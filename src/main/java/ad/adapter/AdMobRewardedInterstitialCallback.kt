/*
 * Finishes an AdMob rewarded interstitial load. On success it hands the response info to
 * AdRegistry.loadConfig and caches the ad under format RI with the caller's price. It then routes
 * paid events to the revenue callback and tells the Crackle listener the ad loaded at that price.
 * On failure it sends the response info text to loadConfig and forwards AdMob's code and message.
 */
package ad.adapter

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import adapters.AdManagerSsp as AdManagerRequestBuilder
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AdMobRewardedInterstitialCallback(
    private val price: Double,
    private val timeoutMs: Int,
    private val context: Context,
    private val unitId: String,
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val adapter: AdManagerRequestBuilder,
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(data: RewardedInterstitialAd) {
                AdRegistry.loadConfig(context, data.responseInfo.toString())

        // Caching happens before the listener hears of the load, so the ad is already in the
        // registry when onAdLoaded runs.
        AdRegistry.cacheAd(
            context.applicationContext,
            "3",
            AdFormat.RI,
            data,
            if (timeoutMs <= 0) 230 else timeoutMs,
            unitId,
            CrackleAd(price, 0, 0)
        )

        data.onPaidEventListener = OnPaidEventListener { adValue ->
                onRevenue(adValue.valueMicros.toDouble() / 1000000)
        }

        listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        AdRegistry.loadConfig(context, "${loadAdError.responseInfo}")
        listener.onAdFailedToLoad(AdsError(loadAdError.code, loadAdError.message))
    }
}
