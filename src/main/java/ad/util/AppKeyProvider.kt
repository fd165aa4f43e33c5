package ad.util

/**
 * The game's own keys and names for the ad SDK: the ad networks' app keys and placement ids, the
 * fallback MAX ad units, the config folder, and which screens and puzzle types the
 * screen-transition feature treats as puzzles. The key values are the build's placeholders; a
 * release build puts the game's real keys here.
 */
object AppKeyProvider {

    /** The game's folder on the config server (`<env>/admon/<this>/config.json`). */
    fun gameConfigString(): String = "sas"

    fun maxAppKey(): String = "YOUR_MAX_SDK_KEY"

    fun maxDefaultBannerAdUnit(): String = "YOUR_MAX_BANNER_AD_UNIT"

    fun maxDefaultInterstitialAdUnit(): String = "YOUR_MAX_INTERSTITIAL_AD_UNIT"

    fun maxDefaultRewardedVideo1AdUnit(): String = "YOUR_MAX_REWARDED_AD_UNIT_1"

    fun maxDefaultRewardedVideo2AdUnit(): String = "YOUR_MAX_REWARDED_AD_UNIT_2"

    fun maxDefaultRvBackfillAdUnit(): String = "YOUR_MAX_RV_BACKFILL_AD_UNIT"

    fun maxDefaultAppOpenAdUnit(): String = "YOUR_MAX_APP_OPEN_AD_UNIT"

    fun evtaVioApiKey(): String = "YOUR_EVTAVIO_API_KEY"

    fun odeeoAppKey(): String = "YOUR_ODEEO_APP_KEY"

    fun odeeoPlacementIdStaging(): String = "YOUR_ODEEO_PLACEMENT_ID_STAGING"

    fun odeeoPlacementIdProd(): String = "YOUR_ODEEO_PLACEMENT_ID_PROD"

    /** The game's puzzle screens (sanitized names): transitions into or out of them are puzzle transitions. */
    fun staEligiblePuzzleScreens(): Set<String> = setOf("puzzle", "gameplay")

    /** The puzzle types whose clears count for screen-transition ads. */
    fun staEligiblePuzzleTypes(): Set<String> = setOf("main", "daily")
}
