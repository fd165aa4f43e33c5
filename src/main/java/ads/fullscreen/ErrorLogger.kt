package ads.fullscreen

import android.content.Context
import android.util.Log

/**
 * Where the SDK's caught failures go: the log, and an "error" event for the server (see
 * AdEventTracker). Nothing here throws.
 */
object ErrorLogger {
    private const val TAG = "CrackleSdk"

    fun log(message: String, tag: String) {
        Log.e(TAG, "$tag: $message")
        AdEventTracker.record("error/$tag")
    }

    fun logError(message: String, tag: String) = log(message, tag)

    fun reportError(message: String, tag: String) = log(message, tag)

    fun report(message: String, tag: String) = log(message, tag)

    /**
     * A start-up problem of the given code (1: the config has expired or its campaign version is
     * not the one this SDK knows). The init callback of that start is named in the log.
     */
    fun log(context: Context, callback: Runnable, code: Int) {
        log("start-up problem $code in ${context.packageName}, init callback ${callback.javaClass.name}", "INIT_CONFIG_$code")
    }
}

/** The init callback of a start that was given none. */
class DefaultInitCallback : Runnable {
    override fun run() {
        Log.d("CrackleSdk", "Crackle SDK started")
    }
}

/** SSPs the SDK starts itself even when the server lists them as started by the publisher. */
object SspExclusions {
    val exclusions: List<String> = listOf("10")
}
