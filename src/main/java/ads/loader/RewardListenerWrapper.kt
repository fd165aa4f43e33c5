/*
 * Passes each reward to the wrapped listener; with a null listener, rewards are dropped.
 */
package ads.loader

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardListenerWrapper(
    private val listener: CrackleUserRewardListener?
) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener?.onUserRewarded(crackleReward)
    }
}
