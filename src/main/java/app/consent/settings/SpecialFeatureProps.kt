/*
 * Pairs a TCF special feature with its checked toggle state.
 */
package app.consent.settings

import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature

data class SpecialFeatureProps(
    val checked: Boolean,
    val specialFeature: TCFSpecialFeature
)
