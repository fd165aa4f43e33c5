package gf

import android.content.Context
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

/**
 * Starts the RTB SDK: keeps the app id the bids are sent for and marks the SDK ready.
 */
object RtbInitializer {
    @Volatile
    var appId: String = ""
        private set

    fun start(context: Context, appId: String, listener: CrackleRtbSdkInitListener) {
        this.appId = appId
        CrackleRtbSdk.initialized = true
        listener.onInitializationComplete()
    }
}
