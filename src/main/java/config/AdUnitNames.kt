package config

/**
 * Post-bid (DalvaVel) names: its two units, and the networks' placement ids by game and platform
 * ("<gameId>_<0 Android | 1 iOS>") and ad type (1 interstitial, 3 rewarded). The placement ids
 * are placeholders for the game's own (InMobi's must be numbers).
 */
object AdUnitNames {
    const val PB_INTERSTITIAL_AD_UNIT_NAME = "PB_IT"
    const val PB_REWARDED_AD_UNIT_NAME = "PB_RV"

    /** The ids the networks' listener reports the units' events under. */
    const val PB_INTERSTITIAL_AD_UNIT_ID = "pb_it_adUnit"
    const val PB_REWARDED_AD_UNIT_ID = "pb_rv_adUnit"

    val PB_ADMOB_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf(
        "52_0" to mapOf(1 to "YOUR_ADMOB_PB_INTERSTITIAL_AD_UNIT", 3 to "YOUR_ADMOB_PB_REWARDED_AD_UNIT")
    )

    val PB_BIDMACHINE_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf(
        "52_0" to mapOf(1 to "YOUR_BIDMACHINE_PB_INTERSTITIAL_PLACEMENT", 3 to "YOUR_BIDMACHINE_PB_REWARDED_PLACEMENT")
    )

    val PB_INMOBI_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf(
        "52_0" to mapOf(1 to "1000000001", 3 to "1000000003")
    )
}
