/*
 * Connects the EvtaVio audio-ad SDK to the app's audio mediation. initialize starts the SDK on a
 * background coroutine, then registers a callback object and a repeating availability poll. Both
 * forward SDK events (loaded, paid, playback status, failure) to the evtaVio controller reached
 * through AdmonSdk's audio mediation. show inflates a banner layout picked by config id on the UI
 * thread and hands its views to the SDK to play the skippable unit, while pause, resume and stop
 * forward to the same SDK instance. Shared state is the poll job, the last seen availability and
 * the init flag, so each availability change is reported once.
 */
package app.evtavio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.config.UiConfig
import com.evtavio.sdk.EvtavioConfig
import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.BannerSize
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.models.BannerConfiguration
import com.evtavio.sdk.data.models.CountdownConfiguration
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.data.models.ReportAdConfiguration
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import ad.util.CoroutineLauncher
import ad.util.Logger2
import kotlinx.coroutines.Job

object EvtavioPlugin_Manager {
    /**
     * Handle of the running availability poll, kept so that scheduling again cancels the earlier
     * job and only one poll runs.
     */
    private var pollingTask: Job? = null
    private const val BANNER_TAG = "evtavio_banner"

    /**
     * Availability from the previous poll; it starts false, so a first poll that finds an ad fires
     * onAdLoaded while a first "unavailable" fires nothing.
     */
    private var lastAdAvailable = false
    /**
     * Written only from onSDKInitialized and true only after a SUCCESS status; initialize checks
     * it to skip repeat calls.
     */
    private var sdkInitialized = false

    // Callback implementation
    class EvtavioCallbackImpl : IEvtavioCallback {
        override fun onAdClicked(adUnitId: String) {
            Logger2.d("Audio:", "EvtaVio: onAdClicked - AdUnitId: $adUnitId")
        }

        override fun onAdDataAvailable(adData: EvtavioAdData) {
            Logger2.d("Audio:", "EvtaVio: onAdDataAvailable - AdData: $adData")
        }

        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
            Logger2.d("Audio:", "EvtaVio: onAdFailed - AdUnitId: $adUnitId, Reason: $failureReason")
            // The controller receives the failure reason as the enum constant's name string.
            val audio = AdmonSdk.SdkSingleton.getInstance().audioMediation.getAudioController().evtaVioController
            audio.onAdRequestFailed(failureReason.name)
        }

        override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) {
            Logger2.d("Audio:", "EvtaVio: onAdPaid - eCPM: ${evtavioAdEcpm.ecpm}")
            val evtavioController = AdmonSdk.SdkSingleton.getInstance().audioMediation.getAudioController().evtaVioController
            evtavioController.onAdPaid(evtavioAdEcpm.ecpm)
        }

        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
            val evtavioController =
                AdmonSdk.SdkSingleton.getInstance().audioMediation.getAudioController().getEvtaVioController()
            evtavioController.onAdPlaybackPaused(pauseReason.name)
        }

        override fun onAdPlaybackStatusChanged(sequence: EvtavioAdSequence?, status: AdPlaybackStatus) {
            Logger2.d("Audio:", "EvtaVio: onAdPlaybackStatusChanged - Status: $status, Sequence: $sequence")
            val evtavioController =
                AdmonSdk.SdkSingleton.getInstance().audioMediation.getAudioController().getEvtaVioController()
            // CANCELED is reported to the controller the same way as FINISHED, and FAILED becomes
            // a request failure with the fixed reason "PLAYBACK_FAILED".
            when (status) {
                AdPlaybackStatus.STARTED -> {
                    evtavioController.onAdPlaybackStarted()
                }
                AdPlaybackStatus.PAUSED -> {
                }
                AdPlaybackStatus.RESUMED -> {
                    evtavioController.onAdPlaybackResumed()
                }
                AdPlaybackStatus.FINISHED -> {
                    evtavioController.onAdPlaybackCompleted()
                }
                AdPlaybackStatus.STOPPED -> {
                    evtavioController.onAdPlaybackStopped()
                }
                AdPlaybackStatus.FAILED -> {
                    evtavioController.onAdRequestFailed("PLAYBACK_FAILED")
                }
                AdPlaybackStatus.SKIPPED -> {
                    evtavioController.onAdPlaybackSkipped()
                }
                AdPlaybackStatus.CANCELED -> {
                    evtavioController.onAdPlaybackCompleted()
                }
            }
        }

        override fun onSDKInitialized(status: InitializationStatus) {
            Logger2.d("Audio:", "EvtaVio: onSDKInitialized - Status: $status")
            // Any non-SUCCESS status sets the flag back to false, so a later initialize call tries
            // again; the controller is told only about success.
            sdkInitialized = status == InitializationStatus.SUCCESS
            if (sdkInitialized) {
                val evtavioController =
                    AdmonSdk.SdkSingleton.getInstance().audioMediation.getAudioController().getEvtaVioController()
                evtavioController.onSdkInitialized()
            }
        }
    }

    fun initialize(key: String, testModeEnabled: Boolean) {
        Logger2.d("Audio:", "AndroidEvtaVioMediation: Initialize evtavio ads")
        // The flag turns true only when the SDK callback reports success, so calls made before
        // that moment are not stopped here.
        if (sdkInitialized) {
            Logger2.d("Audio:", "AndroidEvtaVioMediation: Already initialized, returning")
            return
        }
        // Runs on a default-dispatcher coroutine, so initialize returns before the SDK is ready;
        // the held activity must be non-null when the coroutine runs or the !! throws there.
        CoroutineLauncher.launchDefault {
            EvtavioPlugin.initialize(
                ActivityHolder.getInstance().activity!!,
                key,
                false, EvtavioConfig.Builder()
                    .onlySendContextualSignals(false)
                    .sendGeoLocation(false)
                    .forceTestAds(AdmonSdk.SdkSingleton.getInstance().admonConfig.testMode())
                    .build()
            )
            // Callbacks and availability polling are attached only after EvtavioPlugin.initialize
            // has returned.
            val instance: EvtavioPlugin = EvtavioPlugin.getInstance()
            instance.setCallbacks(getCallback())
            scheduleAvailabilityPolling()
        }
    }

    fun getCallback(): IEvtavioCallback {
        // Each call builds a new callback; it keeps no state of its own and writes only the
        // manager's sdkInitialized flag.
        return EvtavioCallbackImpl()
    }

    fun show(configId: Int): Boolean {
        // Throws if no activity is held, because the !! runs before the try block.
        val activity = ActivityHolder.getInstance().activity!!
        // Created on the caller's thread and handed to the SDK as the countdown's progress view.
        val skipBar = ProgressBar(activity)
        val bannerSize = BannerSize.MOBILE_LEADERBOARD
        val uiConfig: UiConfig? = AdmonSdk.SdkSingleton.getInstance().admonConfig.getEvtaVioUIConfig(configId)
        // A config id with no UI config makes show return false without touching the screen.
        if (uiConfig == null) {
            return false
        }
        try {
            // Only the posting is inside the try, so true means the banner work was queued; an
            // exception thrown later by showBanner on the UI thread is not caught here.
            activity.runOnUiThread(Runnable {
                showBanner(
                    activity,
                    uiConfig,
                    bannerSize,
                    skipBar
                )
            })
        } catch (e: Exception) {
            Logger2.e("Audio:", "EvtaVio: exception in showAd:", e)
            return false
        }
        return true
    }

    fun isAdAvailable(): Boolean {
        return try {
            // Uses the same ad unit id as playback, polling and the eCPM lookup; any exception is
            // read as "no ad available".
            EvtavioPlugin.getInstance().isAdAvailable("skippable_320x50")
        } catch (e: Exception) {
            Logger2.e("Audio:", "EvtaVio: exception in isAdAvailable:", e)
            false
        }
    }

    /**
     * Pauses the SDK lifecycle before the ad; resumeAd also resumes the lifecycle first and then
     * the paused ad.
     */
    fun pauseAd() {
        EvtavioPlugin.getInstance().pauseLifeCycle()
        EvtavioPlugin.getInstance().pauseAd()
    }

    fun resumeAd() {
        EvtavioPlugin.getInstance().resumeLifeCycle()
        EvtavioPlugin.getInstance().resumePausedAd()
    }

    fun forceCloseAd() {
        val activity = ActivityHolder.getInstance().activity!!
        // Posts the stop to the UI thread, whereas stopAd2 calls the SDK on whatever thread
        // invokes it.
        activity.runOnUiThread(Runnable { this.stopAd2() })
    }

    private fun showBanner(activity: Activity, uiConfig: UiConfig, bannerSize: BannerSize, skipBar: ProgressBar) {
        // Removes a banner added earlier, found by its tag, so repeated show calls replace the
        // overlay rather than stacking them.
        activity.findViewById<ViewGroup>(android.R.id.content)?.findViewWithTag<View>(BANNER_TAG)?.let { old ->
            (old.parent as? ViewGroup)?.removeView(old)
        }
        // The layout resource comes from the UI config and is added over the activity content at
        // full width and height.
        val evtaVioView = activity.layoutInflater.inflate(uiConfig.getEvtaVioBannerUi(), null)
        evtaVioView.tag = BANNER_TAG
        activity.addContentView(
            evtaVioView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Get the views
        val bannerSkip: TextView = activity.findViewById<TextView>(uiConfig.getAdSkip())!!
        val adTimerRectangle: TextView = activity.findViewById<TextView>(uiConfig.getAdTimerRectangle())!!
        val adRectangle: ViewGroup = activity.findViewById<ViewGroup>(uiConfig.getAdRectangle())!!
        // Create configuration objects
        val logoImageView = ImageView(activity)
        val reportButton = Button(activity)
        val settingsButton = Button(activity)
        val infoButton = Button(activity)

        val skippableConfig = SkippableBannerAdConfiguration(
            BannerConfiguration(bannerSize, adRectangle),
            CountdownConfiguration(adTimerRectangle, skipBar),
            ReportAdConfiguration(logoImageView, reportButton),
            bannerSkip, settingsButton, infoButton
        )

        // Play the ad
        val plugin = EvtavioPlugin.getInstance()
        // Starts the same ad unit id the poll checks, passing a Moment built from the string
        // "0-1-0" and a null second argument.
        plugin.playAd(
            skippableConfig,
            "skippable_320x50",
            Moment("0-1-0", null)
        )
    }

    fun scheduleAvailabilityPolling() {
        // Cancels any earlier poll so that rescheduling never leaves two loops reporting changes.
        pollingTask?.cancel()

        // Runs every 10000 ms. Trace: lastAdAvailable false, poll sees true, so onAdLoaded(cpm)
        // fires and the flag becomes true; later true polls do nothing, and the first false poll
        // fires onAdLoadFailed once.
        pollingTask = CoroutineLauncher.scheduleRoutineTask(
            {
                try {
                    val adAvailable = EvtavioPlugin.getInstance().isAdAvailable("skippable_320x50")
                    if (adAvailable != lastAdAvailable) {
                        if (adAvailable) {
                            // The CPM is read at the moment availability turns true; it is 0 when
                            // the lookup throws.
                            val cpm = getEstimatedCpm()

                            val evtavioController = AdmonSdk.SdkSingleton.getInstance()
                                .audioMediation.getAudioController().getEvtaVioController()
                            evtavioController.onAdLoaded(cpm)
                        } else {
                            val evtavioController = AdmonSdk.SdkSingleton.getInstance()
                                .audioMediation.getAudioController().getEvtaVioController()
                            evtavioController.onAdLoadFailed()
                        }
                        lastAdAvailable = adAvailable
                    }
                } catch (e: Exception) {
                    Logger2.e("Audio:", "EvtaVio: exception in ad availability polling:", e)
                }
            },
            10000L
        ) { e -> handleAvailabilityError(e) }
    }

    /**
     * Gets errors that the launcher reports for the job itself; exceptions thrown inside a single
     * poll are already caught and logged in the task body.
     */
    private fun handleAvailabilityError(error: Exception) {
        Logger2.e("Audio:", "EvtaVio: error in ad availability polling job:", error)
    }

    fun getEstimatedCpm(): Float {
        return try {
            val ad = EvtavioPlugin.getInstance().getAdEcpm("skippable_320x50")
            // Returns the value field of the SDK's eCPM result for the unit, or 0f if the lookup
            // throws.
            ad.value
        } catch (e: Exception) {
            Logger2.e("Audio:", "EvtaVio: exception in getEstimatedCpm:", e)
            0f
        }
    }

    fun stopAd2() {
        EvtavioPlugin.getInstance().stopAd()
    }
}
