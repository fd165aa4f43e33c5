package app.valvotia

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.admon2.AppContext
import app.ads.aggregate.AggregatedImpression
import com.russhwolf.settings.Settings as KeyValueStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The SDK's history: ad impressions, clicks and revenue (per impression, per day and over the
 * lifetime), ad unit requests and loads, puzzle clears, active days and wallet balance in the
 * database; the user's purchase status, crashes per active day and today's request counters in
 * the key-value store.
 *
 * Day rows are stamped with the local midnight in milliseconds; lifetime rows with
 * [LIFETIME_TIMESTAMP]. Timestamps handed in may be seconds or milliseconds (-1 means no bound).
 * Writes that read a row before changing it hold one lock, so concurrent events do not insert the
 * same row twice.
 */
class HistoricalRepository(private val appContext: AppContext, private val keyValueStore: KeyValueStore) {

    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true }

    private val impressions get() = appContext.impressionQueries
    private val aggregatedImpressions get() = appContext.aggregatedImpressionQueries
    private val adUnitData get() = appContext.aggregatedAdUnitDataQueries
    private val gameData get() = appContext.aggregatedGameDataQueries

    // Day and lifetime bookkeeping

    /** Drops day rows older than [RETENTION_DAYS]; lifetime rows stay. */
    fun clearPreviousData() {
        val cutoff = toMs(AdUtils.getDMinusNthDayMidnightTimestamp(RETENTION_DAYS))
        synchronized(lock) {
            adUnitData.deletePreviousData(cutoff)
            gameData.deletePreviousData(cutoff)
            aggregatedImpressions.deletePreviousData(cutoff)
        }
    }

    /** Marks today as an active day (a DAU row) and remembers it as the last one. */
    fun createNewDauData() {
        val today = todayMs()
        synchronized(lock) {
            if (gameData.getData(today, DAU_TYPE).executeAsOneOrNull() == null) {
                gameData.insert(today, DAU_TYPE, 0, 0, 0)
            }
        }
        keyValueStore.putString(LAST_DAU_MIDNIGHT_TIME_STORE, today.toString())
    }

    /** Empties the history tables and the crash list, before a migration fills them again. */
    fun resetHistoricData() {
        synchronized(lock) {
            TABLES.forEach { appContext.sqlDriver.execute(null, "DELETE FROM $it", 0) }
        }
        keyValueStore.remove(CRASHES_STORE)
    }

    /** Automation starts from a user without history: tables, counters and user data are cleared. */
    suspend fun clearHistoricDataForAutomation() {
        resetHistoricData()
        listOf(USER_DATA_STORE, AD_TYPE_REQUEST_STORE, AD_UNIT_REQUEST_STORE, GAME_REQUEST_STORE, DAY_STORE)
            .forEach { keyValueStore.remove(it) }
        createNewDauData()
    }

    fun saveData() {
        // Every change is written when it happens; this only logs what is stored.
        Logger2.d(TAG, "HistoricalRepository: data saved, crashes entries $totalCrashesEntries")
    }

    fun showAllImpressionData() {
        try {
            val rows = aggregatedImpressions.get(-1).executeAsList()
            Logger2.d(TAG, "HistoricalRepository: ${rows.size} aggregated impression rows, " +
                    "${impressions.getRecordCount(-1, -1, -1).executeAsOne()} impressions")
            rows.filter { it.midNightTimeStamp == LIFETIME_TIMESTAMP }.forEach {
                Logger2.d(TAG, "HistoricalRepository: lifetime $it")
            }
        } catch (e: Exception) {
            Logger2.e(TAG, "HistoricalRepository: showAllImpressionData", e)
        }
    }

    // Impressions and clicks

    fun updateForAdImpression(impression: ImpressionData2) {
        val timeStamp = if (impression.timeStamp > 0) impression.timeStamp else AdUtils.getCurrentTimestampMs()
        val adType = impression.adType.toLong()
        val (placement, source) = placementAndSource(impression.placement, impression.adType)
        synchronized(lock) {
            impressions.insert(adType, placement, source, impression.revenue, timeStamp, 1.0)
            if (impressions.getRecordCount(adType, placement, source).executeAsOne() > MAX_IMPRESSIONS_PER_GROUP) {
                impressions.checkImpressionLimit(adType, placement, source)
            }
            addToDay(midnightMs(timeStamp), adType, placement, source, impression.placement, impression.revenue, 1, 0)
            addToLifetime(adType, placement, source, impression.revenue, 1, 0)
        }
    }

    fun updateForAdClick(click: ImpressionData2) {
        val adType = click.adType.toLong()
        val (placement, source) = placementAndSource(click.adUnitId, click.adType)
        synchronized(lock) {
            addToDay(todayMs(), adType, placement, source, click.adUnitId, 0.0, 0, 1)
            addToLifetime(adType, placement, source, 0.0, 0, 1)
        }
    }

    /** Sums of impressions ("imps"), revenue ("revenue_sum") and clicks over the days in the window; -1 matches any. */
    fun getAggregatedDataLastNDays(
        adType: Long,
        placement: Long,
        mediationSource: Long,
        startTimeStamp: Long,
        endTimeStamp: Long,
    ): Map<String, Number> {
        val rows = aggregatedImpressions.getLatestNDaysData(
            adType, placement, mediationSource, toMs(startTimeStamp), if (endTimeStamp < 0) Long.MAX_VALUE else toMs(endTimeStamp)
        ).executeAsList().filter { it.midNightTimeStamp != LIFETIME_TIMESTAMP }
        return totals(rows)
    }

    /** Lifetime sums like [getAggregatedDataLastNDays], or null when nothing was recorded. */
    fun getLifetimeData(adType: Long, placement: Long, mediationSource: Long): Map<String, Number>? {
        val totals = aggregatedImpressions.getLifetime(adType, placement, mediationSource).executeAsOneOrNull()
            ?: return null
        if (totals.countOfImpressions == null && totals.revenueSum == null && totals.clicks == null) return null
        return mapOf(
            "imps" to (totals.countOfImpressions ?: 0L),
            "revenue_sum" to (totals.revenueSum ?: 0.0),
            "clicks" to (totals.clicks ?: 0L)
        )
    }

    fun getImpressionCount(adType: Int, placement: Int, mediationSource: Int): Int =
        impressions.getRecordCount(adType.toLong(), placement.toLong(), mediationSource.toLong())
            .executeAsOne().toInt()

    fun getImpsSinceTimeStamp(adType: Int, placement: Int, mediationSource: Int, timeStamp: Long): Int =
        impressions.getImpsCountSinceTimeStamp(
            adType.toLong(), placement.toLong(), mediationSource.toLong(), toMs(timeStamp)
        ).executeAsOne().toInt()

    /** Count and revenue sum of the newest [lastN] impressions of the type in the window (-1: no bound). */
    fun getLastNImpsRevenueSum(adType: Int, startTimeStamp: Long, endTimeStamp: Long, lastN: Int): Pair<Int, Double> {
        val revenues = getRevenueLatestNImps(adType, startTimeStamp, endTimeStamp, lastN)
        return Pair(revenues.size, revenues.sum())
    }

    /** Revenues of the newest [nImps] impressions of the type in the window, newest first (-1: no bound). */
    fun getRevenueLatestNImps(adType: Int, startTimeStamp: Long, endTimeStamp: Long, nImps: Int): MutableList<Double> {
        val start = toMs(startTimeStamp)
        val end = toMs(endTimeStamp)
        val rows = impressions.getNImpressionsOfType(adType.toLong(), -1, -1, -1).executeAsList()
            .filter { (start < 0 || it.timeStamp >= start) && (end < 0 || it.timeStamp <= end) }
        val newest = if (nImps >= 0) rows.take(nImps) else rows
        return newest.map { it.revenue }.toMutableList()
    }

    /** Average revenue of the newest [nImps] impressions; 0.0 when there are none. */
    fun getAverageRevenueNImps(adType: Int, placement: Int, mediationSource: Int, nImps: Int): Double =
        impressions.getNImpressionRevenueAverage(
            adType.toLong(), placement.toLong(), mediationSource.toLong(), nImps.toLong()
        ).executeAsOne().average_revenue ?: 0.0

    /**
     * Average revenue per impression of the type over the last [lastNDays] days (all stored
     * impressions when it is 0 or less); [excludeZeroRevenue] = 1 leaves out impressions that
     * paid nothing. The store keeps no load outcome, device id or speed per impression, so the
     * other three filters select every impression.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getAvgRevenue(
        adType: Int,
        lastNDays: Int,
        excludeZeroRevenue: Int,
        successfulImpsOnly: Int,
        excludeIdfaImp: Int,
        fastImpOnly: Int,
    ): Double {
        val since = if (lastNDays > 0) toMs(AdUtils.getDMinusNthDayMidnightTimestamp(lastNDays.toLong())) else -1L
        val revenues = impressions.getNImpressionsOfType(adType.toLong(), -1, -1, -1).executeAsList()
            .filter { since < 0 || it.timeStamp >= since }
            .filter { excludeZeroRevenue != 1 || it.revenue > 0.0 }
            .map { it.revenue }
        return if (revenues.isEmpty()) 0.0 else revenues.average()
    }

    // Ad units

    fun upsertAdUnitData(adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) {
        val today = todayMs()
        synchronized(lock) {
            if (adUnitData.getData(adUnitName, today).executeAsOneOrNull() != null) {
                adUnitData.incrementData(requestCount, loadCount, loadFailCount, adUnitName, today)
            } else {
                adUnitData.insert(adUnitName, requestCount, loadCount, loadFailCount, today)
            }
        }
    }

    fun incRequestCount(adUnitName: String, adType: Int) {
        synchronized(lock) {
            val units = adUnitRequests().dayDataMap.toMutableMap()
            units[adUnitName] = AdInfo((units[adUnitName]?.requestCount ?: 0) + 1)
            saveDayCounter(AD_UNIT_REQUEST_STORE, json.encodeToString(AdUnitDayData.serializer(), AdUnitDayData(units)))
            val types = adTypeRequests(AD_TYPE_REQUEST_STORE).dayDataMap.toMutableMap()
            types[adType] = AdInfo((types[adType]?.requestCount ?: 0) + 1)
            saveDayCounter(AD_TYPE_REQUEST_STORE, json.encodeToString(AdTypeDayRequest.serializer(), AdTypeDayRequest(types)))
        }
    }

    fun getAdUnitDayData(adUnitName: String): HistoricalAdInfoData? {
        val today = todayMs()
        val unitRow = adUnitData.getData(adUnitName, today).executeAsOneOrNull()
        val impressionRows = todayImpressions().filter { it.adUnitName == adUnitName }
        val requests = adUnitRequests().dayDataMap[adUnitName]?.requestCount ?: 0
        if (unitRow == null && impressionRows.isEmpty() && requests == 0) return null
        return HistoricalAdInfoData(
            requestCount = requests,
            loadCount = (unitRow?.loadCount ?: 0L).toInt(),
            loadFailCount = (unitRow?.loadFailCount ?: 0L).toInt(),
            impressions = impressionRows.sumOf { it.countOfImpressions }.toInt(),
            clicks = impressionRows.sumOf { it.clicks }.toInt(),
            revenue = impressionRows.sumOf { it.revenueSum }
        )
    }

    fun getAdTypeDayData(adType: Int): HistoricalAdInfoData? {
        val today = todayMs()
        val unitRows = adUnitData.selectByDateRange(today, today).executeAsList()
            .filter { AdUtils.getAdTypeForAdUnitName(it.adUnitName) == adType }
        val impressionRows = todayImpressions().filter { it.adType == adType.toLong() }
        val requests = adTypeRequests(AD_TYPE_REQUEST_STORE).dayDataMap[adType]?.requestCount ?: 0
        if (unitRows.isEmpty() && impressionRows.isEmpty() && requests == 0) return null
        return HistoricalAdInfoData(
            requestCount = requests,
            loadCount = unitRows.sumOf { it.loadCount }.toInt(),
            loadFailCount = unitRows.sumOf { it.loadFailCount }.toInt(),
            impressions = impressionRows.sumOf { it.countOfImpressions }.toInt(),
            clicks = impressionRows.sumOf { it.clicks }.toInt(),
            revenue = impressionRows.sumOf { it.revenueSum }
        )
    }

    /** The game's ad requests (game views) for a placement today. */
    fun getGameRequestCountForPlacement(placement: Int): AdInfo? =
        adTypeRequests(GAME_REQUEST_STORE).dayDataMap[placement]

    fun incGameRequestCountForPlacement(placement: Int) {
        synchronized(lock) {
            val counts = adTypeRequests(GAME_REQUEST_STORE).dayDataMap.toMutableMap()
            counts[placement] = AdInfo((counts[placement]?.requestCount ?: 0) + 1)
            saveDayCounter(GAME_REQUEST_STORE, json.encodeToString(AdTypeDayRequest.serializer(), AdTypeDayRequest(counts)))
        }
    }

    // Puzzles, active days and the wallet

    fun onPuzzleClear(puzzleTime: Int, puzzleType: String) {
        val today = todayMs()
        val clearTime = puzzleTime.coerceAtLeast(0).toLong()
        synchronized(lock) {
            if (gameData.getData(today, puzzleType).executeAsOneOrNull() != null) {
                gameData.incrementData(1, clearTime, 0, today, puzzleType)
            } else {
                gameData.insert(today, puzzleType, 1, clearTime, 0)
            }
        }
    }

    /** Puzzles cleared and their total clear time in the window; type "-1" counts every type. */
    fun getPuzzleClearDetailsLastNDays(startTimeStamp: Long, endTimeStamp: Long, type: String): Pair<Long, Long> {
        val rows = gameData.getLatestNDaysData(toMs(startTimeStamp), if (endTimeStamp < 0) Long.MAX_VALUE else toMs(endTimeStamp)).executeAsList()
            .filter { it.puzzleType != DAU_TYPE && (type == "-1" || it.puzzleType == type) }
        return Pair(rows.sumOf { it.puzzleCount }, rows.sumOf { it.puzzleClearTime })
    }

    /** Active days in the window. */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int =
        gameData.getLatestNDaysData(toMs(startTimeStamp), if (endTimeStamp < 0) Long.MAX_VALUE else toMs(endTimeStamp)).executeAsList()
            .filter { it.puzzleType == DAU_TYPE }
            .map { it.midNightTimeStamp }
            .distinct()
            .size

    /** Average wallet balance at the first session of the active days in the window. */
    fun getAvgWalletBalanceLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        val balances = gameData.getLatestNDaysData(toMs(startTimeStamp), if (endTimeStamp < 0) Long.MAX_VALUE else toMs(endTimeStamp)).executeAsList()
            .filter { it.puzzleType == DAU_TYPE }
            .map { it.walletBalance }
        return if (balances.isEmpty()) 0.0 else balances.average()
    }

    // The user

    /**
     * Takes the session's user values: payer, subscriber and no-ads status only turn on, the IAP
     * total and purchase time only grow; the first session of a day records the wallet balance.
     */
    fun updateUserDataAtSessionStart(
        isPayer: Boolean,
        isSubscriber: Boolean,
        iapRevenue: Double,
        purchaseTimestamp: Long,
        walletBalance: Int,
        isFirstSessionOfTheDay: Boolean,
        isNoAdPurchaser: Boolean,
    ) {
        synchronized(lock) {
            val user = userData()
            saveUserData(
                user.copy(
                    payer = user.payer || isPayer,
                    subscriber = user.subscriber || isSubscriber,
                    noAds = user.noAds || isNoAdPurchaser,
                    totalIap = maxOf(user.totalIap, iapRevenue),
                    purchaseTimestamp = maxOf(user.purchaseTimestamp, purchaseTimestamp)
                )
            )
            if (isFirstSessionOfTheDay) {
                val today = todayMs()
                val row = gameData.getData(today, DAU_TYPE).executeAsOneOrNull()
                if (row == null) {
                    gameData.insert(today, DAU_TYPE, 0, 0, walletBalance.toLong())
                } else {
                    gameData.incrementData(0, 0, walletBalance - row.walletBalance, today, DAU_TYPE)
                }
            }
        }
    }

    fun updateUserPurchase(amount: Double, isSubscription: Boolean, isNoAdsBuyer: Boolean) {
        synchronized(lock) {
            val user = userData()
            saveUserData(
                user.copy(
                    payer = true,
                    subscriber = user.subscriber || isSubscription,
                    noAds = user.noAds || isNoAdsBuyer,
                    totalIap = user.totalIap + amount,
                    purchaseTimestamp = AdUtils.getCurrentTimestampMs(),
                    purchases = user.purchases + Purchase(AdUtils.getCurrentTimestampMs(), amount)
                )
            )
        }
    }

    fun getTotalIapRev(): Double = userData().totalIap

    /** Purchases from the start day to the end of the end day. */
    fun getIapSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        val start = toMs(startTimeStamp)
        val end = if (endTimeStamp < 0) Long.MAX_VALUE else toMs(endTimeStamp) + DAY_MS
        return userData().purchases.filter { it.timeStamp in start until end }.sumOf { it.amount }
    }

    fun getUserSubscriptionStatus(): Boolean = userData().subscriber

    fun getUserPayerStatus(): Boolean = userData().payer

    fun getUserNoAdsStatus(): Boolean = userData().noAds

    // Crashes per active day, oldest first

    val totalCrashesEntries: Int
        get() = crashes().size

    /** Sets the crashes of active day [daysSeen] (1 = the first); 0 or less sets the latest day. */
    fun updateCrashesData(daysSeen: Int, crashesCount: Int) {
        synchronized(lock) {
            val crashes = crashes().toMutableList()
            val index = if (daysSeen > 0) daysSeen - 1 else (crashes.size - 1).coerceAtLeast(0)
            while (crashes.size <= index) crashes.add(0)
            crashes[index] = crashesCount
            saveCrashes(crashes)
        }
    }

    /** Crashes over the last [dauDays] active days. */
    fun getTotalCrashesForDauDays(dauDays: Int): Int = crashes().takeLast(dauDays.coerceAtLeast(0)).sum()

    /** Active days with a crash among the last [dauDays] active days. */
    @Suppress("UNUSED_PARAMETER")
    fun getTotalCrashesForDauDays(dauDays: Int, logicToRun: String): Int =
        crashes().takeLast(dauDays.coerceAtLeast(0)).count { it > 0 }

    fun resetCrashesDataForUser() {
        keyValueStore.remove(CRASHES_STORE)
    }

    // Migration of the Flutter era's history

    /** Day timestamp → (CPM, impressions): each day's revenue is CPM × impressions / 1000. */
    fun migrateAggregatedImpressionData(data: Map<Long, Pair<Double, Int>>, adType: Long) {
        synchronized(lock) {
            data.forEach { (day, cpmAndImps) ->
                val (cpm, imps) = cpmAndImps
                val revenue = cpm * imps / 1000.0
                addToDay(midnightMs(toMs(day)), adType, adType, MAX_SOURCE, "", revenue, imps.toLong(), 0)
                addToLifetime(adType, adType, MAX_SOURCE, revenue, imps.toLong(), 0)
            }
        }
    }

    /** (CPM, timestamp) per impression into the impression table. */
    fun migrateImpsData(data: List<Pair<Double, Long>>, adType: Long) {
        synchronized(lock) {
            data.forEach { (cpm, timeStamp) ->
                impressions.insert(adType, adType, MAX_SOURCE, cpm / 1000.0, toMs(timeStamp), 1.0)
            }
        }
    }

    fun migrateAggregatedPuzzleData(flutterData: FlutterData) {
        synchronized(lock) {
            flutterData.getAggregatedPuzzleData().forEach { (day, types) ->
                val midnight = midnightMs(toMs(day))
                types.forEach { (type, values) ->
                    val count = values.getOrElse(0) { 0L }
                    val clearTime = values.getOrElse(1) { 0L }
                    val wallet = values.getOrElse(2) { 0L }
                    if (gameData.getData(midnight, type).executeAsOneOrNull() != null) {
                        gameData.incrementData(count, clearTime, wallet, midnight, type)
                    } else {
                        gameData.insert(midnight, type, count, clearTime, wallet)
                    }
                    if (gameData.getData(midnight, DAU_TYPE).executeAsOneOrNull() == null) {
                        gameData.insert(midnight, DAU_TYPE, 0, 0, wallet)
                    }
                }
            }
        }
    }

    /** The per-puzzle clears are kept as they were. */
    fun migratePuzzleData(flutterData: FlutterData) {
        val clears = flutterData.getPuzzleClearData()
        if (clears.isEmpty()) return
        keyValueStore.putString(
            PUZZLE_CLEAR_STORE,
            json.encodeToString(ListSerializer(PuzzleClearData.serializer()), clears)
        )
    }

    fun migrateCrashesData(crashesPerDau: List<Int>) {
        if (crashesPerDau.isNotEmpty()) saveCrashes(crashesPerDau)
    }

    // Helpers

    private fun addToDay(
        midnight: Long, adType: Long, placement: Long, source: Long, adUnitName: String,
        revenue: Double, imps: Long, clicks: Long,
    ) {
        if (aggregatedImpressions.getData(midnight, adType, placement, source, adUnitName).executeAsOneOrNull() != null) {
            aggregatedImpressions.incrementData(revenue, imps, clicks, midnight, adType, placement, source, adUnitName)
        } else {
            aggregatedImpressions.insert(revenue, imps, clicks, midnight, adType, placement, source, adUnitName)
        }
    }

    private fun addToLifetime(adType: Long, placement: Long, source: Long, revenue: Double, imps: Long, clicks: Long) {
        if (aggregatedImpressions.getData(LIFETIME_TIMESTAMP, adType, placement, source, "").executeAsOneOrNull() != null) {
            aggregatedImpressions.updateLifetime(revenue, imps, clicks, adType, placement, source)
        } else {
            aggregatedImpressions.insertLifetime(revenue, imps, clicks, adType, placement, source)
        }
    }

    private fun totals(rows: List<AggregatedImpression>): Map<String, Number> = mapOf(
        "imps" to rows.sumOf { it.countOfImpressions },
        "revenue_sum" to rows.sumOf { it.revenueSum },
        "clicks" to rows.sumOf { it.clicks }
    )

    private fun todayImpressions(): List<AggregatedImpression> {
        val today = todayMs()
        return aggregatedImpressions.getLatestNDaysData(-1, -1, -1, today, today).executeAsList()
    }

    /**
     * The placement and mediation source of an ad unit, from the unit mediation holds; audio
     * impressions (type 6) are placement 6; otherwise the placement is the ad type and the source
     * comes from the unit's name.
     */
    private fun placementAndSource(adUnitName: String, adType: Int): Pair<Long, Long> {
        val unit = try {
            AdmonSdk.instance.mediation.getAdUnitForName(adUnitName)
        } catch (e: Exception) {
            null
        }
        if (unit != null) return Pair(unit.gamePlacement.toLong(), unit.mediationSource.toLong())
        val source = AdUtils.getMediationSourceForAdUnitName(adUnitName).let { if (it < 0) 0 else it }
        return Pair(adType.toLong(), source.toLong())
    }

    private fun todayMs(): Long = AdUtils.getLocalMidnightTimestamp() * 1000

    private fun midnightMs(timeStampMs: Long): Long = AdUtils.getLocalMidnightTimestamp(timeStampMs / 1000) * 1000

    /** Seconds or milliseconds to milliseconds; a negative value (no bound) stays as it is. */
    private fun toMs(timeStamp: Long): Long = if (timeStamp < 0) timeStamp else AdUtils.convertToMilliSeconds(timeStamp)

    /** Today's stored counter; a counter of an earlier day reads as empty. */
    private fun todayCounter(store: String): String? =
        if (keyValueStore.getStringOrNull(DAY_STORE) != todayMs().toString()) null
        else keyValueStore.getStringOrNull(store)

    /** Today's requests by ad type (or by placement, for the game's requests). */
    private fun adTypeRequests(store: String): AdTypeDayRequest =
        todayCounter(store)?.let {
            runCatching { json.decodeFromString(AdTypeDayRequest.serializer(), it) }.getOrNull()
        } ?: AdTypeDayRequest(emptyMap())

    /** Today's requests by ad unit. */
    private fun adUnitRequests(): AdUnitDayData =
        todayCounter(AD_UNIT_REQUEST_STORE)?.let {
            runCatching { json.decodeFromString(AdUnitDayData.serializer(), it) }.getOrNull()
        } ?: AdUnitDayData(emptyMap())

    private fun saveDayCounter(store: String, counter: String) {
        val today = todayMs().toString()
        if (keyValueStore.getStringOrNull(DAY_STORE) != today) {
            listOf(AD_TYPE_REQUEST_STORE, AD_UNIT_REQUEST_STORE, GAME_REQUEST_STORE).forEach { keyValueStore.remove(it) }
            keyValueStore.putString(DAY_STORE, today)
        }
        keyValueStore.putString(store, counter)
    }

    private fun userData(): UserData {
        val stored = keyValueStore.getStringOrNull(USER_DATA_STORE) ?: return UserData()
        return try {
            json.decodeFromString(UserData.serializer(), stored)
        } catch (e: Exception) {
            Logger2.e(TAG, "HistoricalRepository: stored user data does not parse", e)
            UserData()
        }
    }

    private fun saveUserData(user: UserData) {
        keyValueStore.putString(USER_DATA_STORE, json.encodeToString(UserData.serializer(), user))
    }

    private fun crashes(): List<Int> {
        val stored = keyValueStore.getStringOrNull(CRASHES_STORE) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(Int.serializer()), stored)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveCrashes(crashes: List<Int>) {
        keyValueStore.putString(CRASHES_STORE, json.encodeToString(ListSerializer(Int.serializer()), crashes))
    }

    @Serializable
    private data class Purchase(val timeStamp: Long, val amount: Double)

    @Serializable
    private data class UserData(
        val payer: Boolean = false,
        val subscriber: Boolean = false,
        val noAds: Boolean = false,
        val totalIap: Double = 0.0,
        val purchaseTimestamp: Long = 0L,
        val purchases: List<Purchase> = emptyList(),
    )

    companion object {
        private const val TAG = "Feature:"
        /** The lifetime rows' timestamp (10000-01-01 in ms), as the lifetime queries have it. */
        const val LIFETIME_TIMESTAMP = 253402300800000L
        private const val DAY_MS = 86_400_000L
        private const val RETENTION_DAYS = 45L
        private const val MAX_IMPRESSIONS_PER_GROUP = 1000L
        private const val MAX_SOURCE = 1L
        /** The puzzle type of the row that marks a day as active. */
        private const val DAU_TYPE = "DAU"
        private val TABLES = listOf("AdUnitData", "AggregatedGameData", "AggregatedImpressionData", "ImpressionLevelData")
        private const val LAST_DAU_MIDNIGHT_TIME_STORE = "LAST_DAU_MIDNIGHT_TIME_STORE"
        private const val USER_DATA_STORE = "HISTORIC_USER_DATA_STORE"
        private const val CRASHES_STORE = "HISTORIC_CRASHES_PER_DAU_STORE"
        private const val PUZZLE_CLEAR_STORE = "HISTORIC_PUZZLE_CLEAR_DATA_STORE"
        private const val DAY_STORE = "HISTORIC_COUNTERS_DAY_STORE"
        private const val AD_TYPE_REQUEST_STORE = "HISTORIC_AD_TYPE_REQUEST_STORE"
        private const val AD_UNIT_REQUEST_STORE = "HISTORIC_AD_UNIT_REQUEST_STORE"
        private const val GAME_REQUEST_STORE = "HISTORIC_GAME_REQUEST_STORE"
    }
}
