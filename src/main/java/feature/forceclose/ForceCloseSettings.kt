/*
 * Holds force-close settings for interstitial, rewarded video and mid-puzzle ads, filled from
 * colon-separated runtime strings. Each load method splits its string on ":", reads the fields by
 * position, splits list fields on "_" into integers and returns true on success. Until a load
 * succeeds, switches are false, payer flags are [0, 1] and the other lists and network strings are
 * empty. toString joins the three groups with "&&", printing lists in Kotlin form such as [0, 1]
 * rather than in the underscore form that was parsed.
 */
package feature.forceclose

import ad.util.Logger2

private const val TAG = "Feature:"

class ForceCloseSettings {
    var itSwitch: Boolean = false
    var forceCloseRvInIt: Boolean =false
    var rvSwitch: Boolean = false
    var midItSwitch: Boolean = false
    var showRvAsMidPuzzleAd: Boolean = false
    var itForceCloseTime: List<Int> = emptyList()
    var itEnabledNetworks: String = ""
    /**
     * Holds both 0 and 1 by default, until a runtime string replaces it.
     */
    var itPayerFlag: List<Int> = mutableListOf(0, 1)
    var itCohortBucket: List<Int> = emptyList()
    var forceCloseRvInItTime: List<Int> = emptyList()

    var rvForceCloseTime: List<Int> = emptyList()
    var rvEnabledNetworks: String = ""
    var rvPayerFlag: List<Int> = mutableListOf(0, 1)
    var rvCohortBucket: List<Int> = emptyList()

    var midItForceCloseTime: List<Int> = emptyList()
    var midItEnabledNetworks: String = ""
    var midItPayerFlag: List<Int> = mutableListOf(0, 1)
    var midItCohortBucket: List<Int> = emptyList()
    var forceCloseRvInMidItTime: List<Int> = emptyList()

    /**
     * Layout is switch:payerFlags:cohorts:times:networks:rvSwitch:rvTimes; for example
     * "1:0_1:3_4:30_60:NetA_NetB:0:15" gives itSwitch true, itPayerFlag [0, 1], itCohortBucket [3,
     * 4], itForceCloseTime [30, 60], itEnabledNetworks "neta_netb", forceCloseRvInIt false and
     * forceCloseRvInItTime [15].
     */
    fun loadItRuntime(runtimeData: String):Boolean {
        try {
            val parts = runtimeData.split(":")
            // With fewer than seven parts it returns false without touching any field; parts
            // beyond the seventh are ignored.
            if (parts.size < 7) return false
            var index = 0
            // Only the exact text "1" turns the switch on.
            itSwitch = (parts[index++] == "1")
            // A non-numeric or empty piece makes toInt throw, so fields assigned before it keep
            // their new values, later ones keep the old values, and false is returned.
            itPayerFlag = parts[index++].split("_").map { it.toInt() }
            itCohortBucket = parts[index++].split("_").map { it.toInt() }
            itForceCloseTime = parts[index++].split("_").map { it.toInt() }
            // The networks stay as one lowercased string and are not split.
            itEnabledNetworks = parts[index++].lowercase()

            forceCloseRvInIt =(parts[index++] == "1")
            forceCloseRvInItTime = parts[index].split("_").map { it.toInt() }

            Logger2.d(TAG, "ForceClose: interstitial: itSwitch: $itSwitch")
            Logger2.d(TAG, "ForceClose: interstitial: itPayerFlag: $itPayerFlag")
            Logger2.d(TAG, "ForceClose: interstitial: itCohortBucket: $itCohortBucket")
            Logger2.d(TAG, "ForceClose: interstitial: itForceCloseTime: $itForceCloseTime")
            Logger2.d(TAG, "ForceClose: interstitial: itEnabledNetworks: $itEnabledNetworks")
            Logger2.d(TAG, "ForceClose: interstitial: forceCloseRvInIt: $forceCloseRvInIt")
            Logger2.d(TAG, "ForceClose: interstitial: forceCloseRvInItTime: $forceCloseRvInItTime")
            return true
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceClose: Could not parse IT runtime", e)
        }
        return false
    }

    /**
     * Uses the same seven-part layout as the interstitial string, with the sixth field setting
     * showRvAsMidPuzzleAd.
     */
    fun loadMidItRuntime(runtimeData: String):Boolean {
        try {
            val parts = runtimeData.split(":")
            if (parts.size < 7) return false
            var index = 0
            midItSwitch =(parts[index++] == "1")
            midItPayerFlag = parts[index++].split("_").map { it.toInt() }
            midItCohortBucket = parts[index++].split("_").map { it.toInt() }
            midItForceCloseTime = parts[index++].split("_").map { it.toInt() }
            midItEnabledNetworks = parts[index++].lowercase()
            showRvAsMidPuzzleAd = (parts[index++] == "1")
            forceCloseRvInMidItTime = parts[index].split("_").map { it.toInt() }

            Logger2.d(TAG, "ForceClose: midIt: midItSwitch: $midItSwitch")
            Logger2.d(TAG, "ForceClose: midIt: midItPayerFlag: $midItPayerFlag")
            Logger2.d(TAG, "ForceClose: midIt: midItCohortBucket: $midItCohortBucket")
            Logger2.d(TAG, "ForceClose: midIt: midItForceCloseTime: $midItForceCloseTime")
            Logger2.d(TAG, "ForceClose: midIt: midItEnabledNetworks: $midItEnabledNetworks")
            Logger2.d(TAG, "ForceClose: midIt: showRvAsMidPuzzleAd: $showRvAsMidPuzzleAd")
            Logger2.d(TAG, "ForceClose: midIt: forceCloseRvInMidItTime: $forceCloseRvInMidItTime")
            return true
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceCloseAds: Could not parse mid It runtime", e)
        }
        return false
    }

    /**
     * Needs five parts, switch:payerFlags:cohorts:times:networks; for example "1:1:0_2:20:NetA"
     * gives rvSwitch true, rvPayerFlag [1], rvCohortBucket [0, 2], rvForceCloseTime [20] and
     * rvEnabledNetworks "neta".
     */
    fun loadRvRuntime(runtimeData: String):Boolean {
        try {
            val parts = runtimeData.split(":")
            if (parts.size < 5) return false
            var index = 0
            rvSwitch = (parts[index++] == "1")
            rvPayerFlag = parts[index++].split("_").map { it.toInt() }
            rvCohortBucket = parts[index++].split("_").map { it.toInt() }
            rvForceCloseTime = parts[index++].split("_").map { it.toInt() }
            rvEnabledNetworks = parts[index].lowercase()

            Logger2.d(TAG, "ForceClose: video: rvSwitch: $rvSwitch")
            Logger2.d(TAG, "ForceClose: video: rvPayerFlag: $rvPayerFlag")
            Logger2.d(TAG, "ForceClose: video: rvCohortBucket: $rvCohortBucket")
            Logger2.d(TAG, "ForceClose: video: rvForceCloseTime: $rvForceCloseTime")
            Logger2.d(TAG, "ForceClose: video: rvEnabledNetworks: $rvEnabledNetworks")
            return true
        } catch (e: Exception) {
            Logger2.e(TAG, "ForceCloseAds: Could not parse RV runtime", e)
        }
        return false
    }

    /**
     * Orders the groups as interstitial, video, then mid-puzzle, which differs from the
     * declaration order of the fields.
     */
    override fun toString(): String {
        return "$itSwitch:$itPayerFlag:$itCohortBucket:$itForceCloseTime:$itEnabledNetworks:$forceCloseRvInIt:$forceCloseRvInItTime" +
                "&&$rvSwitch:$rvPayerFlag:$rvCohortBucket:$rvForceCloseTime:$rvEnabledNetworks" +
                "&&$midItSwitch:$midItPayerFlag:$midItCohortBucket:$midItForceCloseTime:$midItEnabledNetworks:$showRvAsMidPuzzleAd:$forceCloseRvInMidItTime"
    }
}
