/*
 * Reports mediation events. Initialization goes through trackAd, with category "health" and event
 * "mediation_init". Integration status and computed ad units go through trackHealth. The two
 * checkAdUnitsComputed overloads both use "mediation_adunits" but format the id field differently.
 */
package app.health

import ad.util.Logger2
import app.admon2.AdmonSdk

object MediationHealth {
    fun checkInitialization(adType: String) {
        Logger2.d("Health: Mediation:", "Initialization: $adType")
        // Uses trackAd rather than trackHealth, so this event carries a leading "health" category
        // argument.
        AdmonSdk.getInstance()
            .getMediation()
            .trackAd(
                "health",
                "mediation_init",
                adType,
                "",
                "",
                ""
            )
    }


    fun checkIntegration(adType: String, status: Boolean) {
        Logger2.d("Health: Mediation:", "Integration: $adType integrationStatus - $status")
        AdmonSdk.getInstance().getMediation().trackHealth(
            "mediation_integration",
            adType,
            "$status",
            "",
            ""
        )
    }

    @Suppress("RedundantLambdaArrow")
    fun checkAdUnitsComputed(placementName: String, adUnitIds: List<String>) {
        Logger2.d(
            "Health: Mediation:",
            "AdUnitsComputed: $placementName adUnit - $adUnitIds"
        )
        // Each id is followed by "@", so ["x", "y"] gives "x@y@" with a trailing separator, and an
        // empty list sends "".
        val units: StringBuilder = StringBuilder()
        adUnitIds.forEach { it ->
            units.append(it).append("@")
        }
        AdmonSdk.getInstance().getMediation()
            .trackHealth("mediation_adunits", placementName, units.toString(), "", "")
    }

    fun checkAdUnitsComputed(placementName: String, adUnitId: String) {
        Logger2.d(
            "Health: Mediation:",
            "AdUnitsComputed: $placementName adUnit - $adUnitId"
        )
        // The single id is sent unchanged, without the "@" suffix that the list overload adds.
        AdmonSdk.getInstance().getMediation()
            .trackHealth("mediation_adunits", placementName, adUnitId, "", "")
    }


}
