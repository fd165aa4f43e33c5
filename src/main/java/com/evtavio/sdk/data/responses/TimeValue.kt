/*
 * Holds a duration as a count plus a unit code and converts it to milliseconds, returning 0 with a
 * logged warning for bad input.
 */
package com.evtavio.sdk.data.responses

import android.util.Log
import com.google.gson.annotations.SerializedName

data class TimeValue(
    @SerializedName("time")
    val time: Long,

    @SerializedName("unit")
    val unit: String,
) {
    companion object {
        const val UNIT_MILLISECOND = "ms"
        const val UNIT_SECOND = "s"
        const val UNIT_MINUTE = "m"
        const val UNIT_HOUR = "h"
    }

    fun toMilliseconds(): Long {
        if (time < 0) {
            Log.w("Evtavio", "Invalid time: must be non-negative.")
            return 0
        }

        // The unit match ignores case, so "S" works like "s". For example, time 2 with unit "m"
        // gives 2*60*1000 = 120000.
        return when (unit.lowercase()) {
            UNIT_MILLISECOND -> time
            UNIT_SECOND -> time * 1000
            UNIT_MINUTE -> time * 60 * 1000
            UNIT_HOUR -> time * 60 * 60 * 1000
            else -> {
                Log.w("Evtavio", "Unsupported time unit: $unit")
                0
            }
        }
    }
}
