package ad.util

import app.admon2.AdmonSdk

/**
 * The user checks that features share: calendar-day thresholds split by payer status, and the
 * puzzle number.
 */
object EligibilityChecker {

    /**
     * [eligibleDiff] holds the payer threshold at index 0 and the non-payer one at index 1. The user
     * is eligible once the calendar day reaches the threshold for their payer status; -1 keeps
     * that group out. A list without the needed index is not eligible.
     */
    fun isPayerEligibleDiffEligible(eligibleDiff: List<Int>): Boolean {
        val applicationData = AdmonSdk.instance.applicationData
        val index = if (applicationData.payerStatus) 0 else 1
        val diff = eligibleDiff.getOrNull(index) ?: return false
        return diff != -1 && applicationData.calendarDay >= diff
    }

    /** True once the user's puzzle number is known and at least [minPuzzle]. */
    fun isUserPuzzleNumEligible(minPuzzle: Int): Boolean {
        val puzzle = AdmonSdk.instance.applicationData.getPuzzle()
        return puzzle != -1 && puzzle >= minPuzzle
    }
}
