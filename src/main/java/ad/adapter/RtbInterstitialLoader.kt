/*
 * Creates an RTB interstitial for the placement, attaches an RtbInterstitialAdCallback that
 * receives the instance, timeout, tag and revenue callback, and starts a load at the given price.
 * Only errors thrown synchronously while doing this are reported here, as an internal load
 * failure.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import ad.adapter.SspAdapter as RtbAdapter

internal class RtbInterstitialLoader(
    private val placement: String,
    private val context: Context,
    private val price: Double,
    private val listener: CrackleAdListener,
    private val errorFactory: RtbAdapter,
    private val timeout: Int,
    private val tag: String,
    private val onRevenue: (Double) -> Unit,
) {
    fun load() {
        try {
            // Only the placement "DefaultInterstitial" is rewritten to include the package name,
            // for example "DefaultInterstitial_com.example.app". Every other placement is used
            // unchanged as the ad unit id.
            val instance = CrackleRtbInterstitialAd(
                adUnitId = if (placement == "DefaultInterstitial") {
                    "DefaultInterstitial_${context.packageName}"
                } else {
                    placement
                }
            )
            // The listener must be set before load so that load results reach
            // RtbInterstitialAdCallback.
            instance.setListener(
                RtbInterstitialAdCallback(
                    onRevenue = onRevenue,
                    listener = listener,
                    rtbInterstitialAd = instance,
                    context = context,
                    errorFactory = errorFactory,
                    timeout = timeout,
                    tag = tag,
                )
            )
            instance.load(price)
        } catch (e: Throwable) {
            listener.onAdFailedToLoad(errorFactory.createInternalError())
        }
    }
}
