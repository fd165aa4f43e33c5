package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedAdCacheFunction(private val receiver: CrackleRewardedAd): Function0<Unit> {
    /**
     * The current epoch-millisecond time is passed as the string argument, so each call gets a
     * different value.
     */
    override fun invoke()= RewardedLoader.loadRewardedAd(
        receiver.context, receiver.adUnit, System.currentTimeMillis().toString(),
        receiver.adListener, receiver.rewardListener, receiver.bidPrice)
}
