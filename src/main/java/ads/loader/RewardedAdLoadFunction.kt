package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

/**
 * Adapts loadWithRequestId to a Function1 so it can be passed as a callback.
 */
class RewardedAdLoadFunction(private val receiver: CrackleRewardedAd) :
    Function1<String, Unit>
{
    override fun invoke(p1: String)= receiver.loadWithRequestId(p1)
}
