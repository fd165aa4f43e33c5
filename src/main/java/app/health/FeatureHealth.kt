/*
 * Reports per-feature runtime and eligibility results to the health tracker as "feature_runtime"
 * and "feature_eligibility". The Boolean overload of checkEligibility turns its flag into "true"
 * or "false" and delegates to the String overload, so both overloads share one log and tracking
 * path.
 */
package app.health

import ad.util.Logger2
import app.admon2.AdmonSdk

object FeatureHealth {
    fun checkRuntime(
        featureName: String,
        runtimeAllowed: Boolean,
        runtimeReceived: String,
        runtimeUsed: String
    ) {
        Logger2.d(
            "Health: Feature:",
            "Runtime: " + featureName + " runtimeStatus: " + runtimeAllowed + " runtimeReceived: " + runtimeReceived + " runtimeUsed: " + runtimeUsed
        )
        // Appending "" to the Boolean gives "true" or "false". The fields go as feature, allowed,
        // received, used.
        AdmonSdk.getInstance().getMediation().trackHealth(
            "feature_runtime",
            featureName,
            runtimeAllowed.toString() + "",
            runtimeReceived,
            runtimeUsed
        )
    }

    fun checkEligibility(
        featureName: String,
        signalAllowed: Boolean,
        eligibilityReason: String,
        eligibilityReasonValue: String
    ) {
        // Delegates so that the log format and event name are defined in one place.
        checkEligibility(featureName, signalAllowed.toString() + "", eligibilityReason, eligibilityReasonValue)
    }

    fun checkEligibility(
        featureName: String,
        eligibilityStatus: String,
        eligibilityReason: String,
        eligibilityReasonValue: String
    ) {
        Logger2.d(
            "Health: Feature:",
            "Eligibility: " + featureName + " eligibilityStatus: " + eligibilityStatus + " eligibilityReason: " + eligibilityReason + " eligibilityReasonValue: " + eligibilityReasonValue
        )
        AdmonSdk.getInstance().getMediation().trackHealth(
            "feature_eligibility",
            featureName,
            eligibilityStatus,
            eligibilityReason,
            eligibilityReasonValue
        )
    }
}
