package audiocaching

import ad.util.Logger2
import decision.DecisionMaker

/**
 * The audio caching (mediation source 6): starts the audio sources (Evtavio 7, Odeeo 2) through
 * the decision maker, whose audio models then request their units, and shows the loaded audio
 * unit that pays most.
 */
class AudioCachingController(private val decisionMaker: DecisionMaker) {

    /**
     * Starts each audio source that has not reported itself started.
     */
    fun initialize() {
        for (source in AUDIO_SOURCES) {
            if (!decisionMaker.getInitStatusOfSource(source)) {
                val started = decisionMaker.initMediation(source)
                Logger2.d(TAG, "AudioCachingController: initMediation($source) = $started")
            }
        }
    }

    /**
     * Tries the loaded units of started sources, highest revenue first, until one shows.
     */
    fun showAnyAdAvailable(): Boolean {
        val candidates = (decisionMaker.audioAdSkippableModel.getAdUnits() + decisionMaker.audioAdRewardedModel.getAdUnits())
            .filter { it.loaded && decisionMaker.getInitStatusOfSource(it.mediationSource) }
            .sortedByDescending { it.revenue }
        for (adUnit in candidates) {
            if (decisionMaker.checkAndShowAd(adUnit.name, GAME_PLACEMENT)) return true
        }
        Logger2.d(TAG, "AudioCachingController: no audio ad to show")
        return false
    }

    companion object {
        private const val TAG = "Audio: Caching"
        private val AUDIO_SOURCES = intArrayOf(7, 2)
        /** The audio game placement. */
        private const val GAME_PLACEMENT = 6
    }
}
