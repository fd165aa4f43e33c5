package ad.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Maps full-screen events one-to-one to the listener. Impressions go to the callback instead.
 */
class AdMobFullScreenListener(
    private val listener: CrackleAdListener,
    private val  onImpressionCallback: () -> Unit,
) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        listener.onAdFailedToShow(AdsError(p0.code, p0.message))
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
    override fun onAdImpression() {
        onImpressionCallback()
    }
}
