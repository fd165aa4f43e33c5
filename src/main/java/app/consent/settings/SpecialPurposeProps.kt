/*
 * Holds a TCF special purpose with consent and legitimate-interest checked flags.
 */
package app.consent.settings

import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose

data class SpecialPurposeProps(
    val checked: Boolean,
    val legitimateInterestChecked: Boolean,
    val purpose: TCFSpecialPurpose
)
