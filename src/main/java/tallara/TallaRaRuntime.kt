/*
 * Parses a colon-separated config string into per-flow minimum days and tile-number lists. It
 * picks a slot by payer status and a bucket by average puzzle clears per active day. The caller
 * must set totalPuzzleClears before calling loadRuntimes, which divides it by active days in the
 * seven-day window and uses the quotient to index bucket lists. Parsed values live in public
 * fields that the feature reads. Any failing step returns false, and fields set before that step
 * keep their new values.
 */
package tallara

import app.admon2.AdmonSdk
import ad.util.Logger2
import ad.util.Utils

class TallaRaRuntime {

    fun loadRuntimes(runtime: String?): Boolean {
        if (!Utils.isValidString(runtime)) {
            return false
        }

        try {
            // At least seven segments are needed, in order: three minimum-day fields, the bucket
            // limits, and then three tile tables.
            val runtimes = runtime!!.split(":")
            if (runtimes.size < 7) {
                Logger2.d("Feature:", "tallaRa: runtime length less ${runtimes.size}")
                return false
            }

            val configDay = Utils.getDMinusNthDayMidnightTimestamp(1)
            val firstDay = Utils.getDMinusNthDayMidnightTimestamp(7)
            val isPayer = AdmonSdk.instance.applicationData.payerStatus
            // Non-payers read slot 1 and payers read slot 0 of each split field, so "5_3" gives
            // payers 5 and non-payers 3.
            val payerIdentifier = if (!isPayer) 1 else 0

            val calendarDay = AdmonSdk.instance.applicationData.calendarDay
            val dauDaysInLast7Days = AdmonSdk.instance.featureController.historicalClient.getDauDaysLastNDays(firstDay, configDay)
            // Zero active days yields 0.0 rather than a division by zero; 35 clears over 5 days
            // gives 7.0.
            clearsPerDauDays = if (dauDaysInLast7Days != 0) {
                totalPuzzleClears / (dauDaysInLast7Days.toDouble())
            } else {
                0.0
            }
            Logger2.d("Feature:", "tallaRa: calendarDay: $calendarDay")
            Logger2.d("Feature:", "tallaRa: totalPuzzleClears: $totalPuzzleClears")
            Logger2.d("Feature:", "tallaRa: dauDaysInLast7Days: $dauDaysInLast7Days")
            Logger2.d("Feature:", "tallaRa: clearsPerDauDays: $clearsPerDauDays")

            gateLogicMinDiff = runtimes[0].split("_")[payerIdentifier].toInt()
            doubleLogicMinDiff = runtimes[1].split("_")[payerIdentifier].toInt()
            autoTriggerLogicMinDiff = runtimes[2].split("_")[payerIdentifier].toInt()
            // A negative bucket must stop parsing here, because the tile tables below are indexed
            // by it.
            clearBucket = findBucket(runtimes[3].split("^")[payerIdentifier], clearsPerDauDays)
            if (clearBucket < 0) {
                Logger2.d("Feature:", "tallaRa: clear bucket not calculated correctly $clearBucket")
                return false
            }

            // "^" separates payer groups, "@" separates buckets and "_" separates tiles; with
            // "1_2@3_4^5@6", a payer in bucket 1 gets [3, 4] and a non-payer in bucket 0 gets [5].
            // A missing bucket or a non-numeric tile throws and leads to false.
            gateTiles = runtimes[4].split("^")[payerIdentifier].split("@")[clearBucket].split("_").map { it.toInt() }
            doubleTiles = runtimes[5].split("^")[payerIdentifier].split("@")[clearBucket].split("_").map { it.toInt() }
            autoTriggerTiles = runtimes[6].split("^")[payerIdentifier].split("@")[clearBucket].split("_").map { it.toInt() }
            
            Logger2.d("Feature:", "tallaRa: clearBucket: $clearBucket")
            Logger2.d("Feature:", "tallaRa: gateLogicMinDiff $gateLogicMinDiff")
            Logger2.d("Feature:", "tallaRa: doubleLogicMinDiff $doubleLogicMinDiff")
            Logger2.d("Feature:", "tallaRa: autoTriggerLogicMinDiff $autoTriggerLogicMinDiff")
            Logger2.d("Feature:", "tallaRa: gateTileNumbers $gateTiles")
            Logger2.d("Feature:", "tallaRa: doubleTileNumbers $doubleTiles")
            Logger2.d("Feature:", "tallaRa: autoTriggerTileNumbers $autoTriggerTiles")
            return true
        } catch (runtimeReadError: Exception) {
            Logger2.e("Feature:", "tallaRa: exception in parsing runtimes $runtimeReadError")
        }

        return false
    }

    override fun toString(): String {
        // Minimum days and sorted tile lists are joined by ":" for the health check.
        return gateLogicMinDiff.toString() + ":" + doubleLogicMinDiff + ":" + autoTriggerLogicMinDiff +
                ":" + gateTileNumbers + ":" + doubleTileNumbers + ":" + autoTriggerTileNumbers
    }

    /**
     * Scans limits from last to first and returns the index of the highest one not above the
     * value; with "0_3_6", 4.2 gives 1 and 7.0 gives 2. A value below every limit, "-1" or an
     * unparseable entry gives -1.
     */
    private fun findBucket(bucketLimit: String, clearsPerDauDays: Double): Int {
        if (!Utils.isValidString(bucketLimit)) {
            return -1
        }
        if (bucketLimit == "-1") {
            return -1
        }

        try {
            val bucketLimitList = bucketLimit.split("_").map { it.toDouble() }
            for (index in bucketLimitList.size - 1 downTo 0 step 1) {
                if (clearsPerDauDays >= bucketLimitList[index]) {
                    return index
                }
            }
        } catch (e: Exception) {
            Logger2.e("Feature:", "tallaRa: exception while calculating bucket $bucketLimit $e")
            return -1
        }
        return -1
    }

    // [gateLogicMinDiff, doubleLogicMinDiff, autoTriggerLogicMinDiff, bucketLimit, gatingTileNumberList, doubleTileNumberList, autoTriggerTileNumberList]
    var totalPuzzleClears: Long = 0L
    /**
     * Also read by the feature's tracking call, which rounds it to two decimals.
     */
    var clearsPerDauDays = 0.0

    /**
     * -1 means no bucket has been chosen, and loadRuntimes rejects it.
     */
    var clearBucket = -1
    /**
     * -1 is the value the feature treats as disabling the flow.
     */
    var gateLogicMinDiff = -1
    var doubleLogicMinDiff = -1
    var autoTriggerLogicMinDiff = -1

    private var gateTiles: List<Int> = emptyList()
    private var doubleTiles: List<Int> = emptyList()
    private var autoTriggerTiles: List<Int> = emptyList()

    /**
     * Each read returns a new ascending list, whatever order the config gave.
     */
    val gateTileNumbers get() = gateTiles.sorted()
    val doubleTileNumbers get() = doubleTiles.sorted()
    val autoTriggerTileNumbers get() = autoTriggerTiles.sorted()
}
