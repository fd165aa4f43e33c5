// Stand-in for the Odeeo audio-ad SDK (not served by any registry): one audio-icon placement.
// Once the SDK is started a new unit has one ad (eCPM 0: no price reaches it), reported through
// onAvailabilityChanged; without the SDK it reports that it has none. showAd plays the ad: shown,
// impression, then after AD_DURATION_MS of unpaused play the reward (rewarded placements) and the
// close. A played or removed ad is gone; the app creates a new unit for the next one.
package io.odeeo.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

class AdUnit(
    activity: Activity,
    private val placementType: PlacementType,
    private var listener: AdListener?,
    private val placementId: String
) {
    enum class PlacementType { AudioIconAd, RewardedAudioIconAd }

    enum class CloseReason { AdCompleted, AdRemovedByDev }

    enum class StateChangeReason { AppInBackground }

    enum class ErrorShowReason { NoAd }

    private val handler = Handler(Looper.getMainLooper())
    private var available = OdeeoSDK.isInitialized()
    private var playing = false
    private var paused = false
    private var remainingMs = 0L
    private var resumedAt = 0L
    private val completeRunnable = Runnable { endPlayback(CloseReason.AdCompleted) }

    init {
        OdeeoSDK.liveUnits.add(this)
        val status = available
        handler.post { listener?.onAvailabilityChanged(status, AdData(0.0)) }
    }

    fun isAdAvailable(): Boolean = available

    fun isPlaying(): Boolean = playing

    fun setIconPosition(x: Int, y: Int) {
    }

    fun showAd() {
        if (!available || playing) {
            handler.post { listener?.onShowFailed(placementId, ErrorShowReason.NoAd, "No ad available") }
            return
        }
        available = false
        playing = true
        paused = false
        remainingMs = AD_DURATION_MS
        resumedAt = SystemClock.elapsedRealtime()
        handler.post {
            listener?.onShow()
            listener?.onImpression(ImpressionData(0.0))
        }
        handler.postDelayed(completeRunnable, remainingMs)
    }

    fun removeAd() {
        available = false
        endPlayback(CloseReason.AdRemovedByDev)
    }

    fun release() {
        handler.removeCallbacks(completeRunnable)
        playing = false
        listener = null
        OdeeoSDK.liveUnits.remove(this)
    }

    internal fun pausePlayback() {
        if (!playing || paused) return
        paused = true
        handler.removeCallbacks(completeRunnable)
        remainingMs = (remainingMs - (SystemClock.elapsedRealtime() - resumedAt)).coerceAtLeast(0L)
        handler.post { listener?.onPause(StateChangeReason.AppInBackground) }
    }

    internal fun resumePlayback() {
        if (!playing || !paused) return
        paused = false
        resumedAt = SystemClock.elapsedRealtime()
        handler.post { listener?.onResume(StateChangeReason.AppInBackground) }
        handler.postDelayed(completeRunnable, remainingMs)
    }

    private fun endPlayback(reason: CloseReason) {
        if (!playing) return
        handler.removeCallbacks(completeRunnable)
        playing = false
        paused = false
        val rewarded = reason == CloseReason.AdCompleted && placementType == PlacementType.RewardedAudioIconAd
        handler.post {
            if (rewarded) listener?.onReward(1f)
            listener?.onClose(reason)
        }
    }

    companion object {
        const val AD_DURATION_MS = 15_000L
    }
}
