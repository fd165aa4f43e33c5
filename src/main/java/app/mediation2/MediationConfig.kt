/*
 * Chooses, for each ad format, which experiment variant, user type and ordered list of mediation
 * ad unit IDs the session uses, and writes the results into the shared mediationData on
 * SdkSingleton.instance. updateConfig parses this client's entry of the "maxAds" runtime array
 * into adConfigs, then picks the variants and checks them against the build. updateSessionConfig
 * then sets user types from eligibility, resolves ad unit lists, and clears adConfigs. Each ad
 * unit resolver falls back from a type-specific config to the variant's default config, then to
 * built-in keys. The result may then be replaced by an automation override and cut down by the
 * limited-ad-types phase.
 */
package app.mediation2

import ad.bridge.AutomationManager
import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import ad.util.Logger2
import app.ads.AdConfig
import app.eligibility.UserEligibility
import app.health.ConfigHealth
import app.json.JsonUtils
import app.admon2.AdmonSdk.SdkSingleton
import kotlinx.serialization.json.JsonArray
import kotlin.math.min

/**
 * Holds no state of its own beyond adConfigs. Every result is written to
 * SdkSingleton.instance.mediation.mediationData and read back through userConfig and adUnitConfig,
 * so the order in which the update methods run decides what each later step sees.
 */
class MediationConfig {
    @JvmField
    var adConfigs: AdConfig? = AdConfig()

    /**
     * The five ad unit properties read the current lists from the singleton's adUnitConfig on each
     * access; nothing in this class caches them.
     */
    val bannerAdUnit: List<String>
        get() = SdkSingleton.instance.mediation.mediationData.adUnitConfig.bannerAdUnit

    val interstitialAdUnit: List<String>
        get() = SdkSingleton.instance.mediation.mediationData.adUnitConfig.interstitialAdUnit

    val videoAdUnit: List<String>
        get() = SdkSingleton.instance.mediation.mediationData.adUnitConfig.videoAdUnit

    val appOpenAdUnit: List<String>
        get() = SdkSingleton.instance.mediation.mediationData.adUnitConfig.appOpenAdUnit

    val rvBackfillAdUnit: List<String>
        get() = SdkSingleton.instance.mediation.mediationData.adUnitConfig.rvBackfillAdUnit

    /**
     * The variant getters likewise read live values from userConfig. 0 is the value
     * updateUserVariant falls back to when a variant's build requirement is not met.
     */
    val bannerVariant: Int
        get() = SdkSingleton.instance.mediation.mediationData.userConfig.bannerVariant
    val interstitialVariant: Int
        get() = SdkSingleton.instance.mediation.mediationData.userConfig.interstitialVariant
    val videoVariant: Int
        get() = SdkSingleton.instance.mediation.mediationData.userConfig.videoVariant

    /**
     * Only the base-default type exists for app open, so there is no order walk. A user who is not
     * base-default eligible keeps whatever appOpenUserType was already stored, since nothing here
     * resets it.
     */
    fun checkAndUpdateAppOpenUserType(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateAppOpenUserType")
        val instance = SdkSingleton.instance
        val eligibleAOTestVariant = instance.mediation.mediationData.userConfig.appOpenVariant
        // getOrder gives the '^'-separated user type order string for the variant; for app open it
        // serves only as a gate.
        val variantConfig = adConfigs!!.appOpenConfig.getOrder(eligibleAOTestVariant)

        // With no valid order string for this variant, the stored user type is left untouched.
        if (!AdUtils.isValidString(variantConfig)) return

        val variantMinBuild = adConfigs!!.appOpenConfig.getBuildNum(eligibleAOTestVariant)
        val baseDefaultEligibilityV2 =
            userEligibility.getBaseDefaultEligibility(eligibleAOTestVariant, variantMinBuild)
        if (baseDefaultEligibilityV2) {
            instance.mediation.mediationData.appOpenUserType = "bd"
        }
    }

    /**
     * Sets bannerUserType in two stages. Base-default eligibility wins outright, upgraded to
     * "bd_dt" when the DT build check also passes. Otherwise the variant's '^'-separated order is
     * walked, and entries whose eligibility check passes write their type.
     * updateBannerAdUnitConfig later maps the type to a config and may step it back down if that
     * config is missing.
     */
    fun checkAndUpdateBannerUserType(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateBannerUserType")
        val instance = SdkSingleton.instance
        val eligibleBannerTestVariant = instance.mediation.mediationData.userConfig.bannerVariant
        val variantConfig = adConfigs!!.bannerConfig.getOrder(eligibleBannerTestVariant)

        if (!AdUtils.isValidString(variantConfig)) return

        val variantMinBuild = adConfigs!!.bannerConfig.getBuildNum(eligibleBannerTestVariant)
        val baseDefaultEligibilityV2 =
            userEligibility.getBaseDefaultEligibility(eligibleBannerTestVariant, variantMinBuild)

        // Base default short-circuits the order walk: "bd" is written first, replaced by "bd_dt"
        // only if DT build eligibility also holds, and then the method returns.
        if (baseDefaultEligibilityV2) {
            instance.mediation.mediationData.bannerUserType = "bd"
            val baseDefaultDTBuild =
                userEligibility.getDTBuildBannerEligibility(eligibleBannerTestVariant)
            if (baseDefaultDTBuild) {
                instance.mediation.mediationData.bannerUserType = "bd_dt"
            }
            return
        }
        // Kotlin's split keeps trailing empty strings, so dropLastWhile trims them: "ec^pc^" gives
        // ["ec", "pc"]. The '^' is escaped because the separator is given as a regex.
        for (userType in
        variantConfig!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // Entries not listed, such as "d", match no branch and leave the type as it is. The
            // combined types "ec_dt" and "pc_dt" need both their cohort check and the DT build
            // check.
            when (userType) {
                "ec" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortBannerEligibility(eligibleBannerTestVariant)
                    if (ecEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.bannerUserType = "ec"
                    }
                }

                "pc" -> {
                    // The price ceiling check is read as a property and takes no variant, unlike
                    // the other banner checks.
                    val pcEligibilityV2 = userEligibility.priceCeilingBannerEligibility
                    if (pcEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.bannerUserType = "pc"
                    }
                }

                "d_dt" -> {
                    val dtBuildEligibilityV2 =
                        userEligibility.getDTBuildBannerEligibility(eligibleBannerTestVariant)
                    if (dtBuildEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.bannerUserType = "d_dt"
                    }
                }

                "ec_dt" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortBannerEligibility(eligibleBannerTestVariant)
                    if (ecEligibilityV2 &&
                        userEligibility.getDTBuildBannerEligibility(eligibleBannerTestVariant)
                    ) {
                        SdkSingleton.instance.mediation.mediationData.bannerUserType = "ec_dt"
                    }
                }

                "pc_dt" -> {
                    val pcEligibilityV2 = userEligibility.priceCeilingBannerEligibility
                    if (pcEligibilityV2 &&
                        userEligibility.getDTBuildBannerEligibility(eligibleBannerTestVariant)
                    ) {
                        SdkSingleton.instance.mediation.mediationData.bannerUserType = "pc_dt"
                    }
                }
            }
            // The walk stops after the first entry for which userConfig.bannerUserType reads as
            // something other than "d". If it already reads non-"d" before the walk, only the
            // first entry is tried. Example: with order "pc^ec", a user eligible for both gets
            // "pc" and "ec" is never checked, provided this read reflects the write made above.
            if (SdkSingleton.instance.mediation.mediationData.userConfig.bannerUserType != "d") break
        }
    }

    /**
     * Same two-stage scheme as the banner method, using the interstitial eligibility checks.
     * Entries may carry a '.' suffix, and only "ec", "d_dt" and "ec_dt" are recognised, so a "pc"
     * entry leaves the type unchanged.
     */
    fun checkAndUpdateInterstitialUserType(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateInterstitialUserType")
        val instance = SdkSingleton.instance
        val eligibleInterstitialTestVariant =
            instance.mediation.mediationData.userConfig.interstitialVariant
        val variantConfig = adConfigs!!.interstitialConfig.getOrder(eligibleInterstitialTestVariant)

        if (!AdUtils.isValidString(variantConfig)) return

        val variantMinBuild =
            adConfigs!!.interstitialConfig.getBuildNum(eligibleInterstitialTestVariant)
        val baseDefaultEligibilityV2 =
            userEligibility.getBaseDefaultEligibility(
                eligibleInterstitialTestVariant,
                variantMinBuild
            )

        if (baseDefaultEligibilityV2) {
            instance.mediation.mediationData.interstitialUserType = "bd"
            val baseDefaultDTBuild =
                userEligibility.getDTBuildInterstitialEligibility(
                    eligibleInterstitialTestVariant
                )

            if (baseDefaultDTBuild) {
                instance.mediation.mediationData.interstitialUserType = "bd_dt"
            }
            return
        }
        for (userType in
        variantConfig!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // Only the part before the first '.' names the type: "ec_dt.2" gives "ec_dt".
            val type =
                userType.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]
            // Entries whose prefix is not a valid string skip both the when and the break check
            // below.
            if (!AdUtils.isValidString(type)) continue
            when (type) {
                "ec" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortInterstitialEligibility(
                            eligibleInterstitialTestVariant
                        )
                    if (ecEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.interstitialUserType = "ec"
                    }
                }

                "d_dt" -> {
                    val dtBuildEligibilityV2 =
                        userEligibility.getDTBuildInterstitialEligibility(
                            eligibleInterstitialTestVariant
                        )
                    if (dtBuildEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.interstitialUserType = "d_dt"
                    }
                }

                "ec_dt" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortInterstitialEligibility(
                            eligibleInterstitialTestVariant
                        )
                    if (ecEligibilityV2 &&
                        userEligibility.getDTBuildInterstitialEligibility(
                            eligibleInterstitialTestVariant
                        )
                    ) {
                        SdkSingleton.instance.mediation.mediationData.interstitialUserType = "ec_dt"
                    }
                }
            }
            // As in the banner walk, the first entry that leaves interstitialUserType reading as
            // something other than "d" ends the loop.
            if (SdkSingleton.instance.mediation.mediationData.userConfig.interstitialUserType != "d") break
        }
    }

    /**
     * Video follows the banner scheme without a price-ceiling type. Base default (optionally
     * upgraded to "bd_dt") wins; otherwise the order entries "ec", "d_dt" and "ec_dt" are tried in
     * turn.
     */
    fun checkAndUpdateVideoUserType(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateVideoUserType")
        val instance = SdkSingleton.instance
        val eligibleVideoTestVariant = instance.mediation.mediationData.userConfig.videoVariant
        val variantConfig = adConfigs!!.videoConfig.getOrder(eligibleVideoTestVariant)

        if (!AdUtils.isValidString(variantConfig)) return

        val variantMinBuild = adConfigs!!.videoConfig.getBuildNum(eligibleVideoTestVariant)
        val baseDefaultEligibilityV2 =
            userEligibility.getBaseDefaultEligibility(eligibleVideoTestVariant, variantMinBuild)

        if (baseDefaultEligibilityV2) {
            instance.mediation.mediationData.videoUserType = "bd"
            val baseDefaultDTBuild =
                userEligibility.getDTBuildVideoEligibility(eligibleVideoTestVariant)
            if (baseDefaultDTBuild) {
                instance.mediation.mediationData.videoUserType = "bd_dt"
            }
            return
        }
        // Entries are matched whole here, with no '.' suffix stripping as in the interstitial
        // walk, so "ec.1" matches nothing.
        for (userType in
        variantConfig!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            when (userType) {
                "ec" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortVideoEligibility(eligibleVideoTestVariant)
                    if (ecEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.videoUserType = "ec"
                    }
                }

                "d_dt" -> {
                    val dtBuildEligibilityV2 =
                        userEligibility.getDTBuildVideoEligibility(eligibleVideoTestVariant)
                    if (dtBuildEligibilityV2) {
                        SdkSingleton.instance.mediation.mediationData.videoUserType = "d_dt"
                    }
                }

                "ec_dt" -> {
                    val ecEligibilityV2 =
                        userEligibility.getEarlyCohortVideoEligibility(eligibleVideoTestVariant)
                    if (ecEligibilityV2 &&
                        userEligibility.getDTBuildVideoEligibility(eligibleVideoTestVariant)
                    ) {
                        SdkSingleton.instance.mediation.mediationData.videoUserType = "ec_dt"
                    }
                }
            }
            // Stops once videoUserType reads as something other than "d".
            // updateRvBackfillAdUnitConfig also keys its config choice off this value.
            if (SdkSingleton.instance.mediation.mediationData.userConfig.videoUserType != "d") break
        }
    }

    /**
     * Each check reads its format's variant, so the variants must already be settled by
     * checkAndUpdateUserVariant. The checks must also run before updateAdUnitConfig, which maps
     * the resulting user types to ad unit lists.
     */
    fun checkAndUpdateUserType(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateUserType")
        checkAndUpdateBannerUserType(userEligibility)
        checkAndUpdateInterstitialUserType(userEligibility)
        checkAndUpdateVideoUserType(userEligibility)
        checkAndUpdateAppOpenUserType(userEligibility)
    }

    /**
     * Pulls each format's variant from its experiment key and logs it. updateUserVariant then
     * resets any variant whose build requirement this app build does not meet, so adConfigs must
     * already hold the parsed config.
     */
    fun checkAndUpdateUserVariant() {
        Logger2.d("Config:", "MediationConfig: checkAndUpdateUserVariant")
        val instance = SdkSingleton.instance
        instance.mediation.mediationData.bannerVariant =
            instance.admonConfig.getExperimentVariant("admon_banner_max")
        Logger2.d(
            "Feature:", "ABInfra: admon_banner_max: " +
                    instance.mediation.mediationData.userConfig.bannerVariant
        )

        instance.mediation.mediationData.interstitialVariant =
            instance.admonConfig.getExperimentVariant("admon_inter_max")
        Logger2.d(
            "Feature:", "ABInfra: admon_inter_max: " +
                    instance.mediation.mediationData.userConfig.interstitialVariant
        )

        instance.mediation.mediationData.videoVariant =
            instance.admonConfig.getExperimentVariant("admon_w2e_max")
        Logger2.d(
            "Feature:", "ABInfra: admon_w2e_max: " +
                    instance.mediation.mediationData.userConfig.videoVariant
        )

        instance.mediation.mediationData.appOpenVariant =
            instance.admonConfig.getExperimentVariant("admon_appopen_max")
        Logger2.d(
            "Feature:", "ABInfra: admon_appopen_max: " +
                    instance.mediation.mediationData.userConfig.appOpenVariant
        )

        // Runs last so the build check sees the variants just read from the experiments.
        updateUserVariant()
    }

    /**
     * Banner and interstitial take eligibility for their multi-unit counts. Rv backfill runs
     * before video, so it sees videoUserType as set by checkAndUpdateVideoUserType, before any
     * step-down that updateVideoAdUnitConfig makes.
     */
    fun updateAdUnitConfig(userEligibility: UserEligibility) {
        Logger2.d("Config:", "MediationConfig: updateAdUnitConfig")
        updateBannerAdUnitConfig(userEligibility)
        updateInterstitialAdUnitConfig(userEligibility)
        updateRvBackfillAdUnitConfig()
        updateVideoAdUnitConfig()
        updateAppOpenAdUnitConfig()
    }

    /**
     * Resolves the app open list from one of three sources: the base-default config when the user
     * type is "bd", else the variant's default config, else the single built-in app open unit. It
     * then tracks, applies any automation override and trims to the phase limit.
     */
    fun updateAppOpenAdUnitConfig() {
        val instance = SdkSingleton.instance
        // With app open mediation disabled nothing is written, so appOpenAdUnit keeps its previous
        // value.
        if (!instance.admonConfig.mediationAppOpenEnabled()) return

        Logger2.d("Config:", "MediationConfig: updateAppOpenAdUnitConfig")

        val testVariant = instance.mediation.mediationData.userConfig.appOpenVariant
        var testConfig: List<String>? = null

        // Only "bd" has a dedicated app open config. validListOrNull turns an invalid list into
        // null so the default lookup below runs.
        if (instance.mediation.mediationData.userConfig.appOpenUserType == "bd") {
            testConfig = validListOrNull(adConfigs!!.appOpenConfig.getBaseDefaultConfig(testVariant))
        }
        if (testConfig == null) {
            testConfig = validListOrNull(adConfigs!!.appOpenConfig.getDefaultConfig(testVariant))
        }

        // Reached when the default config is also invalid. The one-element built-in list keeps
        // testConfig non-null for the !! uses below.
        if (!AdUtils.isValidList(testConfig)) {
            testConfig = ArrayList(listOf(AppKeyProvider.maxDefaultAppOpenAdUnit()))
        }

        // -1 keeps all ad units, otherwise only the first limitExposeCount are kept
        val limitExposeCount: Int
        if (instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = instance.featureController
                .limitedAdTypesInit.currentPhase
            // Phase mapping for app open: phase 4 and up hides all units (0). Phase 2 or 3, or
            // phase 1 with phase1Strength of at least 2, keeps one unit. Any other case keeps all
            // units (-1); for example, phase 1 with strength 1 gives -1.
            limitExposeCount =
                if (currentPhase >= 4) 0
                else if (currentPhase == 1 && instance.featureController.limitedAdTypesInit.phase1Strength >= 2) 1
                else if (currentPhase >= 2) 1
                else -1
        } else {
            limitExposeCount = -1
        }

        val trackO: String = instance.featureController.limitedAdTypesInit.trackO
        val trackS: String = instance.featureController.limitedAdTypesInit.trackS
        // Tracking keys pair a count with the variant. With limit 1, three units and variant 2,
        // keyShown is "1@2" and keyRest "2@2"; with limit -1 they are "-1@2" and "4@2".
        val keyShown = "" + limitExposeCount + "@" + testVariant
        val keyRest =
            "" + (testConfig!!.size - limitExposeCount) + "@" + testVariant

        instance.mediation.track(
            "ad_crashes_bounce",
            "app_open",
            "selective_de_init",
            trackO,
            keyShown,
            keyRest,
            trackS
        )

        // Under automation, a non-empty override list replaces the resolved config. This happens
        // after tracking, so the tracked keys describe the config before the override, and the
        // phase limit below still applies to the override.
        if (instance.isAutomationRunning) {
            Logger2.d("Automation:", "ab infra APP OPEN config = $testConfig")
            val adUnits = AutomationManager.instance.getAdUnitConfig(
                "APP_OPEN",
                false
            )
            if (!adUnits.isEmpty()) testConfig = adUnits
            Logger2.d("Automation:", "ab infra APP OPEN config after automation change = $testConfig")
        }

        // take(n) returns at most n items. A limit larger than the list keeps the whole list, and
        // a limit of 0 stores an empty list.
        if (limitExposeCount == -1) {
            instance.mediation.mediationData.appOpenAdUnit = testConfig!!
        } else {
            instance.mediation.mediationData.appOpenAdUnit = testConfig!!.take(limitExposeCount)
        }
    }

    /**
     * Maps bannerUserType to a config and steps the type down when that config is missing. It then
     * falls back to the default config and the built-in banner unit, tracks exposure counts,
     * applies any automation override and trims to the phase limit.
     */
    fun updateBannerAdUnitConfig(userEligibility: UserEligibility) {
        val instance = SdkSingleton.instance
        if (!instance.admonConfig.mediationBannerEnabled()) return

        Logger2.d("Config:", "MediationConfig: updateBannerAdUnitConfig")

        val testVariant = instance.mediation.mediationData.userConfig.bannerVariant
        val currentUser = instance.mediation.mediationData.userConfig.bannerUserType
        var testConfig: List<String>? = null

        // Each DT type first tries its DT config; if that is invalid, it drops to its base type
        // and that type's config, rewriting bannerUserType to match. Example: "pc_dt" with no
        // valid PriceCeilingDT list becomes "pc". If the PriceCeiling list is invalid too, the
        // block below turns it into "d".
        when (currentUser) {
            "ec", "ec_dt"
                -> {
                if (currentUser == "ec_dt") {
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getEarlyCohortDTConfig(testVariant))
                }
                if (testConfig == null) {
                    instance.mediation.mediationData.bannerUserType = "ec"
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getEarlyCohortConfig(testVariant))
                }
            }

            "bd", "bd_dt"
                -> {
                if (currentUser == "bd_dt") {
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getBaseDefaultDTConfig(testVariant))
                }
                if (testConfig == null) {
                    instance.mediation.mediationData.bannerUserType = "bd"
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getBaseDefaultConfig(testVariant))
                }
            }

            "pc", "pc_dt"
                -> {
                if (currentUser == "pc_dt") {
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getPriceCeilingDTConfig(testVariant))
                }
                if (testConfig == null) {
                    instance.mediation.mediationData.bannerUserType = "pc"
                    testConfig =
                        validListOrNull(adConfigs!!.bannerConfig.getPriceCeilingConfig(testVariant))
                }
            }

            "d_dt" -> {
                testConfig = validListOrNull(adConfigs!!.bannerConfig.getDefaultDTConfig(testVariant))
            }
        }
        // Also catches user types with no branch above, including "d" itself. The type is set to
        // "d" because the default config is what gets tried.
        if (testConfig == null) {
            instance.mediation.mediationData.bannerUserType = "d"
            testConfig = validListOrNull(adConfigs!!.bannerConfig.getDefaultConfig(testVariant))
        }
        // If even the default list is invalid, the built-in banner unit is used while the type
        // stays "d".
        if (!AdUtils.isValidList(testConfig)) {
            testConfig = ArrayList(listOf(AppKeyProvider.maxDefaultBannerAdUnit()))
        }

        // -1 keeps all ad units, otherwise only the first limitExposeCount are kept
        val limitExposeCount: Int
        if (instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = instance.featureController
                .limitedAdTypesInit.currentPhase
            // Banner limits are stricter than app open and ignore phase1Strength: phase 3 and up
            // keeps no units, and phases 1 and 2 keep one.
            limitExposeCount =
                if (currentPhase >= 3) 0
                else if (currentPhase >= 1) 1
                else -1
        } else {
            limitExposeCount = -1
        }

        var allowedExposureCount: Int
        var blockedExposeCount: Int
        // These two counts only feed the tracking keys; the stored list is cut by limitExposeCount
        // alone. Example with multi-banner eligibility, 4 units, max 2 and limit 1: allowed is 1
        // and blocked is min(4,2)-1 = 1. With limit -1 and the same counts, allowed is -1 and
        // blocked is 3.
        if (userEligibility.multipleBannerEligibility) {
            allowedExposureCount =
                min(limitExposeCount, userEligibility.multipleBannerMaxAdUnitCount)
            blockedExposeCount = min(
                testConfig!!.size,
                userEligibility.multipleBannerMaxAdUnitCount
            ) - allowedExposureCount
        } else {
            // Single-banner users count at most one unit. Limit 1 gives 1 shown and 0 blocked,
            // limit 0 gives 0 and 1, and limit -1 gives -1 and 2.
            allowedExposureCount = min(limitExposeCount, 1)
            blockedExposeCount = 1 - allowedExposureCount
        }

        val trackO: String = instance.featureController.limitedAdTypesInit.trackO
        val trackS: String = instance.featureController.limitedAdTypesInit.trackS
        val keyShown = "" + allowedExposureCount + "@" + testVariant
        val keyRest = "" + blockedExposeCount + "@" + testVariant
        instance.mediation.track(
            "ad_crashes_bounce",
            "banner",
            "selective_de_init",
            trackO,
            keyShown,
            keyRest,
            trackS
        )

        // The multi-banner flag is passed to the automation lookup. As in the other resolvers, an
        // empty result leaves the resolved config in place.
        if (instance.isAutomationRunning) {
            Logger2.d("Automation:", "ab infra banner config = $testConfig")
            val adUnits = AutomationManager.instance
                .getAdUnitConfig(
                    "BANNER",
                    userEligibility.multipleBannerEligibility
                )
            if (!adUnits.isEmpty()) testConfig = adUnits
            Logger2.d("Automation:", "ab infra banner config after automation change = $testConfig")
        }

        // -1 stores the full list, 0 stores an empty list and 1 stores only the first unit.
        if (limitExposeCount == -1) {
            instance.mediation.mediationData.bannerAdUnit = testConfig!!
        } else {
            instance.mediation.mediationData.bannerAdUnit = testConfig!!.take(limitExposeCount)
        }
    }

    /**
     * Same flow as the banner resolver, using the interstitial config getters and the app open
     * phase mapping. ITCachingV3 eligibility plays the multi-unit role in the tracked counts.
     */
    fun updateInterstitialAdUnitConfig(userEligibility: UserEligibility) {
        val instance = SdkSingleton.instance
        if (!instance.admonConfig.mediationInterstitialEnabled()) return

        Logger2.d("Config:", "MediationConfig: updateInterstitialAdUnitConfig")

        val testVariant = instance.mediation.mediationData.userConfig.interstitialVariant
        val currentUser = instance.mediation.mediationData.userConfig.interstitialUserType
        var testConfig: List<String>? = null

        // Fallbacks mirror the banner method: "ec_dt" drops to "ec", "bd_dt" to "bd" and "pc_dt"
        // to "pc", each rewriting interstitialUserType. "d_dt" goes straight to the default block.
        when (currentUser) {
            "ec", "ec_dt"
                -> {
                if (currentUser == "ec_dt") testConfig =
                    validListOrNull(adConfigs!!.interstitialConfig.getItEarlyCohortDTConfig(testVariant))

                if (testConfig == null) {
                    instance.mediation.mediationData.interstitialUserType = "ec"
                    testConfig =
                        validListOrNull(adConfigs!!.interstitialConfig.getItEarlyCohortConfig(testVariant))
                }
            }

            "bd", "bd_dt"
                -> {
                if (currentUser == "bd_dt") testConfig =
                    validListOrNull(adConfigs!!.interstitialConfig.getItBaseDefaultDTConfig(testVariant))

                if (testConfig == null) {
                    instance.mediation.mediationData.interstitialUserType = "bd"
                    testConfig =
                        validListOrNull(adConfigs!!.interstitialConfig.getItBaseDefaultConfig(testVariant))
                }
            }

            "pc", "pc_dt"
                -> {
                if (currentUser == "pc_dt") testConfig =
                    validListOrNull(adConfigs!!.interstitialConfig.getItPriceCeilingDTConfig(testVariant))
                if (testConfig == null) {
                    instance.mediation.mediationData.interstitialUserType = "pc"
                    testConfig =
                        validListOrNull(adConfigs!!.interstitialConfig.getItPriceCeilingConfig(testVariant))
                }
            }

            "d_dt" -> {
                testConfig =
                    validListOrNull(adConfigs!!.interstitialConfig.getItDefaultDTConfig(testVariant))
            }
        }

        // The default block sets the type to "d" whenever no earlier config was valid, including
        // for unmatched types.
        if (testConfig == null) {
            instance.mediation.mediationData.interstitialUserType = "d"
            testConfig = validListOrNull(adConfigs!!.interstitialConfig.getItDefaultConfig(testVariant))
        }

        if (!AdUtils.isValidList(testConfig)) {
            testConfig = ArrayList(listOf(AppKeyProvider.maxDefaultInterstitialAdUnit()))
        }

        // -1 keeps all ad units, otherwise only the first limitExposeCount are kept
        val limitExposeCount: Int
        if (instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = instance.featureController
                .limitedAdTypesInit.currentPhase
            // Same mapping as app open: 0 from phase 4; 1 for phases 2 and 3, or phase 1 with
            // phase1Strength of at least 2; otherwise -1.
            limitExposeCount =
                if (currentPhase >= 4) 0
                else if (currentPhase == 1 && instance.featureController.limitedAdTypesInit.phase1Strength >= 2) 1
                else if (currentPhase >= 2) 1
                else -1
        } else {
            limitExposeCount = -1
        }

        var allowedExposureCount: Int
        var blockedExposeCount: Int
        // Example with ITCachingV3 eligibility, max count 3, 5 units and limit 1: shown is 1 and
        // blocked is min(5,3)-1 = 2. These values only reach tracking.
        if (userEligibility.ITCachingV3Eligibility) {
            allowedExposureCount = min(limitExposeCount, userEligibility.ITCachingV3MaxAdUnitCount)
            blockedExposeCount = min(
                testConfig!!.size,
                userEligibility.ITCachingV3MaxAdUnitCount
            ) - allowedExposureCount
        } else {
            allowedExposureCount = min(limitExposeCount, 1)
            blockedExposeCount = 1 - allowedExposureCount
        }

        val trackO: String = instance.featureController.limitedAdTypesInit.trackO
        val trackS: String = instance.featureController.limitedAdTypesInit.trackS
        val keyShown = "" + allowedExposureCount + "@" + testVariant
        val keyRest = "" + blockedExposeCount + "@" + testVariant
        instance.mediation.track(
            "ad_crashes_bounce",
            "interstitial",
            "selective_de_init",
            trackO,
            keyShown,
            keyRest,
            trackS
        )

        // The ITCachingV3 flag goes to the automation lookup the way the multi-banner flag does
        // for banners.
        if (instance.isAutomationRunning) {
            Logger2.d("Automation:", "ab infra inter config = $testConfig")
            val adUnits = AutomationManager.instance.getAdUnitConfig(
                "INTERSTITIAL",
                userEligibility.ITCachingV3Eligibility
            )
            if (!adUnits.isEmpty()) testConfig = adUnits
            Logger2.d("Automation:", "ab infra inter config after automation change = $testConfig")
        }

        if (limitExposeCount == -1) {
            instance.mediation.mediationData.interstitialAdUnit = testConfig!!
        } else {
            instance.mediation.mediationData.interstitialAdUnit = testConfig!!.take(
                limitExposeCount
            )
        }
    }

    /**
     * Parses only this client's entry: the array is indexed by applicationData.clientId and used
     * only when it has more than clientId entries. Example: an array of 3 entries with clientId 2
     * parses entry 2, while clientId 3 leaves adConfigs as it was.
     */
    fun updateMaxConfig(jsonArray: JsonArray?) {
        Logger2.d("Config:", "MediationConfig: updateMaxConfig")
        try {
            if (AdUtils.isValidJSONArray(jsonArray) && jsonArray!!.size > SdkSingleton.instance.applicationData.clientId) {
                adConfigs!!.parseJson(
                    JsonUtils.getJsonObject(
                        jsonArray[SdkSingleton.instance.applicationData.clientId]
                    )
                )
            }
        } catch (ex: Exception) {
            // Indexing and parsing exceptions are logged and not rethrown, so updateConfig still
            // goes on to variant selection.
            Logger2.e("Config:", "MediationConfig: Could not parse client config", ex)
        }
    }

    /**
     * Resolves the rewarded-video backfill list from the interstitial config's Rvb getters. It is
     * keyed by the video variant and video user type, but gated by the interstitial enable flag
     * rather than the rewarded one.
     */
    fun updateRvBackfillAdUnitConfig() {
        val instance = SdkSingleton.instance
        if (!instance.admonConfig.mediationInterstitialEnabled()) return

        Logger2.d("Config:", "MediationConfig: updateRvBackfillAdUnitConfig")

        val testVariant = instance.mediation.mediationData.userConfig.videoVariant
        val currentUser = instance.mediation.mediationData.userConfig.videoUserType
        var testConfig: List<String>? = null

        // Unlike the other resolvers, this one never rewrites a user type and has no price-ceiling
        // branch. It reads videoUserType before updateVideoAdUnitConfig can step it down.
        when (currentUser) {
            "ec", "ec_dt"
                -> {
                if (currentUser == "ec_dt")
                    testConfig = validListOrNull(
                        adConfigs!!.interstitialConfig.getRvbEarlyCohortDTConfig(testVariant)
                    )
                if (testConfig == null) {
                    testConfig = validListOrNull(
                        adConfigs!!.interstitialConfig.getRvbEarlyCohortConfig(testVariant)
                    )
                }
            }

            "bd", "bd_dt"
                -> {
                if (currentUser == "bd_dt")
                    testConfig = validListOrNull(
                        adConfigs!!.interstitialConfig.getRvbBaseDefaultDTConfig(testVariant)
                    )
                if (testConfig == null) {
                    testConfig = validListOrNull(
                        adConfigs!!.interstitialConfig.getRvbBaseDefaultConfig(testVariant)
                    )
                }
            }

            "d_dt" -> {
                testConfig = validListOrNull(
                    adConfigs!!.interstitialConfig.getRvbDefaultDTConfig(testVariant)
                )
            }
        }

        // Any type without a valid specific list, including "d", falls back to the default Rvb
        // config and then to the built-in backfill unit.
        if (testConfig == null)
            testConfig = validListOrNull(adConfigs!!.interstitialConfig.getRvbDefaultConfig(testVariant))

        if (!AdUtils.isValidList(testConfig))
            testConfig = ArrayList(listOf(AppKeyProvider.maxDefaultRvBackfillAdUnit()))

        // -1 keeps all ad units, otherwise only the first limitExposeCount are kept
        val limitExposeCount: Int
        if (instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = instance.featureController
                .limitedAdTypesInit.currentPhase
            // Backfill is either fully shown or fully hidden. Phase 1 with phase1Strength of at
            // least 3, or any phase from 2, gives 0 and an empty list; otherwise -1 keeps all
            // units.
            limitExposeCount =
                if (currentPhase == 1 && instance.featureController.limitedAdTypesInit.phase1Strength >= 3) 0
                else if (currentPhase >= 2) 0
                else -1
        } else {
            limitExposeCount = -1
        }

        // Backfill records no tracking event before the override, unlike the other formats.
        if (instance.isAutomationRunning) {
            Logger2.d("Automation:", "ab infra rv backfill config = $testConfig")
            val adUnits = AutomationManager.instance.getAdUnitConfig(
                "RV_BACKFILL",
                false
            )
            if (!adUnits.isEmpty()) testConfig = adUnits
            Logger2.d("Automation:", "ab infra rv backfill config after automation change = $testConfig")
        }

        if (limitExposeCount == -1) {
            instance.mediation.mediationData.rvBackfillAdUnit = testConfig!!
        } else {
            instance.mediation.mediationData.rvBackfillAdUnit = testConfig!!.take(limitExposeCount)
        }
    }

    /**
     * Drops a format's variant back to 0 when the variant is positive and its config gives a
     * minimum build of -1 or one newer than the running build. Example: variant 3 with minimum
     * build 500 on build 480 becomes 0, while variant 3 with minimum 480 on build 480 stays.
     * Variant 0 is never changed.
     */
    fun updateUserVariant() {
        Logger2.d("Config:", "MediationConfig: updateUserVariant")
        val instance = SdkSingleton.instance
        val buildAppCode = instance.applicationData.buildNumber

        var testVariant = instance.mediation.mediationData.userConfig.bannerVariant
        var varMinBuild = adConfigs!!.bannerConfig.getBuildNum(testVariant)
        Logger2.d("Feature:", "Banner: VarMinBuild: $varMinBuild , BuildNumber: $buildAppCode")
        // A minimum build of -1 resets the variant as well, so a positive variant survives only
        // when the config gives a build number at or below the running one.
        if (testVariant > 0 && (varMinBuild == -1 || varMinBuild > buildAppCode)) {
            instance.mediation.mediationData.bannerVariant = 0
        }

        testVariant = instance.mediation.mediationData.userConfig.interstitialVariant
        varMinBuild = adConfigs!!.interstitialConfig.getBuildNum(testVariant)
        Logger2.d("Feature:", "Interstitial: VarMinBuild: $varMinBuild , BuildNumber: $buildAppCode")
        if (testVariant > 0 && (varMinBuild == -1 || varMinBuild > buildAppCode)) {
            instance.mediation.mediationData.interstitialVariant = 0
        }

        testVariant = instance.mediation.mediationData.userConfig.videoVariant
        varMinBuild = adConfigs!!.videoConfig.getBuildNum(testVariant)
        Logger2.d("Feature:", "Rewarded: VarMinBuild: $varMinBuild , BuildNumber: $buildAppCode")
        if (testVariant > 0 && (varMinBuild == -1 || varMinBuild > buildAppCode)) {
            instance.mediation.mediationData.videoVariant = 0
        }

        testVariant = instance.mediation.mediationData.userConfig.appOpenVariant
        varMinBuild = adConfigs!!.appOpenConfig.getBuildNum(testVariant)
        Logger2.d("Feature:", "AppOpen: VarMinBuild: $varMinBuild , BuildNumber: $buildAppCode")
        if (testVariant > 0 && (varMinBuild == -1 || varMinBuild > buildAppCode)) {
            instance.mediation.mediationData.appOpenVariant = 0
        }
    }

    /**
     * Resolves the rewarded video list like the banner resolver, but without a price-ceiling
     * branch. It has two built-in fallback units and a phase limit that never hides all units.
     */
    fun updateVideoAdUnitConfig() {
        val instance = SdkSingleton.instance
        if (!instance.admonConfig.mediationRewardedVideoEnabled()) return

        Logger2.d("Config:", "MediationConfig: updateVideoAdUnitConfig")

        val testVariant = instance.mediation.mediationData.userConfig.videoVariant
        val currentUser = instance.mediation.mediationData.userConfig.videoUserType
        var testConfig: List<String>? = null

        // "ec_dt" and "bd_dt" step down to "ec" and "bd" when their DT lists are invalid. "d_dt"
        // falls to the default block, which sets "d".
        when (currentUser) {
            "ec", "ec_dt"
                -> {
                if (currentUser == "ec_dt")
                    testConfig =
                        validListOrNull(adConfigs!!.videoConfig.getEarlyCohortDTConfig(testVariant))
                if (testConfig == null) {
                    instance.mediation.mediationData.videoUserType = "ec"
                    testConfig = validListOrNull(adConfigs!!.videoConfig.getEarlyCohortConfig(testVariant))
                }
            }

            "bd", "bd_dt"
                -> {
                if (currentUser == "bd_dt")
                    testConfig =
                        validListOrNull(adConfigs!!.videoConfig.getBaseDefaultDTConfig(testVariant))
                if (testConfig == null) {
                    instance.mediation.mediationData.videoUserType = "bd"
                    testConfig = validListOrNull(adConfigs!!.videoConfig.getBaseDefaultConfig(testVariant))
                }
            }

            "d_dt" -> {
                testConfig =
                    validListOrNull(adConfigs!!.videoConfig.getDefaultDTConfig(testVariant))
            }
        }

        if (testConfig == null) {
            instance.mediation.mediationData.videoUserType = "d"
            testConfig = validListOrNull(adConfigs!!.videoConfig.getDefaultConfig(testVariant))
        }

        // The built-in fallback has two units, so when the limit is 1 only the first is kept.
        if (!AdUtils.isValidList(testConfig)) {
            testConfig = listOf(
                AppKeyProvider.maxDefaultRewardedVideo1AdUnit(),
                AppKeyProvider.maxDefaultRewardedVideo2AdUnit()
            )
        }

        // -1 keeps all ad units, otherwise only the first limitExposeCount are kept
        val limitExposeCount: Int
        if (instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = instance.featureController
                .limitedAdTypesInit.currentPhase
            // The limit is only ever 1 or -1. One unit is kept from phase 2 on, or in phase 1 with
            // phase1Strength of at least 2; all units are kept otherwise.
            limitExposeCount =
                if (currentPhase == 1 && instance.featureController.limitedAdTypesInit.phase1Strength >= 2) 1
                else if (currentPhase >= 2) 1
                else -1
        } else {
            limitExposeCount = -1
        }

        val trackO: String = instance.featureController.limitedAdTypesInit.trackO
        val trackS: String = instance.featureController.limitedAdTypesInit.trackS
        val keyShown = "" + limitExposeCount + "@" + testVariant
        // Same key scheme as app open: with limit -1, the two built-in units and variant 1,
        // keyShown is "-1@1" and keyRest "3@1".
        val keyRest = "" + (testConfig!!.size - limitExposeCount) + "@" + testVariant
        instance.mediation.track("ad_crashes_bounce", "w2e", "selective_de_init", trackO, keyShown, keyRest, trackS)

        // The override is looked up under "VIDEO_1", and a non-empty result replaces the whole
        // list before trimming.
        if (instance.isAutomationRunning) {
            Logger2.d("Automation:", "ab infra video config = $testConfig")
            val adUnits = AutomationManager.instance.getAdUnitConfig(
                "VIDEO_1",
                false
            )
            if (!adUnits.isEmpty()) testConfig = adUnits
            Logger2.d("Automation:", "ab infra video config after automation change = $testConfig")
        }

        if (limitExposeCount == -1) instance.mediation.mediationData.videoAdUnit = testConfig!!
        else
            instance.mediation.mediationData.videoAdUnit = testConfig!!.take(limitExposeCount)
    }

    // Returns the list only when it is a valid list, otherwise null
    fun validListOrNull(list: List<String>?): List<String>? {
        // Lets each resolver chain its lookups with plain == null checks. The isValidList check
        // after the default lookup then only has to catch a null from that last lookup.
        return if (!AdUtils.isValidList(list)) null else list
    }

    /**
     * Parses first so that the build checks in updateUserVariant use the freshly parsed adConfigs,
     * then picks the variants.
     */
    fun updateConfig(configDownloadManager: ConfigDownloadManager) {
        Logger2.d("Config:", "MediationConfig: updateConfig")
        val adsJsonArray = configDownloadManager.getRuntimeArray("maxAds")

        updateMaxConfig(adsJsonArray)
        checkAndUpdateUserVariant()
    }

    /**
     * Runs the per-session steps in dependency order: user types from eligibility first, then ad
     * unit lists from those types. A null eligibility skips everything, including the clearing of
     * adConfigs.
     */
    fun updateSessionConfig(userEligibility: UserEligibility?) {
        if (userEligibility == null) return
        checkAndUpdateUserType(userEligibility)
        updateAdUnitConfig(userEligibility)

        val instance = SdkSingleton.instance
        Logger2.d(
            "Config:", "MediationConfig: Config Selected: bannerVariant: " +
                    instance.mediation.mediationData.userConfig.bannerVariant + ", bannerUserType: " +
                    instance.mediation.mediationData.userConfig.bannerUserType
        )
        Logger2.d(
            "Config:", "MediationConfig: Config Selected: interstitialVariant: " +
                    instance.mediation.mediationData.userConfig.interstitialVariant +
                    ", interstitialUserType: " +
                    instance.mediation.mediationData.userConfig.interstitialUserType
        )
        Logger2.d(
            "Config:", "MediationConfig: Config Selected: videoVariant: " +
                    instance.mediation.mediationData.userConfig.videoVariant + ", videoUserType: " +
                    instance.mediation.mediationData.userConfig.videoUserType
        )

        Logger2.d(
            "Config:", "MediationConfig: Config Selected: appOpenVariant: " +
                    instance.mediation.mediationData.userConfig.appOpenVariant + ", appOpenUserType: " +
                    instance.mediation.mediationData.userConfig.appOpenUserType
        )

        // Drops the parsed config once the lists are resolved. From here, any method that
        // dereferences adConfigs!! throws NullPointerException until the field is assigned again,
        // so it must be reset before another updateConfig or updateSessionConfig.
        adConfigs = null

        // Receives the final userConfig, after all variants and user types for this session have
        // been written.
        ConfigHealth.checkConfigOpted(instance.mediation.mediationData.userConfig)
    }
}
