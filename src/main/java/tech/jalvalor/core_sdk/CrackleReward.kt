package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * The reward a user earned from a rewarded ad; networks that report no amount give the default.
 */
@Keep
data class CrackleReward(val amount: Int = 0, val label: String = "")
