// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry). After a successful
// initialize it holds one ad per ad unit; playAd plays it (started, paid, then finished after
// AD_DURATION_MS of unpaused play, or skipped/stopped earlier) and answers through the callbacks
// the app set. It fetches nothing and its eCPM is 0 (no price ever reaches it).
package com.evtavio.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.models.Ecpm
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback

class EvtavioPlugin private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var callbacks: IEvtavioCallback? = null
    private var initializationStatus: InitializationStatus? = null
    private var lifeCyclePaused = false

    private var playingAdUnitId: String? = null
    private var adPaused = false
    private var remainingMs = 0L
    private var resumedAt = 0L
    private val finishRunnable = Runnable { endPlayback(AdPlaybackStatus.FINISHED) }

    fun setCallbacks(callbacks: IEvtavioCallback) {
        this.callbacks = callbacks
        val status = initializationStatus ?: return
        handler.post { callbacks.onSDKInitialized(status) }
    }

    fun isAdAvailable(adUnitId: String): Boolean =
        initializationStatus == InitializationStatus.SUCCESS && !lifeCyclePaused && playingAdUnitId == null

    fun getAdEcpm(adUnitId: String): Ecpm = Ecpm(0f)

    fun playAd(configuration: SkippableBannerAdConfiguration, adUnitId: String, moment: Moment) {
        if (!isAdAvailable(adUnitId)) {
            handler.post { callbacks?.onAdFailed(adUnitId, FailureReason.NO_AD_AVAILABLE) }
            return
        }
        playingAdUnitId = adUnitId
        adPaused = false
        remainingMs = AD_DURATION_MS
        resumedAt = SystemClock.elapsedRealtime()
        configuration.skipButton.setOnClickListener { endPlayback(AdPlaybackStatus.SKIPPED) }
        configuration.banner.container.setOnClickListener {
            if (playingAdUnitId == adUnitId) callbacks?.onAdClicked(adUnitId)
        }
        handler.post {
            callbacks?.onAdDataAvailable(EvtavioAdData())
            callbacks?.onAdPlaybackStatusChanged(SEQUENCE, AdPlaybackStatus.STARTED)
            callbacks?.onAdPaid(EvtavioAdEcpm(getAdEcpm(adUnitId).value))
        }
        handler.postDelayed(finishRunnable, remainingMs)
    }

    fun pauseLifeCycle() {
        lifeCyclePaused = true
    }

    fun resumeLifeCycle() {
        lifeCyclePaused = false
    }

    fun pauseAd() {
        if (playingAdUnitId == null || adPaused) return
        adPaused = true
        handler.removeCallbacks(finishRunnable)
        remainingMs = (remainingMs - (SystemClock.elapsedRealtime() - resumedAt)).coerceAtLeast(0L)
        handler.post {
            callbacks?.onAdPlaybackPaused(PauseAdEnum.PAUSED_BY_APP)
            callbacks?.onAdPlaybackStatusChanged(SEQUENCE, AdPlaybackStatus.PAUSED)
        }
    }

    fun resumePausedAd() {
        if (playingAdUnitId == null || !adPaused) return
        adPaused = false
        resumedAt = SystemClock.elapsedRealtime()
        handler.post { callbacks?.onAdPlaybackStatusChanged(SEQUENCE, AdPlaybackStatus.RESUMED) }
        handler.postDelayed(finishRunnable, remainingMs)
    }

    fun stopAd() {
        endPlayback(AdPlaybackStatus.STOPPED)
    }

    private fun endPlayback(status: AdPlaybackStatus) {
        if (playingAdUnitId == null) return
        handler.removeCallbacks(finishRunnable)
        playingAdUnitId = null
        adPaused = false
        handler.post { callbacks?.onAdPlaybackStatusChanged(SEQUENCE, status) }
    }

    private fun start(activity: Activity?, apiKey: String) {
        initializationStatus =
            if (activity != null && apiKey.isNotEmpty()) InitializationStatus.SUCCESS else InitializationStatus.FAILED
        callbacks?.let { cb -> handler.post { cb.onSDKInitialized(initializationStatus!!) } }
    }

    companion object {
        const val AD_DURATION_MS = 15_000L
        private val SEQUENCE = EvtavioAdSequence()

        /** The one plugin; it does nothing useful until initialize has succeeded. */
        val instance: EvtavioPlugin by lazy { EvtavioPlugin() }

        @JvmName("plugin")
        fun getInstance(): EvtavioPlugin = instance

        fun initialize(activity: Activity?, apiKey: String, debugMode: Boolean, config: EvtavioConfig) {
            instance.start(activity, apiKey)
        }
    }
}
