package inactivity

import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "Feature:"

/**
 * Ads on inactivity: when the user has not touched the game for a while, the game shows a toaster
 * that counts down to an ad (with a reward). Each interaction or screen change restarts the wait;
 * pausing the app stops it. When the wait runs out and an ad-on-inactivity ad is loaded (or once
 * one loads), the toaster is asked for; when the game reports the toaster closed without being
 * cancelled, the ad is shown.
 */
class AdsOnInactivity {
    private var featureEnabled = false
    private var inactivitySeconds = 0
    private var toasterSeconds = 0
    private var rewardValue = 0
    private var maxAdsPerSession = 0
    private var adsShown = 0
    private var paused = false
    private var toasterShowing = false
    /** The wait ran out while no ad was loaded; the toaster follows once one loads. */
    private var opportunityPending = false
    private var timerJob: Job? = null

    /**
     * Experiment "admon_ads_on_inactivity" picks runtime "admon_ads_on_inactivity_var1/var2":
     * "inactivitySeconds:toasterSeconds:rewardValue:maxAdsPerSession", e.g. "60:5:10:2".
     */
    fun initialize() {
        val runtime = FeatureRuntime.forVariant("admon_ads_on_inactivity") ?: run {
            Logger2.d(TAG, "AdsOnInactivity: feature in control")
            return
        }
        try {
            val parts = FeatureRuntime.fields("AdsOnInactivity", runtime, 4) ?: return
            inactivitySeconds = parts[0].toInt()
            toasterSeconds = parts[1].toInt()
            rewardValue = parts[2].toInt()
            maxAdsPerSession = parts[3].toInt()
        } catch (e: Exception) {
            Logger2.e(TAG, "AdsOnInactivity: could not read runtime $runtime", e)
            FeatureHealth.checkRuntime("AdsOnInactivity", false, runtime, "")
            return
        }
        featureEnabled = inactivitySeconds > 0
        FeatureHealth.checkRuntime("AdsOnInactivity", featureEnabled, runtime,
            "$inactivitySeconds:$toasterSeconds:$rewardValue:$maxAdsPerSession")
        restartTimer()
    }

    fun onUserInteraction() {
        restartTimer()
    }

    fun onScreenChange() {
        restartTimer()
    }

    fun onAppPause() {
        paused = true
        stopTimer()
    }

    fun onAppResume() {
        paused = false
        restartTimer()
    }

    /** A unit loaded: a pending opportunity can now get its toaster. */
    fun onAdLoaded(adUnitName: String) {
        if (!featureEnabled || !opportunityPending) return
        Logger2.d(TAG, "AdsOnInactivity: ad loaded $adUnitName with an opportunity pending")
        tryShowToaster()
    }

    /**
     * The game closed the toaster; "cancelled": true means the user dismissed it, otherwise the
     * countdown ran out and the ad is shown.
     */
    fun onToasterClose(data: JsonObject) {
        if (!toasterShowing) return
        toasterShowing = false
        val cancelled = data["cancelled"]?.jsonPrimitive?.booleanOrNull ?: false
        var shown = false
        if (!cancelled) {
            shown = AdmonSdk.getInstance().mediation.showAdsOnInactivity()
            if (shown) adsShown++
        }
        TrackingManager.instance.track(
            "ad_tracking_max", "ad_on_inactivity", "toaster_close",
            if (cancelled) "cancelled" else "completed", shown.toString(), adsShown.toString(), ""
        )
        restartTimer()
    }

    private fun restartTimer() {
        if (!featureEnabled || paused || toasterShowing) return
        opportunityPending = false
        stopTimer()
        if (maxAdsPerSession in 1..adsShown) return
        timerJob = CoroutineLauncher.scheduleTask(
            { onInactivity() },
            inactivitySeconds * 1000L,
            { Logger2.e(TAG, "AdsOnInactivity: timer failed", it) }
        )
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun onInactivity() {
        timerJob = null
        if (paused || toasterShowing) return
        opportunityPending = true
        tryShowToaster()
    }

    private fun tryShowToaster() {
        val sdk = AdmonSdk.getInstance()
        if (sdk.mediation.isAnyFullScreenAdPlaying() || !sdk.mediation.isAdsOnInactivityAvailable()) return
        opportunityPending = false
        toasterShowing = true
        sdk.featureListeners?.showAdOnInactivityToaster(toasterSeconds, rewardValue)
        TrackingManager.instance.track(
            "ad_tracking_max", "ad_on_inactivity", "toaster_show",
            sdk.applicationData.screen, toasterSeconds.toString(), rewardValue.toString(), ""
        )
    }
}
