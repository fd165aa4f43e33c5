// Stand-in for HyprMX's logger (com.hyprmx.android.sdk.utility.HyprMXLog): messages go to the log.
package com.hyprmx.android.sdk.utility

import android.util.Log

object HyprMXLog {
    fun d(message: String) {
        Log.d("HyprMX", message)
    }
}
