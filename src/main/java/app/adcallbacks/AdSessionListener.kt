package app.adcallbacks

/**
 * The audio ads' events for the host (AdmonSdk.audioMediationListeners).
 */
interface AdSessionListener {
    fun onAudioAdLoaded()
    fun onAudioAdDisplayed()
    fun onAudioAdClosed()
}
