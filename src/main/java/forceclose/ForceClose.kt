package forceclose

import ad.util.Logger2
import ad.util.Utils as AdUtils
import adunit.AdUnit2
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import feature.forceclose.ForceCloseConfig
import feature.forceclose.ForceCloseSettings

private const val TAG = "Feature:"

/**
 * Force close, first generation: closes a full-screen ad after the time its placement's runtime
 * gives for the user's cohort, when the placement's switch is on, the user's payer flag is listed
 * and the ad's network is enabled (by the runtime, or by the downloaded network lists of
 * ForceCloseConfig). Interstitial and mid-puzzle placements have their own time for a rewarded ad
 * shown in their slot. A click stops the close; a rewarded ad is only closed once the reward is
 * granted.
 */
class ForceClose {
    private val config = ForceCloseConfig()
    private val settings = ForceCloseSettings()
    private var initialized = false

    private var currentAdUnit: AdUnit2? = null
    private var currentAdType = -1
    private var closeTime = 0
    /** Set when this feature closed the current ad; kept after the ad is hidden until the next one shows. */
    private var forceClosed = false
    private val timer = ForceCloseTimer("ForceClose") { closeAd() }

    /**
     * Reads the cached network lists (and starts their download), then the interstitial, rewarded
     * and mid-puzzle runtimes of the user's variants: "admon_inter_force_close" picks the
     * interstitial and mid-puzzle runtimes, "admon_w2e_force_close" the rewarded one; variant 0
     * leaves that placement off.
     */
    fun initialize() {
        if (initialized) return
        config.initialize()
        val adConfig = AdmonSdk.getInstance().admonConfig
        val itVariant = adConfig.getExperimentVariant("admon_inter_force_close")
        val rvVariant = adConfig.getExperimentVariant("admon_w2e_force_close")
        var itRuntime = ""
        var midItRuntime = ""
        var rvRuntime = ""
        var itLoaded = false
        var midItLoaded = false
        var rvLoaded = false
        if (itVariant == 1 || itVariant == 2) {
            itRuntime = adConfig.getRuntime("admon_inter_force_close_var$itVariant")
            itLoaded = AdUtils.isValidString(itRuntime) && settings.loadItRuntime(itRuntime)
            midItRuntime = adConfig.getRuntime("admon_mid_inter_force_close_var$itVariant")
            midItLoaded = AdUtils.isValidString(midItRuntime) && settings.loadMidItRuntime(midItRuntime)
        }
        if (rvVariant == 1 || rvVariant == 2) {
            rvRuntime = adConfig.getRuntime("admon_w2e_force_close_var$rvVariant")
            rvLoaded = AdUtils.isValidString(rvRuntime) && settings.loadRvRuntime(rvRuntime)
        }
        FeatureHealth.checkRuntime(
            "ForceClose", itLoaded || midItLoaded || rvLoaded,
            "$itRuntime&&$rvRuntime&&$midItRuntime", settings.toString()
        )
        initialized = true
    }

    fun onAdDisplayed(gamePlacement: Int, loadedNetwork: String?, mediationAdType: Int, adUnit: AdUnit2) {
        timer.onAdShown(mediationAdType == 3)
        currentAdUnit = adUnit
        currentAdType = mediationAdType
        forceClosed = false
        if (!initialized) return

        closeTime = getCloseTime(gamePlacement, (loadedNetwork ?: "").lowercase(), mediationAdType)
        Logger2.d(TAG, "ForceClose: onAdDisplayed placement $gamePlacement network $loadedNetwork adType $mediationAdType closeTime $closeTime")
        if (closeTime > 0) timer.schedule(closeTime)
    }

    fun onAdClicked() = timer.onAdClicked()

    fun onUserRewarded() = timer.onUserRewarded()

    fun onAdHidden() = timer.onAdHidden()

    /**
     * The game is in front again, so no full-screen ad is on screen any more.
     */
    fun onAppResume() = timer.onAdHidden()

    /**
     * 1 when the last full-screen ad was force closed, by this feature or through the X button,
     * otherwise 0.
     */
    fun didForceCloseAd(): Int {
        return if (forceClosed || ForceCloseButton.getDidForceCloseAdNative() == 1) 1 else 0
    }

    private fun closeAd() {
        val adUnit = currentAdUnit ?: return
        forceClosed = true
        Logger2.d(TAG, "ForceClose: closing ad ${adUnit.name} after $closeTime s")
        AdmonSdk.getInstance().mediation.trackAdWithAdUnit(
            adUnit, "force_close", adUnit.loadedNetwork ?: "", closeTime.toString(), currentAdType.toString()
        )
        ForceCloseButton.closeCurrentAd()
    }

    /**
     * The close time in seconds for this display, or 0 when the placement is off for it.
     */
    private fun getCloseTime(gamePlacement: Int, network: String, mediationAdType: Int): Int {
        val rewardedInSlot = mediationAdType == 3
        return when (gamePlacement) {
            1 -> if (rewardedInSlot) {
                pickTime(settings.forceCloseRvInIt, settings.itPayerFlag, settings.itCohortBucket,
                    settings.forceCloseRvInItTime, settings.itEnabledNetworks, config.getItEnabledNetworkFromJson(), network)
            } else {
                pickTime(settings.itSwitch, settings.itPayerFlag, settings.itCohortBucket,
                    settings.itForceCloseTime, settings.itEnabledNetworks, config.getItEnabledNetworkFromJson(), network)
            }
            3 -> pickTime(settings.rvSwitch, settings.rvPayerFlag, settings.rvCohortBucket,
                settings.rvForceCloseTime, settings.rvEnabledNetworks, config.getRvEnabledNetworkFromJson(), network)
            5 -> if (rewardedInSlot) {
                pickTime(settings.showRvAsMidPuzzleAd, settings.midItPayerFlag, settings.midItCohortBucket,
                    settings.forceCloseRvInMidItTime, settings.midItEnabledNetworks, config.getMidItEnabledNetworkFromJson(), network)
            } else {
                pickTime(settings.midItSwitch, settings.midItPayerFlag, settings.midItCohortBucket,
                    settings.midItForceCloseTime, settings.midItEnabledNetworks, config.getMidItEnabledNetworkFromJson(), network)
            }
            else -> 0
        }
    }

    /**
     * Network setting "all" enables every network; otherwise the "@"-separated runtime names and
     * the downloaded list together say which are enabled. The time is the one of the highest cohort
     * bucket the user's calendar day has reached (the last time when there are fewer times).
     */
    private fun pickTime(
        switch: Boolean, payerFlags: List<Int>, cohortBuckets: List<Int>, times: List<Int>,
        enabledNetworks: String, configNetworks: List<String>, network: String
    ): Int {
        if (!switch || times.isEmpty()) return 0
        val applicationData = AdmonSdk.getInstance().applicationData
        val payerFlag = if (applicationData.payerStatus) 1 else 0
        if (!payerFlags.contains(payerFlag)) return 0
        val networkEnabled = enabledNetworks == "all" ||
                enabledNetworks.split("@").contains(network) ||
                configNetworks.any { it.lowercase() == network }
        if (!networkEnabled) return 0
        val calendarDay = applicationData.calendarDay
        var cohortIndex = 0
        for (index in cohortBuckets.indices.reversed()) {
            if (calendarDay >= cohortBuckets[index]) {
                cohortIndex = index
                break
            }
        }
        return times.getOrNull(cohortIndex) ?: times.last()
    }
}
