/*
 * Relays RTB interstitial display events to a CrackleAdListener. Each callback is posted to the
 * main thread through a coroutine in the process-wide lifecycle scope. Load results are ignored
 * here because the loader's own callback reports them, and onAdHidden does nothing.
 */
package ad.adapter

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import ad.adapter.SspAdapter as RtbAdapter

internal class RtbInterstitialEventListener(
    private val listener: CrackleAdListener,
    private val errorFactory: RtbAdapter,
    private val onImpression: () -> Unit,
) : CrackleRtbInterstitialAdListener {

    override fun onAdLoadSucceeded(ad: AdDataInterstitial) {
        // No-op: Callback handled inside the setListener callback loader.
    }

    override fun onAdLoadFailed(adError: AdError) {
        // No-op: Callback handled inside the setListener callback loader.
    }

    override fun onAdDisplayed() {
        // Dispatchers.Main makes the listener run on the main thread whatever thread the RTB SDK
        // calls from. ProcessLifecycleOwner's scope is not tied to any single activity.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdDisplayed()
        }
    }

    override fun onAdFailedToDisplay() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // The RTB SDK supplies no error details here, so a generic internal error is reported.
            listener.onAdFailedToShow(errorFactory.createInternalError())
        }
    }

    override fun onAdDismissed() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdDismissed()
        }
    }

    override fun onAdImpression() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // Impressions go to the onImpression lambda, not to the listener.
            onImpression()
        }
    }

    override fun onAdClicked() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdClicked()
        }
    }

    override fun onAdHidden() {
    }
}
