package app.audio.controller

import ad.util.Logger2
import app.admon2.AdmonSdk

/**
 * Receives the Evtavio SDK's events when Evtavio ads play directly (not through the caching
 * ads): availability, playback and revenue. Playback start and end go to the AudioController;
 * everything is tracked, and revenue also goes to the history store and the mediation listeners.
 */
class EvtaVioController(private val audioController: AudioController) {
    var sdkInitialized = false
        private set
    var adAvailable = false
        private set
    /** The eCPM of the available ad, in USD per thousand impressions. */
    var expectedCpm = 0f
        private set

    private fun audio() = AdmonSdk.instance.audioMediation

    fun onSdkInitialized() {
        sdkInitialized = true
        audio().trackAdWithNetwork(NETWORK, "sdk_initialized", "")
    }

    fun onAdLoaded(cpm: Float) {
        adAvailable = true
        expectedCpm = cpm
        AdmonSdk.instance.audioMediationListeners?.onAudioAdLoaded()
        audio().trackAdWithNetwork(NETWORK, "loaded", cpm.toString())
    }

    fun onAdLoadFailed() {
        adAvailable = false
        audio().trackAdWithNetwork(NETWORK, "load_failed", "")
    }

    fun onAdRequestFailed(reason: String) {
        Logger2.d(TAG, "EvtaVioController: request failed: $reason")
        audio().trackAdWithNetwork(NETWORK, "request_failed", reason)
        if (audioController.isAdPlaying()) {
            audioController.setPlacementNamePlaying("")
            audioController.afterAudioAdClose()
        }
    }

    /**
     * ecpm is per thousand impressions; one impression earns ecpm / 1000 USD.
     */
    fun onAdPaid(ecpm: Float) {
        val revenue = if (ecpm > 0f) ecpm.toDouble() / 1000 else 0.0
        val sdk = AdmonSdk.instance
        audio().trackILRDWithNetwork(NETWORK, AD_UNIT_ID, "audio", "", revenue)
        sdk.featureController.onAudioImpressionReceived(NETWORK, revenue, 1)
        sdk.mediationListeners?.onAdRevenuePaid(
            NETWORK, AD_UNIT_ID, NETWORK, AD_UNIT_ID, revenue.toString(), "audio", MEDIATION_SOURCE
        )
    }

    fun onAdPlaybackStarted() {
        adAvailable = false
        audioController.setPlacementNamePlaying(NETWORK)
        audioController.afterAudioAdView()
    }

    fun onAdPlaybackPaused(pauseReason: String) {
        audio().trackAdWithNetwork(NETWORK, "paused", pauseReason)
    }

    fun onAdPlaybackResumed() {
        audio().trackAdWithNetwork(NETWORK, "resumed", "")
    }

    fun onAdPlaybackCompleted() {
        endPlayback("")
    }

    fun onAdPlaybackStopped() {
        endPlayback("")
    }

    fun onAdPlaybackSkipped() {
        endPlayback("skipped")
    }

    /**
     * Only an ad that started ends here; a second end event for it does nothing.
     */
    private fun endPlayback(placementName: String) {
        if (!audioController.isAdPlaying()) return
        audioController.setPlacementNamePlaying(placementName)
        audioController.afterAudioAdClose()
    }

    companion object {
        private const val TAG = "Audio:"
        private const val NETWORK = "evtavio"
        /** The Evtavio ad unit the direct path plays (EvtavioPlugin_Manager). */
        private const val AD_UNIT_ID = "skippable_320x50"
        private const val MEDIATION_SOURCE = 7
    }
}
