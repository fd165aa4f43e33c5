package ad.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Forwards full-screen events one to one. The impression goes to impressionCallback, not to
 * adListener.
 */
internal class AdmobFullScreenCallback(
    private val adListener: CrackleAdListener,
    private val impressionCallback: () -> Unit,
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    /**
     * The code and message are passed through unchanged.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adListener.onAdFailedToShow(
            AdsError(adError.code, adError.message)
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }
}
