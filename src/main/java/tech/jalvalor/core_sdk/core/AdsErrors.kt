package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/**
 * The SDK's own failures.
 */
object AdsErrors {
    val internalError = AdsError(-1, "Internal Error")
    val noFill = AdsError(3, "No Fill")
    val adNotExist = AdsError(4, "Ad does not exist")
}
