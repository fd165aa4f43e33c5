/*
 * Parses one placement's colon-separated force-close runtime string into two parallel groups of
 * settings, one for the normal force close and one for the X-button close, and exposes them
 * through getters. loadRuntime reads the fields in a fixed order and uses getCohortIndex to pick a
 * cohort for each group from the game's calendar day. parseForceCloseRules then fills that group's
 * per-network time map for the chosen cohort. normalForceCloseRuntime and xButtonForceCloseRuntime
 * start true and parsing only ever sets them to false. loadRuntime returns them as a pair, or
 * false for both when the string is invalid, too short or throws.
 */
package forceclose

import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon2.AdmonSdk

public class ForceCloseRuntime {
    var placementSwitch: Boolean = false
    /**
     * Stays -1 until loadRuntime picks a cohort.
     */
    var placementCohortIndex: Int = -1
    var placementPayerFlag: List<Int> = emptyList()
    var placementNetworkConsideration: String = ""
    /**
     * Keys are lowercased network names, and values are the strings of the chosen cohort.
     */
    var placementForceCloseTimeMap: MutableMap<String, List<String>> = mutableMapOf()
    private var placementExcludeNetworks: List<String> = emptyList()
    /**
     * Once a parse sets this to false, loadRuntime never sets it back to true.
     */
    var normalForceCloseRuntime: Boolean = true

    var placementXButtonSwitch: Boolean = false
    var placementXButtonCohortIndex: Int = -1
    var placementXButtonPayerFlag: List<Int> = emptyList()
    var placementXButtonNetworkConsideration: String = ""
    /**
     * Keys carry a _x_button suffix, so rule key NetA is stored as neta_x_button.
     */
    var placementXButtonForceCloseTimeMap: MutableMap<String, List<String>> = mutableMapOf()
    private var placementXButtonExcludeNetworks: List<String> = emptyList()
    var xButtonForceCloseRuntime: Boolean = true


    // Rules are "network@times" entries separated by '#'; cohorts within times are separated by '_', values within a cohort by '*'
    fun parseForceCloseRules(rules: String, placementCohortIndex: Int, expectedSize: Int, type: String) {
        val rulesList = rules.split("#")
        // An empty rules string disables only the group named by type; any type other than
        // normal_close counts as the X-button group.
        if (rules.isEmpty()) {
            if (type == "normal_close") {
                normalForceCloseRuntime = false
            }else{
                xButtonForceCloseRuntime = false
            }
            return
        }
        for (rule in rulesList) {
            val keyValue = rule.split("@")
            // Entries without exactly one '@' are skipped silently, and the group stays enabled.
            if (keyValue.size != 2) continue
            // The suffix is added only when type is exactly x_button_close.
            val key = keyValue[0].lowercase().let {
                if (type == "x_button_close") "${it}_x_button" else it
            }
            val times = keyValue[1].split("_")
            // Each entry must list one cohort per bucket. The first mismatch disables the group
            // and stops, keeping any entries already stored. The check also keeps the cohort
            // index, which getCohortIndex takes from the same bucket list, inside times.
            if(times.size != expectedSize){
                Logger2.d("Feature:", "ForceCloseRuntime: cohort size mismatch for $type key=$key expected=$expectedSize actual=${times.size}")
                if (type == "normal_close") {
                    normalForceCloseRuntime = false
                } else {
                    xButtonForceCloseRuntime = false
                }
                return
            }
            // With cohort index 1 and expected size 2, NetA@10*20_30*40 stores neta -> [30, 40];
            // the values stay strings.
            val timeList = times[placementCohortIndex].split("*")
            if (type == "normal_close") placementForceCloseTimeMap[key] = timeList else placementXButtonForceCloseTimeMap[key] = timeList
        }
    }

    //this is the function to get the cohort index
    fun getCohortIndex(cohortBuckets: List<Int>): Int {
        val gameDay = AdmonSdk.getInstance().applicationData.calendarDay
        // Scans from the last bucket down and returns the highest index whose start day is at or
        // below calendarDay, so the buckets are read as ascending. For [0, 3, 7], day 5 gives 1
        // and day 10 gives 2; a day below every bucket gives 0.
        for (index in cohortBuckets.indices.reversed()) {
            if (gameDay >= cohortBuckets[index]) {
                return index
            }
        }
        return 0
    }

    fun loadRuntime(runtime: String, placement: String?): Pair<Boolean, Boolean> {
        Logger2.d("Feature:", "ForceCloseRuntime: runtime = $runtime")

        try {
            if (!AdUtils.isValidString(runtime)) {
                return Pair(false, false)
            }

            // Field order is: 0 switch, 1 cohort buckets, 2 payer flags, 3 rules, 4 network
            // consideration. Fields 5 to 9 repeat those five for the X button, and 10 and 11 hold
            // each group's excluded networks. Fields past index 11 are ignored.
            val info = runtime.split(":")
            if (info.size < 12) {
                Logger2.d("Feature:", "ForceCloseRuntime: runtime split size is not 12 info.size = ${info.size}")
                return Pair(false, false)
            }

            // Only the exact string 1 turns a switch on.
            placementSwitch = info[0] == "1"
            val placementCohortList: List<Int> =
                info[1].split("_").map { cohortNo -> cohortNo.toInt() }
            placementCohortIndex = getCohortIndex(placementCohortList)
            placementPayerFlag = info[2].split("_").map { flag -> flag.toInt() }
            // Exactly two payer flags are required; with any other count both results are false
            // and the X-button group is left unparsed.
            if (placementPayerFlag.size != 2) {
                return Pair(first = false, second = false)
            }

            parseForceCloseRules(info[3], placementCohortIndex, placementCohortList.size, "normal_close")
            placementNetworkConsideration = info[4].lowercase()

            // Lowercased like the rule keys and the network consideration.
            placementExcludeNetworks = info[10].split("_").map { network ->
                network.lowercase()
            }
            placementXButtonSwitch = info[5] == "1"

            val placementXButtonCohortList = info[6].split("_").map { cohortNo -> cohortNo.toInt() }
            placementXButtonCohortIndex = getCohortIndex(placementXButtonCohortList)
            placementXButtonPayerFlag = info[7].split("_").map { flag -> flag.toInt() }
            // When this check fails, the normal group's fields are already filled, yet both
            // results are false.
            if (placementXButtonPayerFlag.size != 2) {
                return Pair(first = false, second = false)
            }

            parseForceCloseRules(info[8], placementXButtonCohortIndex, placementXButtonCohortList.size, "x_button_close")
            placementXButtonNetworkConsideration = info[9].lowercase()
            placementXButtonExcludeNetworks = info[11].split("_").map { network ->
                network.lowercase()
            }

            Logger2.d("Feature:", "ForceCloseRuntime: $placement switch = $placementSwitch")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementCohortIndex = $placementCohortIndex")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementPayerFlag = $placementPayerFlag")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementNetworkConsideration = $placementNetworkConsideration")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementLevelForceCloseTimeMap = $placementForceCloseTimeMap")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonSwitch = $placementXButtonSwitch")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonCohortIndex = $placementXButtonCohortIndex")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonPayerFlag = $placementXButtonPayerFlag")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonNetworkConsideration = $placementXButtonNetworkConsideration")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonForceCloseTime = $placementXButtonForceCloseTimeMap")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementExcludeNetworks = $placementExcludeNetworks")
            Logger2.d("Feature:", "ForceCloseRuntime: $placement placementXButtonExcludeNetworks = $placementXButtonExcludeNetworks")

            // The switches are not part of this result, so a group can come back true while its
            // switch is off.
            return Pair(normalForceCloseRuntime, xButtonForceCloseRuntime)
        } catch (e: Exception) {
            Logger2.e("Feature:", "ForceCloseRuntime: exception while loading runtimes", e)
            return Pair(first = false, second = false)
        }
    }

    fun getPlacementSwitchRuntime() = placementSwitch

    fun getPlacementPayerFlagRuntime() = placementPayerFlag

    /**
     * Returns the live mutable map rather than a copy, so changes made by the caller show up here.
     */
    fun getPlacementForceCloseTimeRuntime() = placementForceCloseTimeMap

    fun getPlacementExcludeNetworks() = placementExcludeNetworks

    fun getPlacementXButtonSwitchRuntime() = placementXButtonSwitch

    fun getPlacementXButtonPayerRuntime() = placementXButtonPayerFlag

    fun getPlacementForceCloseXButtonTimeRuntime() = placementXButtonForceCloseTimeMap

    fun getPlacementXButtonExcludeNetworks() = placementXButtonExcludeNetworks

    /**
     * Fields are joined with '@' and the two groups with '&&', and the exclude lists come last.
     */
    override fun toString(): String {
        return "placementSwitch=$placementSwitch@placementCohortIndex=$placementCohortIndex@placementPayerFlag=$placementPayerFlag@placementNetworkConsideration=$placementNetworkConsideration@placementForceCloseTime=$placementForceCloseTimeMap@normalForceCloseRuntime=$normalForceCloseRuntime&&placementXButtonSwitch=$placementXButtonSwitch@placementXButtonCohortIndex=$placementXButtonCohortIndex@placementXButtonPayerFlag=$placementXButtonPayerFlag@placementXButtonNetworkConsideration=$placementXButtonNetworkConsideration@placementXButtonForceCloseTime=$placementXButtonForceCloseTimeMap@xButtonForceCloseRuntime=$xButtonForceCloseRuntime@placementExcludeNetworks=$placementExcludeNetworks@placementXButtonExcludeNetworks=$placementXButtonExcludeNetworks"
    }
}
