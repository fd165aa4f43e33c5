/*
 * Completes a rewarded load in one synchronous run. rtbRewardedAd is cached in AdRegistry under
 * format R and the adapter's name, with a CrackleAd built from the cpm, and then the
 * per-impression price and the cpm are reported.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.core_sdk.ssp.name

internal class RewardedAdLoadAction(
    private val rewardedData: AdDataRewarded,
    private val context: Context,
    private val sspAdapter: SspAdapter,
    private val rtbRewardedAd: CrackleRtbRewardedAd,
    private val cacheTimeout: Int,
    private val tagId: String,
    private val priceCallback: (Double) -> Unit,
    private val listener: CrackleAdListener
) {
    fun run() {
        val cpm = rewardedData.cpm
        val adConfig = CrackleAd(cpm, 0, 0)
        AdRegistry.cacheAd(
            context.applicationContext,
            sspAdapter.name,
            AdFormat.R,
            rtbRewardedAd,
            // A non-positive value falls back to 230
            if (cacheTimeout <= 0) 230 else cacheTimeout,
            tagId,
            adConfig
        )
        // The registry entry exists before either callback runs. cpm is per thousand impressions,
        // so cpm 1500 reports 1.5 here, while onAdLoaded still receives 1500.
        priceCallback(cpm / 1000.0)
        listener.onAdLoaded(cpm)
    }
}
