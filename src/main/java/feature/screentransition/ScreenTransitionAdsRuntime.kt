package feature.screentransition

import ad.util.Logger2
import ad.util.Utils

/**
 * The screen-transition ads runtime: 25 ":"-separated fields, in this order:
 *
 * 0-5 cooldowns of screen transition, app open, audio, interstitial, rewarded and mid-puzzle ads
 * (-1 turns a check off), 6 maxScreenTransitionAds, 7 minPuzzle, 8 transitionFreqThreshold,
 * 9 puzzleGap, 10 eligibleDiff "payer_nonPayer", 11 eligible screens "screen@value_screen@value"
 * (value -1, 0, 1 or 2), 12 popups that keep a scheduled ad "popup_popup" (may be empty),
 * 13 otherScreensTransitionSwitch, 14 puzzleTransitionSwitch (1 = on), 15 itCompareEligibleDiff
 * "payer_nonPayer", 16 itCompareMultiplier1, 17 itCompareMultiplier2, 18 showCallDelay,
 * 19 splashScreenSwitch, 20 rewardFlow (1 = on), 21 rewardValue, 22 appOpenReloadCount,
 * 23 appOpenReloadCpmThreshold, 24 app-open reload ad units "NAME@NAME" (may be empty).
 *
 * Screen names are the sanitized ones (lowercase letters only), so "_" and "@" never occur in them;
 * ad-unit names may hold "_", so they are joined with "@".
 */
class ScreenTransitionAdsRuntime {
    var screenTransitionAdsCooldown = -1
    var appOpenAdsCooldown = -1
    var audioAdsCooldown = -1
    var itAdsCooldown = -1
    var rvAdsCooldown = -1
    var midPuzzleAdsCooldown = -1
    var maxScreenTransitionAds = 0
    var minPuzzle = 0
    var transitionFreqThreshold = 0
    var puzzleGap = 0
    /** Index 0 holds the payer calendar-day threshold, index 1 the non-payer one. */
    var eligibleDiff: List<Int> = emptyList()
    var eligibleScreensData: Map<String, Int> = emptyMap()
    var popUpConsiderationVals: Collection<String> = emptySet()
    var otherScreensTransitionSwitch = false
    var puzzleTransitionSwitch = false
    var itCompareEligibleDiff: List<Int> = emptyList()
    var itCompareMultiplier1 = 1.0
    var itCompareMultiplier2 = 1.0
    var showCallDelay = 0
    var splashScreenSwitch = false
    var rewardFlow = false
    var rewardValue = 0
    var appOpenReloadCount = 0
    var appOpenReloadCpmThreshold = 0.0
    var appOpenReloadAdUnits: List<String> = emptyList()

    /**
     * Returns false on a blank string, fewer than 25 fields, a bad number, an eligible-diff field
     * without both values, or a screen value outside -1..2. Fields are assigned as they parse, so a
     * failure part way leaves the earlier ones set.
     */
    fun loadRuntimes(runtime: String): Boolean {
        if (!Utils.isValidString(runtime)) {
            return false
        }
        try {
            val parts = runtime.split(":")
            if (parts.size < 25) {
                Logger2.d("Feature:", "sta: runtime length less ${parts.size}")
                return false
            }
            screenTransitionAdsCooldown = parts[0].toInt()
            appOpenAdsCooldown = parts[1].toInt()
            audioAdsCooldown = parts[2].toInt()
            itAdsCooldown = parts[3].toInt()
            rvAdsCooldown = parts[4].toInt()
            midPuzzleAdsCooldown = parts[5].toInt()
            maxScreenTransitionAds = parts[6].toInt()
            minPuzzle = parts[7].toInt()
            transitionFreqThreshold = parts[8].toInt()
            puzzleGap = parts[9].toInt()
            eligibleDiff = parts[10].split("_").map { it.toInt() }
            if (eligibleDiff.size != 2) {
                Logger2.d("Feature:", "sta: eligibleDiff needs a payer and a non-payer value ${parts[10]}")
                return false
            }
            val screens = LinkedHashMap<String, Int>()
            for (entry in parts[11].split("_")) {
                if (entry.isEmpty()) continue
                val keyValue = entry.split("@")
                if (keyValue.size != 2) return false
                val value = keyValue[1].toInt()
                if (value < -1 || value > 2) return false
                screens[keyValue[0]] = value
            }
            eligibleScreensData = screens
            popUpConsiderationVals = parts[12].split("_").filter { it.isNotEmpty() }.toSet()
            otherScreensTransitionSwitch = parts[13] == "1"
            puzzleTransitionSwitch = parts[14] == "1"
            itCompareEligibleDiff = parts[15].split("_").map { it.toInt() }
            if (itCompareEligibleDiff.size != 2) {
                Logger2.d("Feature:", "sta: itCompareEligibleDiff needs a payer and a non-payer value ${parts[15]}")
                return false
            }
            itCompareMultiplier1 = parts[16].toDouble()
            itCompareMultiplier2 = parts[17].toDouble()
            showCallDelay = parts[18].toInt()
            splashScreenSwitch = parts[19] == "1"
            rewardFlow = parts[20] == "1"
            rewardValue = parts[21].toInt()
            appOpenReloadCount = parts[22].toInt()
            appOpenReloadCpmThreshold = parts[23].toDouble()
            appOpenReloadAdUnits = parts[24].split("@").filter { it.isNotEmpty() }
            Logger2.d("Feature:", "sta: runtime loaded ${toString()}")
            return true
        } catch (e: Exception) {
            Logger2.e("Feature:", "sta: exception in parsing runtimes $runtime", e)
        }
        return false
    }

    /**
     * Writes the fields back in the layout loadRuntimes reads, so the output loads again.
     */
    override fun toString(): String {
        val switch = { on: Boolean -> if (on) "1" else "0" }
        return listOf(
            screenTransitionAdsCooldown, appOpenAdsCooldown, audioAdsCooldown, itAdsCooldown,
            rvAdsCooldown, midPuzzleAdsCooldown, maxScreenTransitionAds, minPuzzle,
            transitionFreqThreshold, puzzleGap, eligibleDiff.joinToString("_"),
            eligibleScreensData.entries.joinToString("_") { "${it.key}@${it.value}" },
            popUpConsiderationVals.joinToString("_"), switch(otherScreensTransitionSwitch),
            switch(puzzleTransitionSwitch), itCompareEligibleDiff.joinToString("_"),
            itCompareMultiplier1, itCompareMultiplier2, showCallDelay, switch(splashScreenSwitch),
            switch(rewardFlow), rewardValue, appOpenReloadCount, appOpenReloadCpmThreshold,
            appOpenReloadAdUnits.joinToString("@")
        ).joinToString(":")
    }
}
