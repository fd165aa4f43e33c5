/*
 * Parses a colon-separated runtime string into four interstitial settings kept in mutable fields,
 * and toString writes them back in the same order. loadRuntime returns false instead of throwing
 * on malformed input.
 */
package ads.interstitial

import ad.util.Logger2 as Logger

class InterstitialConfig {

    var interstitialStartPuzzle: Int = 0
    var interstitialPuzzleBucket: String = ""
    var interstitialFrequency: String = ""
    var interstitialCooldown: String= ""

    companion object {
        const val DELIMITER = ":"
    }

    // Runtime data format: startPuzzle:puzzleBucket:frequency:cooldown
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Interstitial: loadRuntime: runtimeData - ${runtimeData}")
        return try {
            // Fields after the fourth are ignored. An empty input splits to one element and fails
            // the size check.
            val rt = runtimeData.split(DELIMITER)
            if(rt.size < 4)
                return false
            // Only the first field is parsed as a number, and it is assigned first. A value like
            // "x:a:b:c" therefore throws before any field changes.
            interstitialStartPuzzle = rt[0].toInt()
            interstitialPuzzleBucket = rt[1]
            interstitialFrequency = rt[2]
            interstitialCooldown = rt[3]
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialStartPuzzle ${interstitialStartPuzzle}")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialPuzzleBucket ${interstitialPuzzleBucket}")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialFrequency ${interstitialFrequency}")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialCooldown ${interstitialCooldown}")
            true
        }catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Interstitial: error while reading runtime values ", e)
            false
        }
    }

    override fun toString(): String {
        // Fields set by loadRuntime come from the split and hold no colon, so output such as
        // "3:a:b:c" parses back to the same values.
        return "$interstitialStartPuzzle$DELIMITER$interstitialPuzzleBucket$DELIMITER$interstitialFrequency$DELIMITER$interstitialCooldown"
    }
}
