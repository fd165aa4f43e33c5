package rewarded

import ad.util.Logger2
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime

/**
 * Reduced rewarded video: when on, the rewarded placements keep only VIDEO_1 (VIDEO_2 is neither
 * set up, offered nor shown) and the interstitial backfill for rewarded is dropped.
 */
class ReducedRewardedVideo {
    var isFeatureEnabled = false
        private set

    @JvmName("isFeatureEnabledValue")
    fun isFeatureEnabled(): Boolean = isFeatureEnabled

    /**
     * Needs the feature flag; experiment "admon_reduced_rewarded_video" picks runtime
     * "admon_reduced_rewarded_video_var1/var2": "payerSwitch_nonPayerSwitch:minCalendarDay",
     * e.g. "0_1:3" reduces for non-payers from calendar day 3.
     */
    fun initialize() {
        if (!AdmonSdk.getInstance().admonConfig.featureReducedRewardedVideoEnabled()) return
        val runtime = FeatureRuntime.forVariant("admon_reduced_rewarded_video") ?: return
        try {
            val parts = FeatureRuntime.fields("ReducedRewardedVideo", runtime, 2) ?: return
            val switches = parts[0].split("_").map { it.toInt() }
            val minCalendarDay = parts[1].toInt()
            FeatureHealth.checkRuntime("ReducedRewardedVideo", switches.size == 2, runtime, runtime)
            if (switches.size != 2) return
            val applicationData = AdmonSdk.getInstance().applicationData
            val switch = switches[if (applicationData.payerStatus) 0 else 1]
            isFeatureEnabled = switch == 1 && applicationData.calendarDay >= minCalendarDay
            FeatureHealth.checkEligibility("ReducedRewardedVideo", isFeatureEnabled, "payer_calendar_day",
                "${applicationData.payerStatus}_${applicationData.calendarDay}")
        } catch (e: Exception) {
            Logger2.e("Feature:", "ReducedRewardedVideo: could not read runtime $runtime", e)
        }
    }
}
