/*
 * Provides a retry action for a rewarded interstitial. Invoking it reloads the ad with its own
 * context, unit, listeners and bid price under a fresh time-based request id.
 */
package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class RewardedInterstitialLoadRef(val crackleRewardedAd: CrackleRewardedInterstitialAd) : () -> Unit {
    override fun invoke() {
        RewardedInterstitialLoader.loadRewardedInterstitialAd(crackleRewardedAd.context, crackleRewardedAd.adUnit, System.currentTimeMillis().toString(), crackleRewardedAd.adListener, crackleRewardedAd.rewardListener, crackleRewardedAd.bidPrice)
    }
}
