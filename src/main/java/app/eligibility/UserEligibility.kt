package app.eligibility

/**
 * What the MAX config needs to know about the user to pick a user type and the number of ad units
 * per format. The variant arguments are the experiment variants of the format.
 */
interface UserEligibility {
    /** Base default ("bd") users: the variant may run on this build (minBuild, -1: never). */
    fun getBaseDefaultEligibility(variant: Int, minBuild: Int): Boolean

    fun getEarlyCohortBannerEligibility(variant: Int): Boolean

    fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean

    fun getEarlyCohortVideoEligibility(variant: Int): Boolean

    fun getDTBuildBannerEligibility(variant: Int): Boolean

    fun getDTBuildInterstitialEligibility(variant: Int): Boolean

    fun getDTBuildVideoEligibility(variant: Int): Boolean

    val priceCeilingBannerEligibility: Boolean

    val multipleBannerEligibility: Boolean

    val multipleBannerMaxAdUnitCount: Int

    val ITCachingV3Eligibility: Boolean

    val ITCachingV3MaxAdUnitCount: Int
}
