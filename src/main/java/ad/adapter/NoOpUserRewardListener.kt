/*
 * Accepts every reward notification and discards it with no effect.
 */
package ad.adapter

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class NoOpUserRewardListener : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {}
}
