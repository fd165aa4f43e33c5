package ad.util

import android.util.Log

/**
 * The SDK's one logger; callers also reach it as `Logger2.instance`.
 */
object Logger2 {

    val instance: Logger2 get() = this

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
