/*
 * Holds process-wide RTB SDK state: an initialized flag, which the ad classes check before they
 * load, and a COPPA consent value. init passes the app id and a listener wrapper to
 * RtbInitializer.start but does not set initialized itself.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import androidx.annotation.Keep
import ef.InitListenerWrapper
import gf.RtbInitializer
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

object CrackleRtbSdk {
    @JvmField
    var initialized: Boolean = false
    @JvmField
    var coppaConsent: Int = 0
    @Keep
    fun init(context: Context, appId: String, listener: CrackleRtbSdkInitListener) {
        try {
            RtbInitializer.start(context, appId, InitListenerWrapper(listener, context))
        } catch (_: Throwable) {
        }
    }

    @Keep
     fun isInitialized(): Boolean {
        return try {
            initialized
        } catch (_: Throwable) {
            false
        }
    }

    @Keep
    fun setCoppa(consent: Int) {
        // The value is stored as given, with no range check.
        coppaConsent = consent
    }
}
