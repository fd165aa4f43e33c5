package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/**
 * Events of a banner or native load: loaded at a price, failed, clicked.
 */
@Keep
interface CrackleAdViewAdListener {
    fun onAdLoaded(price: Double)

    fun onAdFailedToLoad(adsError: AdsError)

    fun onAdClicked()
}
