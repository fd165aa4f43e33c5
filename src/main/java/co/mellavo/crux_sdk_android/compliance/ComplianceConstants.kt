package co.mellavo.crux_sdk_android.compliance

import com.usercentrics.sdk.UsercentricsLoggerLevel

object ComplianceConstants {
    /** Log level of the consent SDK. */
    val USERCENTRIC_LOG = UsercentricsLoggerLevel.NONE

    /** Template id of the marketing data-processing service (Firebase) in the consent settings. */
    const val MARKETING_DPS = "firebase-marketing"
}
