package ads.max.feature

import ad.util.Logger2
import ads.max.feature.MaxFeatureRuntime.int
import app.admon2.AdmonSdk
import app.eligibility.UserEligibility
import screentransition.ScreenTransitionAdController

/**
 * The MAX features of single mediation and the user eligibility the MAX config asks for. The MAX
 * controller owns one; initialize() runs before the session config picks the ad units
 * (AdmonMediation.initialize), so the eligibility below is final by then.
 *
 * Early cohort users are those within their first days since install: the runtime
 * "admon_early_cohort" {"banner": 3, "interstitial": 3, "video": 3} gives the days per format
 * (no early cohort without it). DT build users run a DT build with the DT build feature on.
 *
 * @param maxLoadedInterstitialCpm the best CPM among the loaded interstitial units.
 */
class MaxFeatureController(maxLoadedInterstitialCpm: () -> Double) : UserEligibility {
    val itCachingV3 = ItCachingV3(maxLoadedInterstitialCpm)
    val multipleBanner = MultipleBanner()
    val priceCeilingBanner = PriceCeilingBanner()
    val confirmedClick = ConfirmedClick()
    val surfacingAppOpen = SurfacingAppOpen()

    /** Chooses and shows the screen transition ad. */
    private val mediationStaHandler = ScreenTransitionAdController()

    private var earlyCohortBannerDays = -1
    private var earlyCohortInterstitialDays = -1
    private var earlyCohortVideoDays = -1

    fun getMediationStaHandler(): ScreenTransitionAdController = mediationStaHandler

    fun initialize() {
        Logger2.d(MaxFeatureRuntime.TAG, "MaxFeatureController: initialize")
        itCachingV3.initialize()
        multipleBanner.initialize()
        priceCeilingBanner.initialize()
        confirmedClick.initialize()
        surfacingAppOpen.initialize()
        if (AdmonSdk.instance.admonConfig.featureEarlyCohortEnabled()) {
            MaxFeatureRuntime.load("EarlyCohort", "admon_early_cohort")?.let { config ->
                earlyCohortBannerDays = config.int("banner", -1)
                earlyCohortInterstitialDays = config.int("interstitial", -1)
                earlyCohortVideoDays = config.int("video", -1)
            }
        }
    }

    private fun isEarlyCohort(days: Int): Boolean {
        if (days < 0 || !AdmonSdk.instance.admonConfig.featureEarlyCohortEnabled()) return false
        return AdmonSdk.instance.applicationData.calendarDay < days
    }

    private fun isDTBuild(): Boolean =
        AdmonSdk.instance.admonConfig.featureDTBuildEnabled() && AdmonSdk.instance.admonConfig.dtBuild()

    /** The app build is below the variant's minimum build, so the variant's base-default lists apply. */
    override fun getBaseDefaultEligibility(variant: Int, minBuild: Int): Boolean =
        minBuild != -1 && AdmonSdk.instance.applicationData.buildNumber < minBuild

    override fun getEarlyCohortBannerEligibility(variant: Int): Boolean = isEarlyCohort(earlyCohortBannerDays)

    override fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean =
        isEarlyCohort(earlyCohortInterstitialDays)

    override fun getEarlyCohortVideoEligibility(variant: Int): Boolean = isEarlyCohort(earlyCohortVideoDays)

    override fun getDTBuildBannerEligibility(variant: Int): Boolean = isDTBuild()

    override fun getDTBuildInterstitialEligibility(variant: Int): Boolean = isDTBuild()

    override fun getDTBuildVideoEligibility(variant: Int): Boolean = isDTBuild()

    override val priceCeilingBannerEligibility: Boolean
        get() = priceCeilingBanner.isFeatureEnabled

    override val multipleBannerEligibility: Boolean
        get() = multipleBanner.isFeatureEnabled

    override val multipleBannerMaxAdUnitCount: Int
        get() = multipleBanner.maxBannerAdUnits

    override val ITCachingV3Eligibility: Boolean
        get() = itCachingV3.isFeatureEnabled

    override val ITCachingV3MaxAdUnitCount: Int
        get() = itCachingV3.maxInterstitialAdUnits
}
