/*
 * Starts the Evtavio SDK once per process, then watches one ad unit for availability and relays
 * SDK events onward. initialize rejects repeat calls and invalid keys. It then launches a
 * coroutine that initializes the SDK, installs an EvtavioCallbackForwarder and starts
 * schedulePolling. The polling task checks whether "skippable_320x50" is available and notifies
 * the audio mediation's evtaVioController only when that answer changes. Playback, revenue, click
 * and failure callbacks go to EvtaVioCachingAds, while pauseAd, resumeAd and forceCloseAd act
 * directly on the SDK instance.
 */
package audio.evtavio

import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.Utils
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.evtavio.EvtavioPlugin_Manager
import com.evtavio.sdk.EvtavioConfig
import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import kotlinx.coroutines.Job

/**
 * Process-wide holder that starts the Evtavio SDK and reports ad availability changes to the
 * audio mediation controller.
 */
object EvtavioManager {
    /**
     * Set right after the coroutine is launched, not when the SDK reports success, so a second
     * initialize call returns early even while the first launch has not yet run.
     */
    var initialized = false
    /**
     * The availability value last reported to evtaVioController; each poll compares against it so
     * that every change is reported once.
     */
    var adAvailable = false

    /**
     * Kept so that a later schedulePolling call can cancel the running task before it starts
     * another.
     */
    var pollingJob: Job? = null

    fun initialize(key: String, enableFM: Boolean) {
        Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: Initialize evtavio ads")

        if (initialized) {
            Logger2.d(
                "Audio: Caching",
                "AndroidCachingEvtaVioMediation: Initialize already initialized returning"
            )
            return
        }

        if (!Utils.isValidString(key)) {
            Logger2.d(
                "Audio: Caching",
                "AndroidCachingEvtaVioMediation: Initialize key is not valid returning"
            )
            return
        }

        Logger2.d(
            "Audio: Caching",
            "AndroidCachingEvtaVioMediation: Initialize calling to initialize"
        )

        // Inside this coroutine the SDK is initialized, the callbacks are installed and polling
        // starts, in that order, so the callbacks are registered before the first poll.
        CoroutineLauncher.launchDefault({
            EvtavioPlugin.initialize(
                ActivityHolder.instance.activity!!,
                key,
                false,
                EvtavioConfig.Builder()
                    .onlySendContextualSignals(false)
                    .sendGeoLocation(false)
                    .forceTestAds(AdmonSdk.instance.admonConfig.testMode())
                    .build()
            )

            EvtavioPlugin.instance.setCallbacks(createCallback())
            schedulePolling()
        })

        initialized = true
    }

    private fun schedulePolling() {
        // The current job is cancelled first, so calling schedulePolling again restarts polling
        // instead of adding a second poller.
        if(pollingJob != null) {
            pollingJob!!.cancel()
        }

        pollingJob = CoroutineLauncher.scheduleRoutineTask(
            {
                try {
                    val available = EvtavioPlugin.instance.isAdAvailable("skippable_320x50")
                    // Only a change is reported. With adAvailable false, a poll returning true
                    // calls onAdLoaded once with the estimated CPM, later true polls do nothing,
                    // and the next false poll calls onAdLoadFailed.
                    if(available != adAvailable) {
                        if(available) {
                            val ecpm = EvtavioPlugin_Manager.getEstimatedCpm()
                            AdmonSdk.instance.audioMediation.audioController.evtaVioController.onAdLoaded(ecpm)
                        } else {
                            AdmonSdk.instance.audioMediation.audioController.evtaVioController.onAdLoadFailed()
                        }

                        // This is assigned only after the controller call returns. If that call
                        // throws, the catch logs it and the next poll sees the same change and
                        // reports it again.
                        adAvailable = available
                    }
                } catch(e: Exception) {
                    Logger2.e("Audio:", "EvtaVio: exception in ad availability polling:", e)
                }
            },
            10000L,
            ::reportPollingError
        )
    }

    private fun reportPollingError(error: Exception) {
        Logger2.e("Audio:", "EvtaVio: error in ad availability polling job:", error)
    }

    /**
     * Reads the eCPM for the same ad unit the poller checks; the STARTED callback uses it to
     * report the price at the moment playback begins.
     */
    fun getExpectedCPM(): Float {
        return EvtavioPlugin.instance.getAdEcpm("skippable_320x50").value
    }

    fun forceCloseAd() {
        EvtavioPlugin.instance.stopAd()
    }

    /**
     * The SDK lifecycle is paused before the ad, and resumeAd resumes the lifecycle before the
     * paused ad.
     */
    fun pauseAd() {
        EvtavioPlugin.instance.pauseLifeCycle()
        EvtavioPlugin.instance.pauseAd()
    }

    fun resumeAd() {
        EvtavioPlugin.instance.resumeLifeCycle()
        EvtavioPlugin.instance.resumePausedAd()
    }

    private fun createCallback(): IEvtavioCallback {
        return EvtavioCallbackForwarder()
    }

    /**
     * Every forwarded event uses the fixed id "AUSK1", whatever adUnitId the SDK passes;
     * onAdDataAvailable and onAdPlaybackPaused only log.
     */
    class EvtavioCallbackForwarder: IEvtavioCallback {
        override fun onAdClicked(adUnitId: String) {
            Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdClicked - AdUnitId: $adUnitId")
            EvtaVioCachingAds.onAdClicked("AUSK1")
        }
        override fun onAdDataAvailable(adData: EvtavioAdData) {
            Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdDataAvailable - AdData: $adData")
        }

        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
            // PLAYBACK_FAILED is reported under that name, and every other FailureReason is folded
            // into "REQUEST_FAILED".
            if (failureReason == FailureReason.PLAYBACK_FAILED) {
                Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: playback failed")
                EvtaVioCachingAds.onAdViewFailed("AUSK1", "PLAYBACK_FAILED")
            } else {
                Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: request failed")
                EvtaVioCachingAds.onAdViewFailed("AUSK1", "REQUEST_FAILED")
            }
            Logger2.d("Audio: Caching","AndroidCachingEvtaVioMediation: onAdFailed - AdUnitId: $adUnitId, Reason: $failureReason")

        }

        override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) {
            EvtaVioCachingAds.onAdRevenuePaid("AUSK1", evtavioAdEcpm.ecpm)
            Logger2.d("Audio: Caching","AndroidCachingEvtaVioMediation: onAdPaid - eCPM: ${evtavioAdEcpm.ecpm}")
        }

        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
            Logger2.d("Audio: Caching",  "AndroidCachingEvtaVioMediation: onAdPlaybackPaused - Reason: $pauseReason")
        }

        override fun onAdPlaybackStatusChanged(sequence: EvtavioAdSequence?, status: AdPlaybackStatus) {
            Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - Status: $status, Sequence: $sequence")

            when (status) {
                AdPlaybackStatus.STARTED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - STARTED")
                    // The eCPM is fetched from the SDK at start time, since this callback carries
                    // no price.
                    EvtaVioCachingAds.onAdStarted("AUSK1", getExpectedCPM())
                }

                AdPlaybackStatus.PAUSED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - PAUSED")
                    EvtaVioCachingAds.onAdPaused("AUSK1", "")
                }
                // FAILED and RESUMED only log, so failures are passed on only from onAdFailed.
                AdPlaybackStatus.FAILED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - FAILED")
                }
                AdPlaybackStatus.SKIPPED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - SKIPPED")
                    EvtaVioCachingAds.onAdPlaybackSkipped("AUSK1")
                }
                // FINISHED and CANCELED both end in onAdClosed, while SKIPPED and STOPPED each
                // have their own notification.
                AdPlaybackStatus.FINISHED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - FINISHED")
                    EvtaVioCachingAds.onAdClosed("AUSK1")
                }
                AdPlaybackStatus.STOPPED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - STOPPED")
                    EvtaVioCachingAds.onAdPlaybackStopped("AUSK1")
                }
                AdPlaybackStatus.CANCELED -> {
                    Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - CANCELED")
                    EvtaVioCachingAds.onAdClosed("AUSK1")
                }
                AdPlaybackStatus.RESUMED -> Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: onAdPlaybackStatusChanged - RESUMED")
            }
        }

        override fun onSDKInitialized(status: InitializationStatus) {
            // Only SUCCESS counts as initialized; every other status is passed on as false.
            val isInitialized = status == InitializationStatus.SUCCESS
            Logger2.d("Audio: Caching", "AndroidCachingEvtaVioMediation: evtaVio: initialized status = $status")

            EvtaVioCachingAds.onSdkInitialized(isInitialized)

        }
    }
}
