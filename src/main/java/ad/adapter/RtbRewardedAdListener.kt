/*
 * Routes display-time callbacks of a rewarded ad to the app side. A reward goes to
 * userRewardListener and an impression to impressionCallback. Clicks, dismissals, displays and
 * display failures go to the CrackleAdListener. Load results and onAdHidden trigger nothing here.
 */
package ad.adapter

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Forwards the rewarded ad callbacks to the listeners on the main thread.
 */
internal class RtbRewardedAdListener(
    private val listener: CrackleAdListener,
    private val rewardCallback: SspAdapter,
    private val impressionCallback: () -> Unit,
    private val userRewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {
    override fun onUserRewarded(rwd: CrackleReward) {
        // Each forward is launched in the process lifecycle scope, so it does not depend on any
        // single activity staying alive.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            userRewardListener.onUserRewarded(rwd)
        }
    }

    /**
     * Load results are not forwarded by this listener.
     */
    override fun onAdLoadSucceeded(p: AdDataRewarded) {
        // Ad has been loaded successfully
    }

    override fun onAdLoadFailed(error: AdError) {
        // Ad was unable to retrieve any adverts for the load
    }

    override fun onAdHidden() {
    }

    override fun onAdImpression() {
        // The impression is reported through the callback only, not through the CrackleAdListener.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            impressionCallback()
        }
    }

    override fun onAdClicked() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdClicked()
        }
    }

    override fun onAdDismissed() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdDismissed()
        }
    }

    override fun onAdDisplayed() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdDisplayed()
        }
    }

    override fun onAdFailedToDisplay() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // The failure message is looked up by the name of the adapter passed in as
            // rewardCallback.
            listener.onAdFailedToShow(AdStateHolder.getErrorMessage(rewardCallback.getName()))
        }
    }
}
