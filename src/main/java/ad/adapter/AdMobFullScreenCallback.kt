/*
 * Forwards Google Mobile Ads full-screen events to a CrackleAdListener and turns a show failure
 * into an AdsError with the same code and message. Impressions go to the onImpression lambda
 * instead of the listener.
 */
package ad.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AdMobFullScreenCallback(
    private val listener: CrackleAdListener,
    private val onImpression: () -> Unit
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        onImpression()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
