/*
 * Holds two tunable banner values, a tracking fraction (default 0.2) and a bottom padding (default
 * 25.0), which runtime strings can overwrite. loadRuntimeVar1 reads one number into the fraction.
 * loadRuntimeVar2 reads a "fraction:padding" pair. Each returns true only when parsing succeeds.
 * toString writes the same colon form that loadRuntimeVar2 reads.
 */
package feature.banner

import ad.util.Utils as AdUtils
import ad.util.Logger2

class BannerPosition {
    var trackingFraction: Double = 0.2
    var flexiBottomPadding: Double = 25.0

    fun loadRuntimeVar1(runtimeData: String): Boolean {
        Logger2.d("Feature:", "BannerPosition: loadRuntimeVar1: runtimeData - $runtimeData")

        if (!AdUtils.isValidString(runtimeData)) return false

        return try {
            // A non-numeric string such as "abc" gives null here, so the method returns false and
            // trackingFraction keeps its value.
            runtimeData.toDoubleOrNull()?.let { value ->
                trackingFraction = value
                Logger2.d("Feature:", "BannerPosition: Var1: trackingFraction ${trackingFraction}")
                true
            } ?: false
        } catch (e: Exception) {
            Logger2.e("Feature:", "BannerPosition: Var1: error while reading runtime values ", e)
            false
        }
    }

    // Expects "trackingFraction:flexiBottomPadding"
    fun loadRuntimeVar2(runtimeData: String): Boolean {
        if (!AdUtils.isValidString(runtimeData)) return false

        Logger2.d("Feature:", "BannerPosition: loadRuntimeVar2: runtimeData - $runtimeData")

        return try {
            // For "0.3:40", parts is ["0.3", "40"], giving fraction 0.3 and padding 40.0. Any
            // parts after the second, as in "0.3:40:9", are ignored.
            val parts = runtimeData.split(":")
            if (parts.size < 2) {
                Logger2.e("Feature:", "BannerPosition: Var2: invalid runtime format")
                return false
            }

            val tracking = parts[0].toDoubleOrNull() ?: return false
            trackingFraction = tracking
            val padding = parts[1].toDoubleOrNull() ?: return false

            flexiBottomPadding = padding
            Logger2.d("Feature:", "BannerPosition: Var2: trackingFraction $trackingFraction, flexiBottomPadding $flexiBottomPadding")
            true
        } catch (e: Exception) {
            Logger2.e("Feature:", "BannerPosition: Var2: error while reading runtime values ", e)
            false
        }
    }

    override fun toString(): String {
        // With the defaults this gives "0.2:25.0", which loadRuntimeVar2 would parse back into the
        // same two values.
        return "$trackingFraction:$flexiBottomPadding"
    }
}
