package limitedadtypes

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime

private const val TAG = "Feature:"

/**
 * Limited ad types at launch: users whose recent sessions crashed get fewer ad types and ad units
 * set up. The phase comes from the history store's crash records over the user's last DAU days;
 * MediationConfig, the banner and the interstitial adapters read it (phase 1 with its strength,
 * phase 2 and later) to drop app-open, backfill and extra units and to slow the banner refresh.
 */
class LimitedAdTypesInit {
    var isFeatureEnabled = false
        private set
    /** 0 = no limit; each crash-day threshold reached raises it by one. */
    var currentPhase = 0
        private set
    /** How hard phase 1 limits (0 when not in phase 1): the number of crash-count thresholds reached. */
    var phase1Strength = 0
        private set
    /** Banner refresh in seconds from phase 2 on; 0 or less keeps the configured refresh. */
    var bannerRefreshRate = 0
        private set
    /** Tracking values: trackO "crashDays@crashes", trackS "phase@strength". */
    var trackO: String = ""
        private set
    var trackS: String = ""
        private set

    /**
     * Experiment "admon_limited_ad_types_init" picks runtime "admon_limited_ad_types_init_var1/var2":
     * "dauDays:phaseThresholds:strengthThresholds:bannerRefreshRate:logic", e.g. "7:1_2_3_4:1_3_5:60:",
     * where the thresholds are ascending "_" lists of crash days (phases) and crashes (strength), and
     * logic is passed to the history store ("revert_logic" or empty). The optional country runtime
     * "admon_limited_ad_types_init_country_var1/var2" lists the country codes ("_"-separated) the
     * feature applies to.
     */
    fun initialize() {
        val adConfig = AdmonSdk.getInstance().admonConfig
        val variant = adConfig.getExperimentVariant("admon_limited_ad_types_init")
        if (variant != 1 && variant != 2) {
            Logger2.d(TAG, "LimitedAdTypesInit: feature in control")
            return
        }
        val runtime = adConfig.getRuntime("admon_limited_ad_types_init_var$variant")
        val countries = adConfig.getRuntime("admon_limited_ad_types_init_country_var$variant")
        try {
            val parts = FeatureRuntime.fields("LimitedAdTypesInit", runtime, 4) ?: return
            val dauDays = parts[0].toInt()
            val phaseThresholds = parts[1].split("_").filter { it.isNotEmpty() }.map { it.toInt() }
            val strengthThresholds = parts[2].split("_").filter { it.isNotEmpty() }.map { it.toInt() }
            bannerRefreshRate = parts[3].toInt()
            val logic = parts.getOrNull(4) ?: ""
            FeatureHealth.checkRuntime("LimitedAdTypesInit", true, runtime, runtime)

            if (AdUtils.isValidString(countries)) {
                val countryCode = adConfig.countryCode().lowercase()
                if (!countries.lowercase().split("_").contains(countryCode)) {
                    FeatureHealth.checkEligibility("LimitedAdTypesInit", false, "country", countryCode)
                    return
                }
            }

            val historicalClient = AdmonSdk.getInstance().featureController.historicalClient
            val crashDays = historicalClient.getTotalCrashDaysForDauDays(dauDays, logic)
            val crashes = historicalClient.getTotalCrashesForDauDays(dauDays)
            currentPhase = phaseThresholds.count { crashDays >= it }
            phase1Strength = if (currentPhase == 1) strengthThresholds.count { crashes >= it } else 0
            trackO = "$crashDays@$crashes"
            trackS = "$currentPhase@$phase1Strength"
            isFeatureEnabled = true
            FeatureHealth.checkEligibility("LimitedAdTypesInit", true, "phase", trackS)
            Logger2.d(TAG, "LimitedAdTypesInit: phase $currentPhase strength $phase1Strength crashes $trackO")
        } catch (e: Exception) {
            Logger2.e(TAG, "LimitedAdTypesInit: could not read runtime $runtime", e)
            isFeatureEnabled = false
        }
    }
}
