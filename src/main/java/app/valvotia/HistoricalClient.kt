/*
 * Keeps a per-user history of ad impressions, clicks, ad unit requests, puzzle clears, purchases
 * and crashes by forwarding events to a HistoricalRepository, and answers aggregate queries over
 * that history. initialize must run first. It builds the repository over the given key-value
 * store, runs a one-time import of older stored data, clears previous data and creates new DAU
 * data, and only then sets the initialized flag. Most public methods check that flag before
 * touching the repository. Event hooks return at once and leave the repository work to IO
 * coroutines, while queries are mostly suspend functions that fall back to 0, -1, an empty result
 * or null when the client is not ready. Full-screen impressions wait in the key-value store until
 * the ad is hidden or the next start, and trackHistoricData turns the last four weeks into
 * mediation tracking events.
 */
package app.valvotia

import ad.bridge.AutomationManager
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.admon2.AdmonSdk
import app.admon2.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.russhwolf.settings.Settings as KeyValueStore

class HistoricalClient {
    /**
     * Set only after initialize has built the repository; while false, the guarded methods return
     * their fallback values without touching repository or keyValueStore.
     */
    private var initialized = false
    /**
     * Null until initialize assigns it, and later code dereferences it with !!, so paths without
     * an initialized check need initialize to have run first.
     */
    private var repository: HistoricalRepository? = null
    private var keyValueStore: KeyValueStore? = null
    /**
     * Read by getImpsCountForPlacement, where a placement with no entry counts as 0.
     */
    private val impsCountByPlacement = mutableMapOf<Int, Int>()
    /**
     * Last full-screen impression handed to onImpressionReceived; the same data is persisted under
     * FULL_SCREEN_IMPRESSION_STORE_KEY, and that stored copy is what
     * checkAndUpdatePendingImpression reads back.
     */
    private var pendingImpression: ImpressionData2? = null

    /**
     * Writable from outside; setting it to true is only valid once initialize has assigned
     * repository and keyValueStore, because the guarded methods then dereference them with !!.
     */
    var isInitialized: Boolean
        get() = initialized
        set(value) {
            initialized = value
        }

    /**
     * Step order matters: the migration runs before the flag is set because it does not check it,
     * while checkAndUpdatePendingImpression and updateUserDataAtSessionStart return early unless
     * the flag is set, so they must come after it. Any exception is logged and swallowed; if it
     * happens before the flag is set, the client stays uninitialized and every guarded method
     * returns its fallback.
     */
    suspend fun initialize(appContext: AppContext, keyValueStore: KeyValueStore) {
        try {
            "HistoricalClient: Starting initialization".also {
                Logger2.d(TAG, it)
            }
            this.keyValueStore = keyValueStore
            repository = HistoricalRepository(appContext, keyValueStore)

            checkAndMigrateFlutterData()
            repository!!.clearPreviousData()
            repository!!.createNewDauData()
            initialized = true

            // Replays a full-screen impression that an earlier session persisted but did not
            // consume, before this session's own events arrive.
            checkAndUpdatePendingImpression()

            // Session-start user state comes from the SDK config and application data; the
            // repository write itself happens later on the IO coroutine that
            // updateUserDataAtSessionStart launches.
            val config = AdmonSdk.getInstance().admonConfig
            val applicationData = AdmonSdk.getInstance().applicationData
            val isSubscriber = config.isSubscriber
            val totalIAPAmount = config.totalIAPAmount()
            val purchaseTimestamp = config.purchaseTimestamp()
            val isPayer = applicationData.payerStatus
            val walletBalance = config.walletBalance()
            val isfirstSessionOfTheDay = applicationData.firstSessionOfTheDay
            val isUserNoAdsBuyer = config.isUserNoAdsBuyer
            updateUserDataAtSessionStart(
                isPayer,
                isSubscriber,
                totalIAPAmount,
                purchaseTimestamp,
                walletBalance,
                isfirstSessionOfTheDay,
                isUserNoAdsBuyer
            )

            "HistoricalClient: initialization complete".also {
                Logger2.d(TAG, it)
            }

            showAllImpressionData()

            // Only under automation, logs DAU day counts for 7, 14 and 28 day windows that all end
            // at the timestamp from getDMinusNthDayMidnightTimestamp(1); the values are only
            // logged, not stored.
            if (AdmonSdk.getInstance().isAutomationRunning) {
                val endTimeStamp = AdUtils.getDMinusNthDayMidnightTimestamp(1)
                val last7DauDays =
                    getDauDaysLastNDays(
                        AdUtils
                            .getDMinusNthDayMidnightTimestamp(7),
                        endTimeStamp
                    )
                val last14DauDays =
                    getDauDaysLastNDays(
                        AdUtils
                            .getDMinusNthDayMidnightTimestamp(14),
                        endTimeStamp
                    )
                val last28DauDays =
                    getDauDaysLastNDays(
                        AdUtils
                            .getDMinusNthDayMidnightTimestamp(28),
                        endTimeStamp
                    )
                Logger2.d("UserData:", "Last7DauDays: $last7DauDays")
                Logger2.d("UserData:", "Last14DauDays: $last14DauDays")
                Logger2.d("UserData:", "Last28DauDays: $last28DauDays")
            }
        } catch (e: Exception) {
            "HistoricalClient: Exception in historic client initialize".also {
                Logger2.e(TAG, it, e)
            }
        }
    }

    /**
     * Sends two mediation events per weekly window: historic_placement_tracking with imps and
     * revenue-per-imp strings for placement ids 2, 1, 3, 4 and 5, and historic_data_tracking with
     * imps and average revenue for ad types 2, 1, 3 and 4. Both carry the key weekNumber@dauDays
     * plus the puzzle clear count and average, and each multi-value field is joined with @, e.g.
     * "3@0@1@0@12".
     */
    suspend fun trackHistoricData() {
        // A single-entry array, so the outer loop runs once with day = 1, and that value is passed
        // as the adType argument to getPlacementImpsLastNDays.
        val days = intArrayOf(1)
        for (day in days) {
            // Taking each step as whole days, as the loop comment does, the windows are D-7..D-1,
            // D-14..D-8, D-21..D-15 and D-28..D-22; the next start, D-35, falls below
            // monthStartTimeStamp, so four weeks are reported.
            var endTimeStamp = AdUtils.getDMinusNthDayMidnightTimestamp(1)
            var weekStartTimeStamp = AdUtils.getDMinusNthDayMidnightTimestamp(7)
            val monthStartTimeStamp = AdUtils.getDMinusNthDayMidnightTimestamp(28)
            var weekNumber = 1
            // Walks back one week at a time over the last 28 days
            while (weekStartTimeStamp >= monthStartTimeStamp) {
                val dauDays = getDauDaysLastNDays(weekStartTimeStamp, endTimeStamp)
                val puzzleDetails = getPuzzleClearDetailsLastNDays(weekStartTimeStamp, endTimeStamp)
                // The first value of the puzzle pair is both the divisor and the count sent in the
                // events; a zero count yields "0" instead of dividing, while e.g. first 4 and
                // second 300 formats 75.0 with %.6f.
                val puzzleAverage =
                    if (puzzleDetails.first.toInt() == 0) "0" else AdUtils.formatStringDouble(
                        puzzleDetails.second / puzzleDetails.first.toDouble(),
                        "%.6f"
                    )

                // Placement ids 2, 1, 3, 4 and 5 fill the dd, week, month, year and lifetime
                // slots, and all five are queried over the same weekly window.
                val ddStats =
                    getPlacementImpsLastNDays(2, day, weekStartTimeStamp, endTimeStamp)
                val weekStats = getPlacementImpsLastNDays(
                    1,
                    day,
                    weekStartTimeStamp,
                    endTimeStamp
                )
                val monthStats = getPlacementImpsLastNDays(
                    3, day,
                    weekStartTimeStamp, endTimeStamp
                )
                val yearStats =
                    getPlacementImpsLastNDays(4, day, weekStartTimeStamp, endTimeStamp)
                val lifetimeStats =
                    getPlacementImpsLastNDays(5, day, weekStartTimeStamp, endTimeStamp)

                // Each value is the plain ratio revenue / imps, e.g. 0.02 over 4 imps gives 0.005
                // before formatting; zero imps gives "0" and avoids the division.
                val ddCpm =
                    if (ddStats.first == 0) "0" else AdUtils.formatStringDouble(ddStats.second / ddStats.first.toDouble(), "%.6f")
                val weekCpm =
                    if (weekStats.first == 0) "0" else AdUtils.formatStringDouble(weekStats.second / weekStats.first.toDouble(), "%.6f")
                val monthCpm =
                    if (monthStats.first == 0) "0" else AdUtils.formatStringDouble(monthStats.second / monthStats.first.toDouble(), "%.6f")
                val yearCpm =
                    if (yearStats.first == 0) "0" else AdUtils.formatStringDouble(yearStats.second / yearStats.first.toDouble(), "%.6f")
                val lifetimeCpm =
                    if (lifetimeStats.first == 0) "0" else AdUtils.formatStringDouble(lifetimeStats.second / lifetimeStats.first.toDouble(), "%.6f")

                // Example: the second week with 5 DAU days gives "2@5".
                val trackingKey = "$weekNumber@$dauDays"
                val placementImps =
                    "${ddStats.first}@${weekStats.first}@${monthStats.first}@${yearStats.first}@${lifetimeStats.first}"
                val placementCpms = "$ddCpm@$weekCpm@$monthCpm@$yearCpm@$lifetimeCpm"

                AdmonSdk.getInstance().mediation.trackAd(
                    "historic_placement_tracking", trackingKey,
                    puzzleDetails.first.toString(), puzzleAverage, placementImps, placementCpms
                )

                // Ad type ids here follow the variable names: 2 banner, 1 interstitial, 3
                // rewarded, 4 app open, the same ids the migration pairs with the BN, IT, RV and
                // AO series.
                val bannerImps = getImpsCountLastNDays(2, weekStartTimeStamp, endTimeStamp)
                val interstitialImps = getImpsCountLastNDays(1, weekStartTimeStamp, endTimeStamp)
                val rewardedImps = getImpsCountLastNDays(3, weekStartTimeStamp, endTimeStamp)
                val appOpenImps = getImpsCountLastNDays(4, weekStartTimeStamp, endTimeStamp)

                // The average covers the most recent N impressions of the ad type, where N is this
                // window's count, and passes -1 for both timestamps rather than the window's
                // bounds; e.g. 6 banner imps this week averages the latest 6 banner impressions on
                // record.
                val bannerAvgRevenue = if (bannerImps == 0) "0" else AdUtils.formatStringDouble(
                    getAverageRevenueOfLastNImpressions(2, bannerImps),
                    "%.6f"
                )
                val interstitialAvgRevenue = if (interstitialImps == 0) "0" else AdUtils.formatStringDouble(
                    getAverageRevenueOfLastNImpressions(1, interstitialImps),
                    "%.6f"
                )
                val rewardedAvgRevenue = if (rewardedImps == 0) "0" else AdUtils.formatStringDouble(
                    getAverageRevenueOfLastNImpressions(3, rewardedImps),
                    "%.6f"
                )
                val appOpenAvgRevenue = if (appOpenImps == 0) "0" else AdUtils.formatStringDouble(
                    getAverageRevenueOfLastNImpressions(4, appOpenImps),
                    "%.6f"
                )

                val adTypeImps = "$bannerImps@$interstitialImps@$rewardedImps@$appOpenImps"
                val adTypeAvgRevenues =
                    "$bannerAvgRevenue@$interstitialAvgRevenue@$rewardedAvgRevenue@$appOpenAvgRevenue"

                AdmonSdk.getInstance().mediation.trackAd(
                    "historic_data_tracking", trackingKey,
                    puzzleDetails.first.toString(), puzzleAverage, adTypeImps, adTypeAvgRevenues
                )

                // The next window ends one step before the current start, so consecutive weeks do
                // not share a day.
                endTimeStamp = AdUtils.getSubtractedNthDayTimestamp(weekStartTimeStamp, 1)
                weekStartTimeStamp = AdUtils.getSubtractedNthDayTimestamp(weekStartTimeStamp, 7)
                weekNumber++
            }
        }
    }

    /**
     * Consumes the persisted full-screen impression, if any. The key is removed before decoding,
     * so malformed JSON is logged and dropped rather than retried. Called from initialize and from
     * onAdHidden.
     */
    private suspend fun checkAndUpdatePendingImpression() {
        if (!initialized) return
        try {
            val pendingImpressionData = keyValueStore!!.getStringOrNull(FULL_SCREEN_IMPRESSION_STORE_KEY)
            pendingImpressionData?.let {
                keyValueStore!!.remove(FULL_SCREEN_IMPRESSION_STORE_KEY)
                val impression = Json.decodeFromString(ImpressionData2.serializer(), it)
                repository!!.updateForAdImpression(impression)
            }
        } catch (e: Exception) {
            "HistoricalClient: checkAndUpdatePendingImpression".also {
                Logger2.e(TAG, it, e)
            }
        }

    }

    /**
     * One-time import of older stored data, skipped once FLUTTER_HISTORIC_DATA_MIGRATION_KEY holds
     * MIGRATION_SUCCESS_VALUE. It has no initialized check, which lets initialize call it before
     * setting the flag.
     */
    private suspend fun checkAndMigrateFlutterData() {
        try {
            val migrationStatus =
                keyValueStore!!.getStringOrNull(FLUTTER_HISTORIC_DATA_MIGRATION_KEY)
            if (migrationStatus == MIGRATION_SUCCESS_VALUE) {
                return
            }

            "HistoricalClient: Starting Migration.".also { Logger2.d(TAG, it) }
            // Existing history is reset and the marker is written before any older data is read,
            // so if a later step throws, the error is only logged and the import does not run
            // again on the next start.
            repository!!.resetHistoricData()
            keyValueStore!!.putString(FLUTTER_HISTORIC_DATA_MIGRATION_KEY, MIGRATION_SUCCESS_VALUE)

            val flutterData = FlutterData()
            flutterData.readFlutterJson()

            // Aggregated series use ids 2, 1, 3 and 4 for BN, IT, RV and AO; the per-impression
            // lists below reuse those ids and add 6 for the audio list.
            val timeToCPMnImpsBN = flutterData.getTimeToCPMnImpsBN()
            repository!!.migrateAggregatedImpressionData(
                timeToCPMnImpsBN,
                2L
            )
            val timeToCPMnImpsIT = flutterData.getTimeToCPMnImpsIT()
            repository!!.migrateAggregatedImpressionData(
                timeToCPMnImpsIT,
                1L
            )
            val timeToCPMnImpsRV = flutterData.getTimeToCPMnImpsRV()
            repository!!.migrateAggregatedImpressionData(
                timeToCPMnImpsRV,
                3L
            )
            val timeToCPMnImpsAO = flutterData.getTimeToCPMnImpsAO()
            repository!!.migrateAggregatedImpressionData(timeToCPMnImpsAO, 4L)

            repository!!.migrateImpsData(
                flutterData.getBannerCPMs(), 2L
            )

            repository!!.migrateImpsData(
                flutterData.getInterstitialCPMs(),
                1L
            )

            repository!!.migrateImpsData(
                flutterData.getRewardedVideoCPMs(),
                3L
            )

            repository!!.migrateImpsData(flutterData.getAppOpenCPMs(), 4L)

            repository!!.migrateImpsData(flutterData.getAudioCPMs(), 6L)

            repository!!.migrateAggregatedPuzzleData(flutterData)

            repository!!.migratePuzzleData(flutterData)

            repository!!.migrateCrashesData(flutterData.crashesPerDauData)

            // Everything migrated is persisted by one saveData call after all steps have run.
            repository!!.saveData()
            "HistoricalClient: Historic Data migration complete".also {
                Logger2.d(TAG, it)
            }
        } catch (e: Exception) {
            "HistoricalClient: checkAndMigrateFlutterData".also {
                Logger2.e(TAG, it, e)
            }
        }
    }

    private suspend fun showAllImpressionData() {
        repository!!.showAllImpressionData()
    }

    /**
     * The try block covers only the launch: the repository write runs later on an IO coroutine,
     * after this method has returned.
     */
    fun updateUserDataAtSessionStart(
        isPayer: Boolean,
        isSubscriber: Boolean,
        iapRevenue: Double,
        purchaseTimestamp: Long,
        walletBalance: Int,
        isFirstSessionOfTheDay: Boolean,
        isNoAdPurchaser: Boolean
    ) {
        if (!initialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                repository!!.updateUserDataAtSessionStart(
                    isPayer,
                    isSubscriber,
                    iapRevenue,
                    purchaseTimestamp,
                    walletBalance,
                    isFirstSessionOfTheDay,
                    isNoAdPurchaser
                )
            }
        } catch (e: Exception) {
            "HistoricalClient: updateUserDataAtSessionStart".also {
                Logger2.e(TAG, it, e)

            }
        }
    }

    /**
     * Passes -1 as adType and keeps only the impression count from the pair.
     */
    suspend fun getPlacementImpsCountLastNDays(
        placement: Int,
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Int {
        if (!initialized) return 0

        val pair = getPlacementImpsLastNDays(placement, -1, startTimeStamp, endTimeStamp)
        return pair.first
    }

    /**
     * Reads imps and revenue_sum from the repository aggregate for this placement and ad type,
     * with -1 as the first filter argument. Missing keys count as 0, and any exception gives (0,
     * 0.0), the same as an uninitialized client.
     */
    suspend fun getPlacementImpsLastNDays(
        placement: Int,
        adType: Int,
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Pair<Int, Double> {
        if (!initialized) return Pair(0, 0.0)

        try {
            val impressionMap = repository!!.getAggregatedDataLastNDays(
                -1,
                placement.toLong(),
                adType.toLong(),
                startTimeStamp,
                endTimeStamp
            )

            val imps = impressionMap["imps"]?.toInt() ?: 0
            val revenue = impressionMap["revenue_sum"]?.toDouble() ?: 0.0
            return Pair(imps, revenue)
        } catch (e: Exception) {
            "HistoricalClient: getPlacementImpsLastNDays".also {
                Logger2.e(TAG, it, e)
            }
        }

        return Pair(0, 0.0)
    }

    /**
     * 0 both when uninitialized and when the repository has no lifetime record for the placement.
     */
    suspend fun getLifetimeImpsCountForPlacement(placement: Int): Int {
        if (!initialized) return 0

        val impressionMap =
            repository!!.getLifetimeData(-1, placement.toLong(), -1) ?: return 0
        return impressionMap["imps"]?.toInt() ?: 0
    }

    /**
     * Null unless the client is initialized and the lifetime record holds both imps and clicks, so
     * callers can tell missing data from a real zero.
     */
    suspend fun getLifetimeImpsClickForAdType(adType: Int): Pair<Int, Int>? {
        if (!initialized) return null

        val impressionMap = repository!!.getLifetimeData(adType.toLong(), -1, -1) ?: return null
        val imps = impressionMap["imps"]?.toInt() ?: return null
        val clicks = impressionMap["clicks"]?.toInt() ?: return null
        return Pair(imps, clicks)
    }

    fun getImpsCountForPlacement(placement: Int): Int {
        if (!initialized) return 0

        val imps = impsCountByPlacement[placement]
        return imps ?: 0
    }

    /**
     * Repository IAP total plus lifetime ad revenue_sum queried with -1 for all three filters; a
     * missing lifetime record or key adds 0.
     */
    suspend fun getTotalRevForUser(): Double {
        if (!initialized) return 0.0

        val totalIapRevenue = repository!!.getTotalIapRev()
        val lifetimeMap = repository!!.getLifetimeData(-1, -1, -1)
        val adRevenue = if (lifetimeMap != null) lifetimeMap["revenue_sum"]?.toDouble() ?: 0.0 else 0.0
        return totalIapRevenue + adRevenue
    }

    fun getTotalIapRevForUser(): Double {
        if (!initialized) return 0.0

        return repository!!.getTotalIapRev()
    }

    /**
     * -1 marks an uninitialized client, keeping it apart from a count of 0.
     */
    suspend fun getRecordCountForAdType(adType: Int): Int {
        if (!initialized) return -1

        return repository!!.getImpressionCount(adType, -1, -1)
    }
    /**
     * Under automation, answers from AutomationManager's CPM lists instead of the repository:
     * adType 1 reads itAdTypeHistoricalCpm and any other value reads rvAdTypeHistoricalCpm. The
     * result is (size, sum), e.g. [0.5, 1.5] gives (2, 2.0). An empty list falls through to the
     * repository query, which receives the Int timestamps widened to Long.
     */
    suspend fun getImpsRevenueSumForAdType(adType: Int,lastN:Int,startTimestamp:Int = -1,endTimestamp: Int = -1): Pair<Int,Double> {
        if (!initialized) return Pair(0,0.0)

        if (AdmonSdk.getInstance().isAutomationRunning) {
            Logger2.d(
                "Automation:",
                "getImpsRevenueSumForAdType 1"
            )
            if (adType == 1) {

                val itRev =
                    AutomationManager.getInstance().itAdTypeHistoricalCpm
                Logger2.d(
                    "Automation:",
                    "getImpsRevenueSumForAdType 2"
                )
                if (itRev.isNotEmpty()) {
                    Logger2.d(
                        "Automation:",
                        "getImpsRevenueSumForAdType returning ${itRev.size} sum = ${
                            itRev.sum()
                        }"
                    )
                    return Pair(
                        itRev.size,
                        itRev.sum()
                    )
                }
            } else {
                val rvRev =
                    AutomationManager.getInstance().rvAdTypeHistoricalCpm
                Logger2.d(
                    "Automation:",
                    "getImpsRevenueSumForAdType 3"
                )
                if (rvRev.isNotEmpty()) {
                    Logger2.d(
                        "Automation:",
                        "getImpsRevenueSumForAdType returning ${rvRev.size} sum = ${
                            rvRev.sum()
                        }"
                    )
                    return Pair(
                        rvRev.size,
                        rvRev.sum()
                    )
                }
            }
        }
        // Repository errors give (0, 0.0), the same as an uninitialized client.
        try {
            return repository!!.getLastNImpsRevenueSum(adType, startTimestamp.toLong(), endTimestamp.toLong(), lastN)
        } catch ( e:Exception) {
            "Exception occurred".also {
                Logger2.e(
                    "BelvaVo:",
                    it, e
                )
            }
           return Pair(0, 0.0)
        }

    }

    /**
     * A call with only adType and nImps resolves to this overload, because Kotlin prefers the
     * candidate that needs no default arguments. It has no try block, so repository errors reach
     * the caller.
     */
    suspend fun getRevenueLatestNImps(adType: Int, nImps: Int): MutableList<Double> {
       if (!initialized) return ArrayList()

       return repository!!.getRevenueLatestNImps(adType,-1,-1,nImps)
    }

    /**
     * Errors go to admonConfig.logException and are replaced by an empty list.
     */
    suspend fun getRevenueLatestNImps(adType: Int, nImps: Int,startTimestamp: Int = -1,endTimestamp:Int = -1): List<Double> {
       if (!initialized) return emptyList()

       try {
           return repository!!.getRevenueLatestNImps(adType,startTimestamp.toLong(),endTimestamp.toLong(),nImps)
       } catch ( e:Exception) {
           AdmonSdk.getInstance().admonConfig.logException(e)
       }
       return emptyList()
    }

    suspend fun getAvgWalletBalanceLastNDays(startTimestamp: Long, endTimestamp: Long): Double {
        if (!initialized) return 0.0

        return repository!!.getAvgWalletBalanceLastNDays(startTimestamp, endTimestamp)
    }

    /**
     * The input is in minutes and is converted with AdUtils.convertToMilliSeconds before the
     * query, matching the millisecond stamps onImpressionReceived records.
     */
    suspend fun getImpsSinceTimeStampForAdType(
        adType: Int,
        timeStampInMinutes: Long
    ): Int {
        if (!initialized) return -1

        val timeStamp = AdUtils.convertToMilliSeconds(timeStampInMinutes)
        return repository!!.getImpsSinceTimeStamp(adType, -1, -1, timeStamp)
    }

    suspend fun getClickCountLastNDays(adType: Int, startTimeStamp:Long,endTimestamp: Long): Int {
        if (!initialized) return 0

        val map = repository!!.getAggregatedDataLastNDays(adType.toLong(),-1,-1, startTimeStamp,endTimestamp)
        return map["clicks"]?.toInt()?:0
    }

    /**
     * Returns (0, 0) when uninitialized; trackHistoricData divides second by first, so a zero
     * first value must stay guarded there.
     */
    suspend fun getPuzzleClearDetailsLastNDays(startTimeStamp:Long,endTimestamp: Long,type:String="-1"): Pair<Long,Long> {
        if (!initialized) return Pair(0L,0L)
        return repository!!.getPuzzleClearDetailsLastNDays(startTimeStamp,endTimestamp,type)
    }

    suspend fun getAdRevenueLastNDays(startTimeStamp:Long,endTimestamp: Long): Double {
        if (!initialized) return 0.0

        try {
            val map = repository!!.getAggregatedDataLastNDays(-1,-1,-1, startTimeStamp,endTimestamp)
            return map["revenue_sum"]?.toDouble()?: 0.0
        } catch (e: Exception) {
            "HistoricalClient: getAdRevenueLastNDays".also {
                Logger2.e(TAG, it, e)
            }
        }
        return 0.0
    }

    fun getIapRevLastNDays(startTimeStamp:Long,endTimestamp: Long): Double {
        if (!initialized) return 0.0

        return repository!!.getIapSumLastNDays(startTimeStamp, endTimestamp)
    }
    /**
     * getAdRevenueLastNDays already turns repository errors into 0.0, while errors from
     * getIapRevLastNDays propagate out of this sum.
     */
    suspend fun getTotalRevLastNDays(startTimeStamp:Long,endTimestamp: Long):Double {
        if (!initialized) return 0.0

        return getAdRevenueLastNDays(startTimeStamp, endTimestamp) + getIapRevLastNDays(startTimeStamp, endTimestamp)
    }

    fun getDauDaysLastNDays(startTimeStamp:Long,endTimestamp: Long): Int {
        if (!initialized) return 0

        return repository!!.getDauDaysLastNDays(startTimeStamp, endTimestamp)
    }

    /**
     * A missing imps key counts as 0; trackHistoricData relies on that 0 to skip the
     * average-revenue query.
     */
    suspend fun getImpsCountLastNDays(
        adType: Int,
        startTimeStamp:Long,endTimestamp: Long,placement: Int=-1
    ): Int {
        if (!initialized) return 0

        val map = repository!!.getAggregatedDataLastNDays(adType.toLong(),placement.toLong(),-1, startTimeStamp,endTimestamp)
        return map["imps"]?.toInt()?:0
    }

    /**
     * Returns -1.0 when uninitialized but 0.0 after a repository error, so only the first is
     * distinguishable from a zero average.
     */
    suspend fun getAvgRevenue(
        adType: Int,lastNDays:Int,excludeZeroRevenue:Int, successfulImpsOnly:Int, excludeIdfaImp:Int, fastImpOnly:Int,
    ): Double {
        if (!initialized) return -1.0
        try {
            return repository!!.getAvgRevenue(
                adType,
                lastNDays,
                excludeZeroRevenue,
                successfulImpsOnly,
                excludeIdfaImp,
                fastImpOnly
            )
        } catch ( e:Exception) {
            AdmonSdk.getInstance().admonConfig.logException(e)
        }
        return 0.0
    }

    /**
     * Unlike getAvgRevenue there is no try block, so repository errors reach the caller;
     * trackHistoricData calls it only with a nonzero count.
     */
    suspend fun getAverageRevenueOfLastNImpressions(
        adType: Int,
        lastNImpressions: Int,
    ): Double {
        if (!initialized) return -1.0
        return repository!!.getAverageRevenueNImps(adType,-1,-1,lastNImpressions)
    }
    /**
     * A missing puzzleType becomes "" and a missing puzzleTime becomes -1, while a puzzleTime
     * present but not readable as an int becomes 0, so the repository can tell absent from
     * unreadable. A non-primitive value makes jsonPrimitive throw, which is logged.
     */
    fun onPuzzleClear(data: JsonObject) {
        if (!initialized) return
        try {
            val puzzleType: String = if (data.containsKey("puzzleType")) {
                data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            } else {
                ""
            }
            val puzzleTime: Int = if (data.containsKey("puzzleTime")) {
                data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
            } else {
                -1
            }
            CoroutineScope(Dispatchers.IO).launch {
                repository!!.onPuzzleClear(puzzleTime, puzzleType)
            }
        } catch (e: Exception) {
            "HistoricalClient: onPuzzleClear".also {
                Logger2.e(TAG, it, e)

            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the impression and click hooks; errors are logged.
     */
    fun updateUserPurchase(
        amount: Double,
        isSubscription: Boolean,
        isNoAdsBuyer: Boolean
    ) {
        if (!initialized) return
        try {
            repository!!.updateUserPurchase(amount, isSubscription, isNoAdsBuyer)
        } catch (e: Exception) {
            "HistoricalClient: updateUserPurchase".also {
                Logger2.e(TAG, it, e)

            }
        }
    }


    /**
     * Impressions with other ad types go straight to the repository. Types 1 and 4 are only stored
     * as JSON until onAdHidden or the next initialize passes them on through
     * checkAndUpdatePendingImpression.
     */
    fun onImpressionReceived(
        adUnitName: String,
        adType: Int,
        loadTime: Int,
        errorCode: Int,
        revenue: Double,
        shownTimeStamp: Double
    ) {
        if (!initialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                val impressionData = ImpressionData2().apply {
                    this.adType = adType
                    this.errorCode = errorCode
                    this.adLoadTime = loadTime
                    this.revenue = revenue
                    this.placement = adUnitName
                    // Callers pass other values in the last slot (FeatureController passes the
                    // five-second revenue), so the impression is stamped when it is received.
                    this.timeStamp = AdUtils.getCurrentTimestampMs()
                }

                // Full-screen impressions stay pending until the ad is hidden
                if (adType == 1 || adType == 4) {
                    // There is a single pending slot: a second full-screen impression before the
                    // first is consumed overwrites both the field and the stored JSON, so only the
                    // latest is recorded.
                    pendingImpression = impressionData
                    val jsonString = Json.encodeToString(ImpressionData2.serializer(), impressionData)
                    keyValueStore!!.putString(FULL_SCREEN_IMPRESSION_STORE_KEY, jsonString)
                    return@launch
                }

                repository!!.updateForAdImpression(impressionData)
            }
        } catch (e: Exception) {
            "HistoricalClient: onImpressionReceived".also { Logger2.e(TAG, it, e) }
        }
    }

    /**
     * timeToClick is the click time minus the impression time in the caller's units, e.g. 5000 and
     * 2000 give 3000. The record sent to updateForAdClick carries only ad type, time to click and
     * ad unit name.
     */
    fun onAdClick(
        adType: Int,
        clickTimeStampMilliSeconds: Int,
        impEventTimestamp: Int,
        adUnitName: String
    ) {
        if (!initialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                val timeToClick = clickTimeStampMilliSeconds - impEventTimestamp
                val impressionData = ImpressionData2().apply {
                    this.adType = adType
                    this.timeToClick = timeToClick
                    this.adUnitId = adUnitName
                }

                repository!!.updateForAdClick(impressionData)
            }
        } catch (e: Exception) {
            "HistoricalClient: onAdClick".also { Logger2.e(TAG, it, e) }
        }
    }

    /**
     * Runs checkAndUpdatePendingImpression in a coroutine from CoroutineLauncher.launchIO, which
     * records the full-screen impression held since onImpressionReceived.
     */
    fun onAdHidden() {
        if (!initialized) return

        CoroutineLauncher.launchIO {
            checkAndUpdatePendingImpression()
            "HistoricalClient: Pending impression check completed".also { Logger2.d(TAG, it) }

        }


    }

    /**
     * The three ad unit hooks each add 1 to one counter through upsertAdUnitData, in the argument
     * order request, load, load failure.
     */
    fun onAdRequest(adUnitName: String) {
        if (!initialized) return

        CoroutineScope(Dispatchers.IO).launch {
            repository!!.upsertAdUnitData(adUnitName, 1, 0, 0)
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if (!initialized) return
        CoroutineScope(Dispatchers.IO).launch {
            repository!!.upsertAdUnitData(adUnitName, 0, 1, 0)
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!initialized) return
        CoroutineScope(Dispatchers.IO).launch {
            repository!!.upsertAdUnitData(adUnitName, 0, 0, 1)
        }
    }

    /**
     * Saves repository state from a coroutine started by CoroutineLauncher.launchDefault; the try
     * covers only starting it.
     */
    fun onAppPause() {
        if (!initialized) return
        try {
            CoroutineLauncher.launchDefault({
                repository!!.saveData()
            })
        } catch (e: Exception) {
            "HistoricalClient: onAppPause".also { Logger2.e(TAG, it, e) }
        }
    }

    fun getUserSubscriptionStatus(): Boolean {
        if (!initialized) return false

        return repository!!.getUserSubscriptionStatus()
    }

    fun getUserPayerStatus(): Boolean {
        if (!initialized) return false

        return repository!!.getUserPayerStatus()
    }

    fun getUserNoAdsStatus(): Boolean {
        if (!initialized) return false

        return repository!!.getUserNoAdsStatus()
    }

    fun getAdTypeDayData(adType: Int): HistoricalAdInfoData? {
        if (!initialized) return null

        return repository!!.getAdTypeDayData(adType)
    }

    /**
     * -1 both when uninitialized and when the repository has no entry for the placement.
     */
    fun getGameRequestCountForPlacement(placement: Int): Int {
        if (!initialized) return -1

        val gameData = repository!!.getGameRequestCountForPlacement(placement)
        return gameData?.requestCount ?: -1
    }

    /**
     * Unlike the ad unit hooks, these counter updates call the repository directly on the caller's
     * thread.
     */
    fun incGameRequestCountForPlacement(placement: Int) {
        if (!initialized) return

        repository!!.incGameRequestCountForPlacement(placement)
    }

    fun incRequestCount(adUnitName: String, adType: Int) {
        if (!initialized) return

        repository!!.incRequestCount(adUnitName, adType)
    }

    fun getTotalCrashesEntries(): Int {
        if (!initialized) return 0

        return repository!!.totalCrashesEntries
    }

    /**
     * With logicToRun "revert_logic" and no more crash entries than dauDays, the answer is fixed
     * at 1, e.g. 3 entries and dauDays 7 give 1; otherwise the repository computes it with
     * logicToRun passed through.
     */
    fun getTotalCrashDaysForDauDays(dauDays: Int, logicToRun: String): Int {
        if (!initialized) return 0

        val totalCrashesEntries = repository!!.totalCrashesEntries
        return if (totalCrashesEntries <= dauDays && logicToRun == "revert_logic") 1 else repository!!.getTotalCrashesForDauDays(
            dauDays,
            logicToRun
        )
    }

    fun getTotalCrashesForDauDays(dauDays: Int): Int {
        if (!initialized) return 0

        return repository!!.getTotalCrashesForDauDays(dauDays)
    }

    /**
     * Errors from the repository are logged, not rethrown.
     */
    fun updateCrashesData(daysSeen: Int, crashesCount: Int) {
        if (!initialized) return

        try {
            repository!!.updateCrashesData(daysSeen, crashesCount)
        } catch (e: Exception) {
            "HistoricalClient: updateCrashesData".also {
                Logger2.e(TAG, it, e)
            }
        }
    }

    fun resetCrashesDataForUser() {
        if (!initialized) return

        try {
            repository!!.resetCrashesDataForUser()
        } catch (e: Exception) {
            "HistoricalClient: resetCrashesDataForUser".also {
                Logger2.e(TAG, it, e)
            }
        }
    }

    fun getAdUnitDayData(adUnitName: String): HistoricalAdInfoData? {
        if (!initialized) return null

        return repository!!.getAdUnitDayData(adUnitName)
    }

    /**
     * Has no initialized check, so initialize must have assigned repository before this is called.
     */
    suspend fun clearHistoricalData() {
        repository!!.clearHistoricDataForAutomation()
    }


    /**
     * Key-value store keys for the migration marker and the pending full-screen impression.
     * Renaming the migration key makes the reset and import run again on existing installs, and
     * renaming the impression key strands any pending impression under the old name.
     */
    companion object {
        private const val TAG = "Feature:"
        private const val FLUTTER_HISTORIC_DATA_MIGRATION_KEY = "FLUTTER_MIGRATION_STATUS_v2"
        private const val MIGRATION_SUCCESS_VALUE = "1"
        private const val FULL_SCREEN_IMPRESSION_STORE_KEY = "FULL_SCREEN_IMPRESSION_DATA_STORE"
    }
}
