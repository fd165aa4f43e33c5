/*
 * Wraps a rewarded-video handler and relays only show-phase events to the outer listener, dropping
 * load events. A display runs the display callback first and then forwards. A dismissal or a
 * failed show first clears the shared isShowing flag and the handler's video cache, so another
 * show can start, then forwards. Clicks pass straight through.
 */
package ad.adapter

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import ad.adapter.AdStateHolder as MintegralRewardState

internal class MintegralRewardListener(
    private val rewardHandler: Any?,
    private val displayCallback: () -> Unit,
    private val adListener: CrackleAdListener
) : CrackleAdListener {

    // load events are not forwarded
    override fun onAdLoaded(bidPrice: Double) = Unit

    override fun onAdFailedToLoad(adsError: AdsError) = Unit

    override fun onAdDisplayed() {
        displayCallback()
        adListener.onAdDisplayed()
    }

    override fun onAdDismissed() {
        // The handler is cast only after the flag is reset; a null or other-typed handler throws
        // here.
        MintegralRewardState.isShowing.set(false)
        (rewardHandler as MBBidRewardVideoHandler).clearVideoCache()
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        MintegralRewardState.isShowing.set(false)
        (rewardHandler as MBBidRewardVideoHandler).clearVideoCache()
        adListener.onAdFailedToShow(adsError)
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }
}
