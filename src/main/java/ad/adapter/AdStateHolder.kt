package ad.adapter

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError

/**
 * Mintegral's state in the Crackle SDK. Each full-screen format is busy from its bid until its ad
 * is shown and closed (or its load or show failed); the listeners read the same flag under the
 * names of their step. initListeners wait for the SDK's init.
 */
object AdStateHolder {
    val interstitialBusy = AtomicBoolean(false)
    val rewardedBusy = AtomicBoolean(false)
    val appOpenBusy = AtomicBoolean(false)

    val isLoading: AtomicBoolean get() = interstitialBusy
    val rewardedLoading: AtomicBoolean get() = rewardedBusy
    val isShowing: AtomicBoolean get() = rewardedBusy
    val splashLoading: AtomicBoolean get() = appOpenBusy
    val loading: AtomicBoolean get() = appOpenBusy

    /** Whether the SDK's init was started. */
    val initialized = AtomicBoolean(false)

    /** Whether the SDK counts as up without waiting for its init callback. */
    val sdkInitialized = AtomicBoolean(false)

    val initListeners: MutableCollection<() -> Unit> = Collections.synchronizedList(ArrayList())
    val initCallbacks: MutableCollection<() -> Unit> get() = initListeners

    /** The show failure of an ad of the given SSP, which the SDK reports without detail. */
    fun getErrorMessage(ssp: String): AdsError = AdsError(-1, "The ad of SSP $ssp failed to show")
}
