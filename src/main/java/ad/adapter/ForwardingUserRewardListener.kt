/*
 * Wraps another reward listener and passes each onUserRewarded call straight through with the same
 * reward object.
 */
package ad.adapter

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class ForwardingUserRewardListener(
    private val listener: CrackleUserRewardListener,
) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
