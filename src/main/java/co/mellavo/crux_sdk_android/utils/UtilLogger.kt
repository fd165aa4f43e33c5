package co.mellavo.crux_sdk_android.utils

import android.util.Log

/**
 * The crux SDK's logger.
 */
class UtilLogger {

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String, detail: String = "") {
        Log.d(TAG, if (detail.isEmpty()) message else "$message $detail")
    }

    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "CruxSdk"
    }
}
