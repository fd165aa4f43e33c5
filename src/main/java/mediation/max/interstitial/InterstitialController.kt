/*
 * Routes every interstitial operation to one of two MAX-backed controllers, chosen on each call by
 * the itCachingV3 feature flag: a multi-unit caching controller when the flag is on, or a
 * single-placement adapter keyed by the fixed name "INTERSTITIAL" when it is off. Both backends
 * are built when this object is constructed, but initialize() starts only the one the flag
 * selects, and only when mediation interstitials are enabled in the config. initialize() must run
 * before show, reload and isAvailable, which refuse to act until it has succeeded. Queries,
 * ad-unit updates and the paired Logic/Properties ad callbacks are forwarded without that check.
 * On the legacy path several answers are fixed values rather than values read from a backend.
 */
package mediation.max.interstitial

import ad.util.Logger2
import app.admon2.AdmonSdk
import app.health.MediationHealth
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import mediation.max.interstitial2.MaxMultipleInterstitials
import mediation.max.interstitial3.MaxInterstitialAdapter
import adunit.AdUnit
import adunit.InterstitialAdUnit
import java.util.Locale

class InterstitialController(private val maxController: MaxController) {

    /**
     * This becomes true only at the end of initialize(). It stays false when the config disables
     * interstitials, so show, reload and isAvailable keep logging an error and returning false or
     * doing nothing.
     */
    private var initialized = false

    /**
     * Both backends live as long as this object does. The flag is read again on every call rather
     * than stored, so each call goes to whichever backend the flag names at that moment.
     */
    private val legacyController = MaxInterstitialAdapter(maxController)
    private val cachingController = MaxMultipleInterstitials(maxController)

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.getAdUnitForAdUnitId(adUnitId)
        } else {
            legacyController.getAdUnitForAdUnitId(adUnitId)
        }
    }

    fun getAppOpenPlacementNames(): List<String> {
        val internalAppOpenPlacementNames = arrayListOf<String>()

        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            internalAppOpenPlacementNames.add(cachingController.firstInterstitialName)
        } else {
            // The legacy adapter serves exactly one placement, so its only placement name is the
            // fixed name.
            internalAppOpenPlacementNames.add("INTERSTITIAL")
        }

        return internalAppOpenPlacementNames
    }

    fun getCPMDataForAllAdUnits(): String {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.getCPMDataForAllAdUnits()
        } else {
            // The legacy CPM is the revenue times 1000, prefixed with "IT-". For example, a
            // revenue of 0.0025 yields "IT-2.5". A missing unit or null revenue yields "IT-0.0".
            val interstitial = legacyController.getAdUnitForName("INTERSTITIAL")

            "IT-${(interstitial?.revenue?.times(1000) ?: 0.0)}"
        }
    }

    fun getInterstitialPlacementNames(): List<String> {
        val internalInterstitialPlacementNames = arrayListOf<String>()

        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            internalInterstitialPlacementNames.addAll(cachingController.initializedPlacementNames)
        } else {
            internalInterstitialPlacementNames.add("INTERSTITIAL")
        }

        return internalInterstitialPlacementNames
    }

    fun getLoadedAdUnitCount(): Int {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.numberOfAdUnitsLoaded
        } else {
            // The legacy path can hold at most one loaded ad, so the count is 1 when the fixed
            // placement is available and 0 otherwise.
            return if (legacyController.isAvailable("INTERSTITIAL")) 1 else 0
        }
    }

    fun getMaxLoadedCpmCount(): Double {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.maxLoadedCpmCount
        } else {
            // CPM is reported only for a loaded legacy ad. For example, a revenue of 0.004 gives
            // 4.0, and an unloaded placement gives 0.0 without reading revenue.
            if (legacyController.isAvailable("INTERSTITIAL")) {
                return legacyController.getAdUnitForName("INTERSTITIAL")?.revenue?.times(1000) ?: 0.0
            }
            0.0
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.getNameForAdUnitId(adUnitId)
        } else {
            legacyController.getNameForAdUnitId(adUnitId)
        }
    }

    fun getNameToAdUnitMap(): HashMap<String, InterstitialAdUnit> {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.nameToAdUnitMap
        } else {
            legacyController.getNameToAdUnitMap()
        }
    }

    fun getNumberOfAdUnitsInitialised(): Int {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.numberOfAdUnitsInitialised
        } else {
            // The legacy path always reports one initialised unit, even before initialize() has
            // run or when interstitials are disabled.
            1
        }
    }

    fun getRewardedVideoPlacementNames(): List<String> {
        val internalRewardedVideoPlacementNames = arrayListOf<String>()

        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            // The first caching interstitial is always listed. Extra ones follow only when the
            // multiple-interstitials setting is on.
            internalRewardedVideoPlacementNames.add(cachingController.firstInterstitialName)

            // Extra placements are named interstitial_1, interstitial_2, ... and are added
            // when their inclusion switch is 1 and an ad unit exists for them.
            if (maxController.getMaxFeatureControllerInstance().itCachingV3.isMultipleInterstitialsEnabled()) {
                // List position maps to a 1-based suffix. For example, switches [1, 0, 1] give
                // interstitial_1 and interstitial_3, each kept only if the caching controller has
                // an ad unit under that name.
                val itInclusionSwitch = AdmonSdk.getInstance().featureController.rvCaching.itInclusionSwitch

                for ((index, inclusionSwitch) in itInclusionSwitch.withIndex()) {
                    // Locale.ROOT keeps the lowercase result independent of the device locale, so
                    // the name matches the keys used for lookup.
                    val originalPlacementName = "INTERSTITIAL".lowercase(Locale.ROOT)
                    val placementName = "${originalPlacementName}_${(index + 1)}"

                    if (inclusionSwitch == 1 && cachingController.getAdUnitForName(placementName) != null) {
                        internalRewardedVideoPlacementNames.add(placementName)
                    }
                }
            }
        } else {
            internalRewardedVideoPlacementNames.add("INTERSTITIAL")
        }

        return internalRewardedVideoPlacementNames
    }

    fun initialize() {
        // The integration check runs before the enable check, so the health status is recorded
        // even when interstitials are turned off.
        MediationHealth.checkIntegration(
            "INTERSTITIAL",
            AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled(),
        )

        // Returning here leaves initialized false and neither backend initialized.
        if (!AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled()) return

        // Only the backend selected at this moment is initialized. The flag decides which one, and
        // initialized does not record that choice.
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.initialize()
        } else {
            legacyController.initialize()
        }

        // Setting the flag last means a failure inside a backend's initialize() leaves the guarded
        // calls disabled.
        initialized = true
    }

    fun isAvailable(placement: String): Boolean {
        // This guard is shared by show and reload: an uninitialized controller logs under the
        // "Mediation: Max:" tag and reports nothing available.
        if (!initialized) {
            Logger2.e("Mediation: Max:", "InterstitialController: isAvailable: Interstitial not initialized")
            return false
        }

        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.isAvailable(placement)
        } else {
            legacyController.isAvailable(placement)
        }
    }

    fun isPlacementPlaying(): Boolean {
        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.isPlacementPlaying
        } else {
            legacyController.isPlacementPlaying()
        }
    }

    /**
     * Clicks, display failures, displays and hides each arrive as a Logic call and a Properties
     * call. Every pair is forwarded unchanged to the same backend.
     */
    fun onAdClickedLogic(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdClickedLogic(ad)
        } else {
            legacyController.onAdClickedLogic(ad)
        }
    }

    fun onAdClickedProperties(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdClickedProperties(ad)
        } else {
            legacyController.onAdClickedProperties(ad)
        }
    }

    fun onAdDisplayFailedLogic(ad: MaxAd2, error: String) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdDisplayFailedLogic(ad, error)
        } else {
            legacyController.onAdDisplayFailedLogic(ad, error)
        }
    }

    fun onAdDisplayFailedProperties(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdDisplayFailedProperties(ad)
        } else {
            legacyController.onAdDisplayFailedProperties(ad)
        }
    }

    fun onAdDisplayedLogic(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdDisplayedLogic(ad)
        } else {
            legacyController.onAdDisplayedLogic(ad)
        }
    }

    fun onAdDisplayedProperties(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdDisplayedProperties(ad)
        } else {
            legacyController.onAdDisplayedProperties(ad)
        }
    }

    fun onAdHiddenLogic(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdHiddenLogic(ad)
        } else {
            legacyController.onAdHiddenLogic(ad)
        }
    }

    fun onAdHiddenProperties(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdHiddenProperties(ad)
        } else {
            legacyController.onAdHiddenProperties(ad)
        }
    }

    /**
     * The caching backend takes no network error, so networkError is passed on only to the legacy
     * adapter.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, networkError: String?) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdLoadFailed(adUnitId, error)
        } else {
            legacyController.onAdLoadFailed(adUnitId, error, networkError)
        }
    }

    fun onAdLoaded(ad: MaxAd2) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.onAdLoaded(ad)
        } else {
            legacyController.onAdLoaded(ad)
        }
    }

    /**
     * A reload before initialization is dropped after logging, so no load is started.
     */
    fun reload(placement: String) {
        if (!initialized) {
            Logger2.e("Mediation: Max:", "InterstitialController: reload: Interstitial not initialized")
            return
        }

        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.reload(placement)
        } else {
            legacyController.reload(placement)
        }
    }

    /**
     * This resets the interpreted ad type on the active backend only. Values set earlier on the
     * other backend are left as they were.
     */
    fun resetInterpretedAdType() {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.resetInterpretedAdType()
        } else {
            legacyController.resetInterpretedAdType()
        }
    }

    fun setInterpretedAdType(placementName: String, adType: Int) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.setInterpretedAdType(placementName, adType)
        } else {
            legacyController.setInterpretedAdType(placementName, adType)
        }
    }

    /**
     * The return value is whatever the active backend's show reports. Before initialization it is
     * false.
     */
    fun show(placement: String): Boolean {
        if (!initialized) {
            Logger2.e("Mediation: Max:", "InterstitialController: show: Interstitial not initialized")
            return false
        }

        return if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.show(placement)
        } else {
            legacyController.show(placement)
        }
    }

    /**
     * Ad unit updates are ignored while interstitials are disabled in the config. They are not
     * gated by initialized, so they can reach a backend before initialize() runs.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled()) return

        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.updateAdUnit(placementName, adUnitIds)
        } else {
            legacyController.updateAdUnit(placementName, adUnitIds)
        }
    }

    /**
     * The map update has neither a config check nor an initialization check. It always reaches the
     * backend the flag currently selects.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit) {
        if (maxController.getMaxFeatureControllerInstance().itCachingV3.isFeatureEnabled) {
            cachingController.updateNameToAdUnitMap(name, adUnit)
        } else {
            legacyController.updateNameToAdUnitMap(name, adUnit)
        }
    }
}
