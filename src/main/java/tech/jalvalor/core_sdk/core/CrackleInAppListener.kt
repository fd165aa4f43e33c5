package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/**
 * Hears the answer to SSP.getBid: zzbv with the SSP's bid, or zzbf when it has none.
 */
@Keep
interface CrackleInAppListener {
    fun zzbv(bid: BidContext)

    fun zzbf(error: AdsError)
}
