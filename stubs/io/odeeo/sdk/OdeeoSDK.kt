// Stand-in for the Odeeo audio-ad SDK (not served by any registry): start-up, consent and the
// app's pause/resume, which pause and resume the ads that are playing.
package io.odeeo.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap

object OdeeoSDK {
    interface InitializationListener {
        fun onInitializationSucceed()
        fun onInitializationFailed(errorParam: Int, error: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var initialized = false
    private var initializationListener: InitializationListener? = null
    /** Units not yet released; a unit the app dropped without release goes with the garbage. */
    internal val liveUnits: MutableSet<AdUnit> = Collections.newSetFromMap(WeakHashMap())

    /** The consent the app gave last. */
    var consentGiven = false
        private set

    fun setInitializationListener(listener: InitializationListener?) {
        initializationListener = listener
    }

    /** Succeeds when an activity and a non-empty app key are given; reports to the listener. */
    fun initialize(activity: Activity?, appKey: String) {
        val listener = initializationListener
        if (activity == null || appKey.isEmpty()) {
            handler.post { listener?.onInitializationFailed(1, "Invalid activity or app key") }
            return
        }
        initialized = true
        handler.post { listener?.onInitializationSucceed() }
    }

    fun isInitialized(): Boolean = initialized

    fun setConsent(granted: Boolean) {
        consentGiven = granted
    }

    fun onPause() {
        liveUnits.toList().forEach { it.pausePlayback() }
    }

    fun onResume() {
        liveUnits.toList().forEach { it.resumePlayback() }
    }
}
