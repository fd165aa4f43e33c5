/*
 * Passes AdMob banner events on to the Crackle view listener. A load failure first hands the
 * response info text to AdRegistry.loadConfig and then reports AdMob's code and message. Clicks go
 * to the listener, while impressions go only to the supplied callback.
 */
package ad.adapter

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdMobBannerListener(
    private val context: Context,
    private val listener: CrackleAdViewAdListener,
    private val  onImpressionCallback: () -> Unit,
) : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // The string template turns a null response info into the text "null".
        AdRegistry.loadConfig(context, "${loadAdError.responseInfo}")
        listener.onAdFailedToLoad(AdsError(loadAdError.code, loadAdError.message))
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpressionCallback()
    }
}
