package tech.jalvalor.cracklertbsdk.error

import androidx.annotation.Keep

/** A failure of the RTB SDK: -1 not ready, 204 no bid, 401 no media, 900 anything else. */
@Keep
data class AdError(val code: Int, val message: String)
