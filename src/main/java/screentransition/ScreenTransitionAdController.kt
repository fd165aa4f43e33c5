/*
 * Picks and shows a screen transition ad, reading feature settings and loaded ad units from the
 * AdmonSdk singleton. It builds a colon-joined candidate list, starting with "APP_OPEN" and adding
 * interstitial type names and RV_BACKFILL when it ads are enabled. showAnyAdAvailable drops weak
 * candidates using the compare multipliers and historical average revenue, then sorts the rest by
 * weighted revenue, highest first. The sorted names are shown at once, or after a delay while an
 * ad break screen is up. The adBreakScreenVisible flag is shared between that method, its
 * scheduled task and isAdBreakScreenVisibleForSta.
 */
package screentransition

import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.admon2.AdmonSdk
import adunit.AdUnit2
import java.util.Locale

/**
 * Its only state is the break screen flag; every other value is read fresh from the SDK singleton
 * on each call, and each !! on the decision maker or maxController throws if either is null.
 */
class ScreenTransitionAdController {
    /**
     * True while the ad break screen is up, from its request until the show call returns or
     * scheduling fails.
     */
    private var adBreakScreenVisible: Boolean = false

    /**
     * Folds each valid interstitial type name onto adType with ":" and appends RV_BACKFILL if that
     * unit exists. For example, "APP_OPEN" with names ["INTERSTITIAL", ""] and a backfill unit
     * gives "APP_OPEN:INTERSTITIAL:RV_BACKFILL". With it ads off, adType comes back unchanged.
     */
    fun appendAdTypeSuffixes(adType: String): String {
        return if (isItAdsEnabled()) {
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getInterstitialAdTypeNames()
                .fold(adType) { acc, item ->
                    if (AdUtils.isValidString(item)) "$acc:$item" else acc
                }
                .let {
                    val isBackfillAvailable = AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName("RV_BACKFILL") != null
                    if (isBackfillAvailable) "$it:RV_BACKFILL" else it
                }
        } else {
            adType
        }
    }

    /**
     * Returns an empty name when the feature is not eligible, so callers passing it to
     * hasLoadedAdUnit get a false result from that method's validity check.
     */
    fun getAppOpenPlacementName(): String {
        if (!AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getFeatureEligibility()) {
            return ""
        }
        return appendAdTypeSuffixes("APP_OPEN")
    }

    /**
     * showAnyAdAvailable reads index 0 as multiplier1, the weight on interstitial and backfill
     * revenue, and index 1 as multiplier2, the scale on average revenue for the minimum-revenue
     * threshold.
     */
    fun getCompareMultipliers(): DoubleArray {
        return AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getItCompareMultipliers()
    }

    /**
     * Weight for one unit: multipliers[0] only for game placement 7, an interstitial or backfill
     * name, at least two multipliers, it ads on and an app open unit loaded. With [0.8, 1.2] under
     * those conditions the result is 0.8; in every other case it is 1.0.
     */
    fun getCpmComparisonMultiplier(adUnit: AdUnit2): Double {
        if (adUnit.getGamePlacement() != 7) {
            return 1.0
        }

        val name = adUnit.getName()
        // Matches "interstitial" anywhere in the name without regard to case, while RV_BACKFILL
        // must match exactly.
        val isInterstitialOrBackfill = name.lowercase(Locale.ROOT).contains("INTERSTITIAL".lowercase(Locale.ROOT)) || name == "RV_BACKFILL"
        if (!isInterstitialOrBackfill) {
            return 1.0
        }

        val multipliers = getCompareMultipliers()
        if (multipliers.size < 2) {
            return 1.0
        }

        return if (isItAdsEnabled() && AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.numberOfAppOpenAdUnitsLoaded() > 0) {
            multipliers[0]
        } else {
            1.0
        }
    }

    fun isItAdsEnabled(): Boolean {
        return AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getItAdsEligibility()
    }

    /**
     * Splits on ":" and returns true at the first unit reported loaded; names with no unit give
     * null and are passed over.
     */
    fun hasLoadedAdUnit(placementNames: String): Boolean {
        if (!AdUtils.isValidString(placementNames)) {
            return false
        }

        for (adUnitName in placementNames.split(":")) {
            val adUnit = AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(adUnitName)
            if (adUnit?.loaded == true) {
                return true
            }
        }
        return false
    }

    /**
     * Lets other code see whether the ad break screen raised by showAnyAdAvailable is still up.
     */
    fun isAdBreakScreenVisibleForSta(): Boolean {
        return this.adBreakScreenVisible
    }

    fun isAnyAdAvailable(): Boolean {
        if (!AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getFeatureEligibility()) {
            return false
        }

        // Checks the same placement string that showAnyAdAvailable later splits and ranks.
        return hasLoadedAdUnit(getAppOpenPlacementName())
    }

    /**
     * shows sta if it is available, otherwise does nothing
     * @return true if ad was shown immediately or after some delay, false otherwise
     */
    suspend fun showAnyAdAvailable(): Boolean {
        if (!AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getFeatureEligibility()) {
            return false
        }

        if (!isAnyAdAvailable()) {
            return false
        }

        var adUnitNames = getAppOpenPlacementName().split(":").toTypedArray()

        val multipliers = getCompareMultipliers()
        var multiplier1 = 1.0
        var multiplier2 = 1.0
        // Both multipliers are used only when exactly two are configured; any other count leaves
        // them at 1.0.
        if (multipliers.size == 2) {
            multiplier1 = multipliers[0]
            multiplier2 = multipliers[1]
        }
        val isAppOpenAvailable =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.numberOfAppOpenAdUnitsLoaded() > 0

        fun isInterstitialOrBackfill(adUnitName: String): Boolean {
            return (adUnitName.lowercase(Locale.ROOT).contains("INTERSTITIAL".lowercase(Locale.ROOT))
                    || adUnitName == "RV_BACKFILL")
        }

        val adUnitData = adUnitNames.toMutableList()

        // With an app open unit loaded, a multiplier1 of zero or less removes interstitial and
        // backfill units, so only the remaining names compete; if none remain, nothing is shown.
        if (isAppOpenAvailable) {
            if (multiplier1 <= 0) {
                adUnitData.removeAll { isInterstitialOrBackfill(it) }
                Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: app open available, removed all it placements since multiplier1 is 0 $adUnitData")
            }
            if (adUnitData.isEmpty()) {
                Logger2.w("Feature:", "sta: showAnyPlacementAvailableNative: app open available, but adUnitData is empty $adUnitData")
                return false
            }
        } else {
            // Without an app open unit, every name containing app_open is removed, along with any
            // unit whose revenue is at or below avg times multiplier2. For example, avg 0.002 and
            // multiplier2 1.5 give a threshold of 0.003, so 0.0025 is dropped and 0.004 kept.
            val avgOfLast25ImpressionOfSta = AdmonSdk.SdkSingleton.instance.featureController.historicalClient
                .getAvgRevenue(-1, 7, -1, 0, 25, 1)
            val avg = avgOfLast25ImpressionOfSta

            Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: app open not available, avgOfLast25ImpressionOfSta - multiplier2: $avg - $multiplier2")

            val iterator = adUnitData.iterator()
            while (iterator.hasNext()) {
                val adUnitName = iterator.next()
                val adUnit =
                    AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(
                        adUnitName
                    )
                // A name with no unit counts as revenue 0.0 and is removed whenever the threshold
                // is zero or more.
                val cpm = adUnit?.revenue ?: 0.0
                Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: current adUnit cpm $adUnitName $cpm")
                val isAppOpen = adUnitName.lowercase(Locale.ROOT).contains("APP_OPEN".lowercase(Locale.ROOT))
                if (isAppOpen || cpm <= (avg.times(multiplier2))) {
                    iterator.remove()
                }
            }
            Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: updated adUnits data post comparison with avg $adUnitData")

            if (adUnitData.isEmpty()) {
                Logger2.d(
                    "Feature:",
                    "sta: showAnyPlacementAvailableNative: none of the adUnit is available because of avg * multiplier2 is greater than or equal to all adUnits cpm ${
                        avg.times(
                            multiplier2
                        )
                    }"
                )
                val maxController = AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                val adTypes = maxController.getInterstitialAdTypeNames().joinToString("@") + "@RV_BACKFILL";
                val adUnitsNow = adTypes.split("@")
                val sb = StringBuilder();
                for (adUnitName in adUnitsNow) {
                    val adUnit = AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(adUnitName)
                    val cpm = (adUnit?.revenue?.times(1000)) ?: 0.0

                    sb.append(AdUtils.formatStringDouble(cpm, "%.2f"))
                        .append("@")
                }

                // Drops the trailing "@" left by the loop.
                if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
                AdmonSdk.SdkSingleton.instance.mediation.trackAd(
                    "screen_transition",
                    "multiplier2_fail_condition",
                    "",
                    "$multiplier2@${avg.times(1000)}",
                    sb.toString(),
                    ""
                )
                return false
            }
        }

        // Now adUnitData is a MutableList even in the "app open available" case
        adUnitNames = adUnitData.toTypedArray()

        // Sorts by weighted revenue, highest first, because it compares final2 to final1. It reads
        // multiplier1 at call time, so the reset below takes effect before sortWith runs.
        fun compareCpm(adUnitName1: String, adUnitName2: String): Int {
            val adUnit1 =
                AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(adUnitName1)
            val cpm1 = adUnit1?.revenue ?: 0.0
            val adUnit2 =
                AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(adUnitName2)
            val cpm2 = adUnit2?.revenue ?: 0.0

            val final1: Double
            val final2: Double
            if (adUnitName1.lowercase(Locale.ROOT).contains("INTERSTITIAL".lowercase(Locale.ROOT))
                || adUnitName1 == "RV_BACKFILL"
            ) {
                final1 = multiplier1 * cpm1
            } else {
                final1 = cpm1
            }
            if (adUnitName2.lowercase(Locale.ROOT).contains("INTERSTITIAL".lowercase(Locale.ROOT))
                || adUnitName2 == "RV_BACKFILL"
            ) {
                final2 = multiplier1 * cpm2
            } else {
                final2 = cpm2
            }

            return final2.compareTo(final1)
        }

        // multiplier1 only applies while it ads are enabled and an app open ad is loaded
        if (!isItAdsEnabled() || !isAppOpenAvailable) {
            // The weight is lifted to 1.0 here, so in the no-app-open branch interstitial revenue
            // ranks unweighted. With app open loaded and 0.8, an interstitial at 0.005 ranks as
            // 0.004, below an app open unit at 0.0045.
            multiplier1 = 1.0
        }
        Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: multiplier1 value used for comparison $multiplier1")

        adUnitNames.sortWith(Comparator { o1: String, o2: String ->
            compareCpm(o1, o2)
        })

        // Only used for the log line below; it does not affect which unit is shown.
        val adUnitsAfterMultiply = mutableListOf<String>()

        for (adUnitName in adUnitNames) {
            var cpm =
                AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.getAdUnitForName(
                    adUnitName
                )?.revenue ?: 0.0

            if (adUnitName.lowercase(Locale.ROOT).contains("INTERSTITIAL".lowercase(Locale.ROOT))
                || adUnitName == "RV_BACKFILL"
            ) {
                cpm = multiplier1 * cpm
            }
            adUnitsAfterMultiply.add(cpm.toString())
        }

        Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: final adUnitNames: " + adUnitNames.contentToString())
        Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: final adUnitCPMs: " + adUnitsAfterMultiply)

        // A delay stays 0 unless reward flow, the splash screen switch and a positive reward value
        // are all set; only then does the break screen get requested.
        var showCallDelay = 0
        val splashScreenSwitch =
            AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds()
                .getSplashScreenSwitch()
        var rewardFlow =
            AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds()
                .getRewardFlowSwitch()
        val rewardValue =
            AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds().getRewardValue()
        val showCallDelayVal =
            AdmonSdk.SdkSingleton.instance.featureController.getScreenTransitionAds()
                .getShowCallDelayVal()
        Logger2.d("Feature:", "sta: showAnyPlacementAvailableNative: splashScreenSwitch: $splashScreenSwitch, rewardFlow: $rewardFlow, rewardValue: $rewardValue, showCallDelay: $showCallDelayVal")


        if (rewardFlow && splashScreenSwitch && rewardValue > 0) {
            showCallDelay = showCallDelayVal
            // Set before the listener call, so the flag is already true by the time the break
            // screen is requested.
            adBreakScreenVisible = true
            AdmonSdk.SdkSingleton.instance.featureListeners?.showScreenTransitionAdBreakScreen(
                showCallDelay,
                rewardValue,
                "SCREEN_TRANSITION"
            )
        }

        // Delayed path: the delay is in seconds, turned into milliseconds, and true is returned
        // right after scheduling, whatever the later show returns. The flag clears after the show
        // call or in the error callback.
        return if (showCallDelay > 0) {
            CoroutineLauncher.scheduleTask(
                {
                    AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.showAnyStaAvailable(adUnitNames)
                    adBreakScreenVisible = false
                },
                showCallDelay * 1000L,
                { error ->
                    adBreakScreenVisible = false
                    Logger2.e("Feature:", "sta, error while scheduling show call", error)
                }
            )
            true
        } else {
            // Immediate path: returns showAnyStaAvailable's result, and also() clears the flag
            // without changing that result.
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!.showAnyStaAvailable(adUnitNames).also { adBreakScreenVisible = false }
        }
    }
}
