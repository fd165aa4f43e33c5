package ef

import android.content.Context
import android.os.Handler
import android.os.Looper
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

/** Hands the RTB SDK's "ready" to the publisher's init listener on the main thread. */
class InitListenerWrapper(
    private val listener: CrackleRtbSdkInitListener,
    private val context: Context,
) : CrackleRtbSdkInitListener {
    override fun onInitializationComplete() {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }
}
