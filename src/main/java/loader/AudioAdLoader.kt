package loader

import ad.util.CoroutineLauncher
import ad.util.Logger2
import adunit.AdUnit2
import audio.evtavio.EvtaVioCachingAds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Loads and shows Evtavio skippable ads (mediation ad type 8) for EvtaVioCachingAds. The Evtavio
 * SDK caches its ad by itself, so a request waits for that ad (checking every POLL_MS, for at most
 * LOAD_TIMEOUT_MS) and reports it loaded with its eCPM, or reports the load failed.
 */
class AudioAdLoader(private val ads: EvtaVioCachingAds) {
    private val loadJobs = mutableMapOf<String, Job>()

    /**
     * A unit counts as available when its load was reported and the SDK still holds an ad.
     */
    fun getIsAdAvailable(adUnit: AdUnit2): Boolean {
        return adUnit.loaded && ads.audioPlatform.evtaVioIsAdAvailable()
    }

    /**
     * Returns at once; the result arrives through EvtaVioCachingAds.onAdLoaded or onAdLoadFail.
     * A new request for the same unit replaces the one still waiting.
     */
    fun loadSkippableAd(adUnit: AdUnit2): Boolean {
        val name = adUnit.name
        Logger2.d(TAG, "AudioAdLoader: loadSkippableAd $name")
        synchronized(loadJobs) {
            loadJobs.remove(name)?.cancel()
            loadJobs[name] = CoroutineLauncher.launchDefault({
                var waitedMs = 0L
                while (!ads.audioPlatform.evtaVioIsAdAvailable() && waitedMs < LOAD_TIMEOUT_MS) {
                    delay(POLL_MS)
                    waitedMs += POLL_MS
                }
                // The decision maker holds the unit until it has recorded the request
                // (SingleMediationDecisionMaker.sendRequestForAdUnit), so an ad the SDK already
                // holds is reported after that, not before.
                synchronized(adUnit) {
                    if (ads.audioPlatform.evtaVioIsAdAvailable()) {
                        ads.onAdLoaded(name, ads.audioPlatform.evtaVioGetEstimatedCpm())
                    } else {
                        ads.onAdLoadFail(name)
                    }
                }
            }, { e -> Logger2.e(TAG, "AudioAdLoader: load of $name failed", e) })
        }
        return true
    }

    /**
     * Shows the SDK's ad with the banner UI of uiVariant; false when there is none to show.
     */
    fun showAd(adUnit: AdUnit2, uiVariant: Int): Boolean {
        if (!getIsAdAvailable(adUnit)) {
            Logger2.d(TAG, "AudioAdLoader: showAd: no ad for ${adUnit.name}")
            return false
        }
        return ads.audioPlatform.evtaVioShow(uiVariant)
    }

    companion object {
        private const val TAG = "Audio: Caching"
        const val POLL_MS = 1_000L
        const val LOAD_TIMEOUT_MS = 30_000L
    }
}
