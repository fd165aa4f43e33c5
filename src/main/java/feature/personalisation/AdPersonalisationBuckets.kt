/*
 * Turns a colon-separated runtime string into per-user ad settings by placing the user into
 * buckets. The caller passes puzzleData through setPuzzleData before loadRuntimes. loadRuntimes
 * maps the calendar day, the average clear time and the recent DAU day count onto threshold lists
 * with computeBucket. It then uses the resulting indices to pick entries out of nested "@" and "_"
 * tables through parseBucketField. The chosen cooldown, puzzle interval and two switches are
 * exposed as read-only properties and through toString. A malformed table gives 0 for its value
 * and clears featureEnabled, which loadRuntimes returns.
 */
package feature.personalisation

import ad.util.Logger2
import ad.util.Utils
import app.admon2.AdmonSdk

class AdPersonalisationBuckets {
    /**
     * The switch properties below are true only when these values are exactly 1, so the 0 returned
     * for a failed field reads as off.
     */
    private var frequencyLogicSwitchValue = 0
    private var frequencyIncSwitchValue = 0

    /**
     * Starts true and is only ever set to false, in parseBucketField. Nothing shown sets it back,
     * so after one bad field every later loadRuntimes on this instance returns false.
     */
    private var featureEnabled = true

    /**
     * Each bucket holds (index of the matched threshold, number of thresholds) from computeBucket;
     * (-1, -1) means not computed or unusable.
     */
    private var cohortBucket = Pair(-1, -1)
    /**
     * Holds the divisor in first and the dividend in second for the average clear time. It stays
     * (0, 0), giving 0.0, unless setPuzzleData runs before loadRuntimes.
     */
    private var puzzleData = Pair<Long, Long>(0, 0)
    private var avgClearTimeBucket = Pair(-1, -1)
    private var dauDaysBucket = Pair(-1, -1)
    var coolDownTime = 0
        private set
    var puzzleInterval = 0
        private set
    val frequencyIncSwitch: Boolean
        get() = (frequencyIncSwitchValue == 1)
    val frequencyLogicSwitch: Boolean
        get() = (frequencyLogicSwitchValue == 1)

    fun setPuzzleData(value: Pair<Long, Long>) {
        puzzleData = value
    }

    /**
     * Splits value on "@" and requires bucketToUse.second groups, then takes group
     * bucketToUse.first. It splits that group on "_", requires bucketToUseForInnerArray.second
     * entries and parses the entry at bucketToUseForInnerArray.first. For example,
     * "1_0@0_1@1_1@0_0" with (2, 4) and (1, 2) takes "1_1" and returns 1.
     */
    private fun parseBucketField(
        value: String, bucketToUse: Pair<Int, Int>,
        bucketToUseForInnerArray: Pair<Int, Int>
    ): Int {
        return try {
            if (!Utils.isValidString(value)) {
                //bucketing is off
                featureEnabled = false
                0
            } else {
                val parsedPersonalisationRuntimeBuckets = value.split("@")
                // A -1 index means the value matched no threshold; it is rejected here rather than
                // used to index the list.
                if (bucketToUse.first <= -1) {
                    featureEnabled = false
                    0
                } else if (parsedPersonalisationRuntimeBuckets.size != bucketToUse.second) {
                    featureEnabled = false
                    0
                } else {
                    val innerValueArray =
                        parsedPersonalisationRuntimeBuckets[bucketToUse.first].split("_")

                    if (bucketToUseForInnerArray.first <= -1) {
                        featureEnabled = false
                        0
                    } else if (innerValueArray.size != bucketToUseForInnerArray.second) {
                        featureEnabled = false
                        0
                    } else {
                        innerValueArray[bucketToUseForInnerArray.first].toInt()
                    }
                }
            }
        } catch (e: Exception) {
            featureEnabled = false
            Logger2.d("Feature:", "itAdPersonalisation: exception while calculating bucket runtimes $value")
            AdmonSdk.instance.admonConfig.logException(e)
            0
        }
    }

    /**
     * Returns the highest index whose threshold is at most value, together with the threshold
     * count. For example, "0_3_7" with 5 gives (1, 3), with 9 gives (2, 3), and with -1 gives (-1,
     * 3).
     */
    private fun computeBucket(buckets: String, value: Double): Pair<Int, Int> {
        if (!Utils.isValidString(buckets)) {
            return Pair(-1, -1)
        } else if (buckets == "-1") {
            return Pair(-1, -1)
        }
        // A non-numeric entry throws during parsing and gives (-1, -1).
        try {
            //this will give me the bracket
            val bracket = buckets
                .split("_")
                .map { it.toDouble() }
                .withIndex()
                .reversed()
                .find { value >= it.value }
                ?.index ?: -1

            val parsedBucket = buckets
                .split("_")
                .map { it.toDouble() }

            return Pair(bracket, parsedBucket.size)
        } catch (e: Exception) {
            Logger2.e("Feature:", "itAdPersonalisation: exception while calculating bucket $buckets $e")
            return Pair(-1, -1)
        }
    }

    fun loadRuntimes(runtimeString: String): Boolean {
        if (!Utils.isValidString(runtimeString)) {
            return false
        }

        return try {
            val userDataFeatureRuntimeBuckets = runtimeString.split(
                ":"
            )

            // The 13 fields are three threshold lists, two switch tables, four cooldown tables and
            // four puzzle-interval tables chosen by the DAU bucket.
            if (userDataFeatureRuntimeBuckets.size < 13) {
                Logger2.d(
                    "Feature:",
                    "itAdPersonalisation: runtime length less ${userDataFeatureRuntimeBuckets.size}"
                )
                return false
            }

            // The DAU count below covers the window from the n=7 timestamp to the n=1 timestamp.
            val currentDay = Utils.getDMinusNthDayMidnightTimestamp(1)
            val thisDay = Utils.getDMinusNthDayMidnightTimestamp(7)

            val thisDayCalendarDay = AdmonSdk.instance.applicationData.calendarDay
            // A first value of 0 gives 0.0 instead of a division by zero; for example, (4, 600)
            // gives 150.0.
            val avgPuzzleClearTime = if (puzzleData.first != 0L) {
               puzzleData.second.toDouble() / puzzleData.first
            } else {
                0.0
            }

            val dauDaysInLast7Days =
                AdmonSdk.instance.featureController.historicalClient.getDauDaysLastNDays(
                    thisDay,
                    currentDay
                )

            Logger2.d("Feature:", "itAdPersonalisation: calendarDay: $thisDayCalendarDay")
            Logger2.d("Feature:", "itAdPersonalisation: puzzleData: $puzzleData")
            Logger2.d("Feature:", "itAdPersonalisation: avgPuzzleClearTime: $avgPuzzleClearTime")
            Logger2.d("Feature:", "itAdPersonalisation: dauDaysInLast7Days: $dauDaysInLast7Days")

            cohortBucket = computeBucket(
                userDataFeatureRuntimeBuckets[0],
                thisDayCalendarDay.toDouble()
            )

            avgClearTimeBucket = computeBucket(
                userDataFeatureRuntimeBuckets[1],
                avgPuzzleClearTime
            )
            dauDaysBucket = computeBucket(
                userDataFeatureRuntimeBuckets[2],
                dauDaysInLast7Days.toDouble()
            )

            Logger2.d(
                "Feature:",
                "itAdPersonalisation: cohortBucket: ${cohortBucket.first} " +
                        "cohortBucketLength: ${cohortBucket.second}"
            )
            Logger2.d(
                "Feature:",
                "itAdPersonalisation: avgClearTimeBucket: ${avgClearTimeBucket.first} " +
                        "avgClearTimeBucketLength: ${avgClearTimeBucket.second}"
            )
            Logger2.d(
                "Feature:",
                "itAdPersonalisation: dauDaysBucket: ${dauDaysBucket.first} " +
                        "dauDaysBucketLength: ${dauDaysBucket.second}"
            )

            // A value below the first threshold of any list gives index -1 and stops the load
            // here.
            if (cohortBucket.first == -1 ||
                avgClearTimeBucket.first == -1 ||
                dauDaysBucket.first == -1
            ) {
                Logger2.d("Feature:", "itAdPersonalisation: buckets calculated are not correct")
                return false
            }

            // Exactly four DAU thresholds keep 5 + index within fields 5..8 and 9 + index within
            // 9..12. For example, index 2 reads the cooldown from field 7 and the interval from
            // field 11.
            if (dauDaysBucket.second != 4) {
                Logger2.d(
                    "Feature:",
                    "itAdPersonalisation: dau days bucket length is wrong, turning off feature"
                )
                return false
            }

            // Both switches use the DAU bucket for the outer "@" group and the clear-time bucket
            // for the inner entry. The cooldown and interval below use the cohort bucket for the
            // outer group instead.
            frequencyLogicSwitchValue = parseBucketField(
                userDataFeatureRuntimeBuckets[3],
                bucketToUse = dauDaysBucket,
                bucketToUseForInnerArray = avgClearTimeBucket
            )
            frequencyIncSwitchValue = parseBucketField(
                userDataFeatureRuntimeBuckets[4],
                bucketToUse = dauDaysBucket,
                bucketToUseForInnerArray = avgClearTimeBucket
            )
            coolDownTime = parseBucketField(
                userDataFeatureRuntimeBuckets[5 + dauDaysBucket.first],
                bucketToUse = cohortBucket,
                bucketToUseForInnerArray = avgClearTimeBucket
            )
            puzzleInterval = parseBucketField(
                userDataFeatureRuntimeBuckets[9 + dauDaysBucket.first],
                bucketToUse = cohortBucket,
                bucketToUseForInnerArray = avgClearTimeBucket
            )

            Logger2.d("Feature:", "itAdPersonalisation: frequencyLogicSwitch $frequencyLogicSwitchValue")
            Logger2.d("Feature:", "itAdPersonalisation: frequencyIncSwitch $frequencyIncSwitchValue")
            Logger2.d("Feature:", "itAdPersonalisation: coolDownTime $coolDownTime")
            Logger2.d("Feature:", "itAdPersonalisation: puzzleInterval $puzzleInterval")

            // All four values are assigned even when a field failed, with 0 for each failed one;
            // the result is true only if featureEnabled is still set.
            return featureEnabled
        } catch (e: Exception) {
            Logger2.e("Feature:", "itAdPersonalisation: exception in parsing runtimes $e")
            false
        }
    }

    override fun toString(): String {
        // The order is cooldown, interval, increase switch, then logic switch, for example
        // "30:5:1:0".
        return "$coolDownTime:$puzzleInterval:$frequencyIncSwitchValue:$frequencyLogicSwitchValue"
    }
}
