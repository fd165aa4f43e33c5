package forceclose

import ad.util.CoroutineLauncher
import ad.util.Logger2
import kotlinx.coroutines.Job

private const val TAG = "Feature:"

/**
 * The close timer of the full-screen ad on screen, for both force-close generations (ForceClose,
 * ForceCloseV2): a click stops it, and a rewarded ad waits for its reward before close runs.
 */
internal class ForceCloseTimer(private val name: String, private val close: () -> Unit) {
    var adShowing = false
        private set
    private var rewardedAd = false
    private var clicked = false
    private var rewarded = false
    private var closePending = false
    private var closeJob: Job? = null

    /** A new ad is on screen; no close is scheduled yet. */
    fun onAdShown(rewardedAd: Boolean) {
        cancelClose()
        this.rewardedAd = rewardedAd
        adShowing = true
        clicked = false
        rewarded = false
        closePending = false
    }

    fun schedule(seconds: Int) {
        closeJob = CoroutineLauncher.scheduleTask(
            { onCloseTimeReached() },
            seconds * 1000L,
            { Logger2.e(TAG, "$name: could not schedule the close", it) }
        )
    }

    fun onAdClicked() {
        if (!adShowing) return
        // The user is engaged with the ad, so the timer no longer closes it.
        clicked = true
        closePending = false
        cancelClose()
    }

    fun onUserRewarded() {
        rewarded = true
        if (closePending && adShowing && !clicked) {
            closePending = false
            close()
        }
    }

    fun onAdHidden() {
        adShowing = false
        closePending = false
        cancelClose()
    }

    private fun onCloseTimeReached() {
        if (!adShowing || clicked) return
        // A rewarded ad waits for its reward, so the user keeps what they watched for.
        if (rewardedAd && !rewarded) {
            closePending = true
            return
        }
        close()
    }

    private fun cancelClose() {
        closeJob?.cancel()
        closeJob = null
    }
}
