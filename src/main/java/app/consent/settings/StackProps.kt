/*
 * Pairs a TCF stack with whether it is currently checked.
 */
package app.consent.settings

import com.usercentrics.sdk.services.tcf.interfaces.TCFStack

data class StackProps(
    val checked: Boolean,
    val stack: TCFStack
)
