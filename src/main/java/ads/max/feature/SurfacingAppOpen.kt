package ads.max.feature

import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.max.feature.MaxFeatureRuntime.int
import ads.max.feature.MaxFeatureRuntime.long
import app.admon2.AdmonSdk
import app.health.FeatureHealth

/**
 * App open surfacing: whether this session may show app open ads when the app comes back to the
 * foreground, and how often. On with featureAppOpenEnabled; the optional runtime
 * "admon_appopen_surfacing" {"startDay": 0, "maxPerSession": 1, "cooldown": 0} sets the first
 * calendar day (days since install) with app open ads, the shows per session and the seconds
 * between two shows. Without it those defaults apply.
 */
class SurfacingAppOpen {
    var isAppOpenAdsEligibleInTheSession: Boolean = false
        private set

    private var maxPerSession: Int = 1
    private var cooldownSeconds: Long = 0L
    private var shownInSession: Int = 0
    private var lastShownTime: Long = 0L

    /** Eligible, under the per-session cap and past the cooldown since the last show. */
    fun canShowAppOpenAd(): Boolean {
        if (!isAppOpenAdsEligibleInTheSession) return false
        if (maxPerSession >= 0 && shownInSession >= maxPerSession) return false
        return AdUtils.getCurrentTimestamp() - lastShownTime >= cooldownSeconds
    }

    fun handleAppOpenAdShown() {
        shownInSession++
        lastShownTime = AdUtils.getCurrentTimestamp()
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: app open shown $shownInSession time(s) this session")
    }

    fun initialize() {
        val enabled = AdmonSdk.instance.admonConfig.featureAppOpenEnabled()
        var startDay = 0
        if (enabled) {
            MaxFeatureRuntime.load(NAME, RUNTIME_KEY)?.let { config ->
                startDay = config.int("startDay", 0)
                maxPerSession = config.int("maxPerSession", 1)
                cooldownSeconds = config.long("cooldown", 0L)
            }
        }
        val calendarDay = AdmonSdk.instance.applicationData.calendarDay
        isAppOpenAdsEligibleInTheSession = enabled && calendarDay >= startDay
        FeatureHealth.checkEligibility(NAME, isAppOpenAdsEligibleInTheSession, "calendar_day", "$calendarDay@$startDay")
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: eligible $isAppOpenAdsEligibleInTheSession")
    }

    companion object {
        private const val NAME = "AppOpenSurfacing"
        private const val RUNTIME_KEY = "admon_appopen_surfacing"
    }
}
