package forceclosev2

import ad.util.Logger2
import ad.util.Utils as AdUtils
import adunit.AdUnit2
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import forceclose.ForceCloseButton
import forceclose.ForceCloseRuntime
import forceclose.ForceCloseTimer

private const val TAG = "Feature:"

/**
 * Force close, second generation: one ForceCloseRuntime per full-screen placement. When an ad
 * shows, its placement's runtime may close it after a time (normal close) and may put the X button
 * over it after a countdown (ForceCloseButton). Times are picked by the ad's network and the
 * position number, which indexes the "*"-separated times of the user's cohort.
 */
class ForceCloseV2 {
    private val runtimes = HashMap<Int, ForceCloseRuntime>()
    private var initialized = false

    private var currentAdUnit: AdUnit2? = null
    private var currentPosition = 0
    private var closeTime = 0
    private val timer = ForceCloseTimer("ForceCloseV2") { ForceCloseButton.closeCurrentAd() }

    /**
     * Experiment "admon_force_close_v2" picks the variant; each placement's runtime is
     * "admon_force_close_v2_<placement name>_var<variant>" (e.g. "admon_force_close_v2_interstitial_var1").
     * A placement whose runtime is missing or parses for neither close type stays off.
     */
    fun initialize() {
        if (initialized) return
        val adConfig = AdmonSdk.getInstance().admonConfig
        val variant = adConfig.getExperimentVariant("admon_force_close_v2")
        initialized = true
        if (variant != 1 && variant != 2) {
            Logger2.d(TAG, "ForceCloseV2: feature in control")
            return
        }
        for (placement in PLACEMENTS) {
            val placementName = AdUtils.getNameForGamePlacement(placement)
            val runtimeString = adConfig.getRuntime("admon_force_close_v2_${placementName}_var$variant")
            if (!AdUtils.isValidString(runtimeString)) continue
            val runtime = ForceCloseRuntime()
            val loaded = runtime.loadRuntime(runtimeString, placementName)
            FeatureHealth.checkRuntime(
                "ForceCloseV2_$placementName", loaded.first || loaded.second, runtimeString, runtime.toString()
            )
            if (loaded.first || loaded.second) {
                runtimes[placement] = runtime
            }
        }
    }

    /**
     * Starts the normal close timer and shows the X button for this display, as the ad's placement
     * runtime allows.
     */
    fun forceCloseCurrentAd(adUnit: AdUnit2, positionNumber: Int) {
        timer.onAdShown(adUnit.gamePlacement == 3)
        currentAdUnit = adUnit
        currentPosition = positionNumber
        closeTime = 0

        val runtime = runtimes[adUnit.gamePlacement] ?: return
        val network = (adUnit.loadedNetwork ?: "").lowercase()
        val payerIndex = if (AdmonSdk.getInstance().applicationData.payerStatus) 1 else 0

        if (runtime.normalForceCloseRuntime && runtime.getPlacementSwitchRuntime() &&
            runtime.getPlacementPayerFlagRuntime().getOrNull(payerIndex) == 1 &&
            !runtime.getPlacementExcludeNetworks().contains(network)
        ) {
            closeTime = pickTime(
                runtime.getPlacementForceCloseTimeRuntime(), runtime.placementNetworkConsideration,
                network, "", positionNumber
            )
            if (closeTime > 0) timer.schedule(closeTime)
        }

        if (runtime.xButtonForceCloseRuntime && runtime.getPlacementXButtonSwitchRuntime() &&
            runtime.getPlacementXButtonPayerRuntime().getOrNull(payerIndex) == 1 &&
            !runtime.getPlacementXButtonExcludeNetworks().contains(network)
        ) {
            val countDown = pickTime(
                runtime.getPlacementForceCloseXButtonTimeRuntime(),
                runtime.placementXButtonNetworkConsideration, network, "_x_button", positionNumber
            )
            if (countDown >= 0) {
                ForceCloseButton.showForceCloseXButton(countDown, adUnit, positionNumber)
            }
        }
        Logger2.d(TAG, "ForceCloseV2: ${adUnit.name} placement ${adUnit.gamePlacement} closeTime $closeTime")
    }

    /** The timer no longer closes the ad; the X button stays. */
    fun onFullScreenAdClicked() = timer.onAdClicked()

    fun onUserRewarded() = timer.onUserRewarded()

    fun onAdHidden() {
        timer.onAdHidden()
        ForceCloseButton.onAdHiddenNative()
    }

    /**
     * Called by ForceCloseButton each time it closes the current ad, from the X button (its state
     * is then 1) or from the timer.
     */
    fun trackForceCloseAttempt() {
        val adUnit = currentAdUnit ?: return
        val source = if (ForceCloseButton.getDidForceCloseAdNative() == 1) "x_button" else "timer"
        AdmonSdk.getInstance().mediation.trackAdWithAdUnit(
            adUnit, "force_close_attempt", adUnit.loadedNetwork ?: "", currentPosition.toString(), source
        )
    }

    fun trackXButtonView(adUnit: AdUnit2, positionNumber: Int) {
        AdmonSdk.getInstance().mediation.trackAdWithAdUnit(
            adUnit, "x_button_view", adUnit.loadedNetwork ?: "", positionNumber.toString(), ""
        )
    }

    /**
     * The network's own rule wins; with network consideration "all", networks without a rule use
     * the "all" rule. The position picks one of the cohort's times (the last one when there are
     * fewer). Answers -1 when no rule applies.
     */
    private fun pickTime(
        timeMap: Map<String, List<String>>, consideration: String, network: String,
        suffix: String, positionNumber: Int
    ): Int {
        val times = timeMap[network + suffix]
            ?: (if (consideration == "all") timeMap["all$suffix"] else null)
            ?: return -1
        if (times.isEmpty()) return -1
        val time = times.getOrNull(positionNumber) ?: times.last()
        return time.trim().toIntOrNull() ?: -1
    }

    companion object {
        /** Full-screen placements: interstitial, rewarded, app open, mid-puzzle, screen transition, ad on inactivity. */
        private val PLACEMENTS = listOf(1, 3, 4, 5, 7, 10)
    }
}
