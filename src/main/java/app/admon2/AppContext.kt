package app.admon2

import app.ads.aggregate.AggregatedAdUnitDataQueries
import app.ads.aggregate.AggregatedGameDataQueries
import app.ads.aggregate.AggregatedImpressionQueries
import app.ads.aggregate.ImpressionQueries
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The SDK's history database (admonData.db): the four tables and their query objects, in the
 * shape SQLDelight generates. Opened with AppContext(driver); a driver creates the tables through
 * Schema.
 */
class AppContext private constructor(
    /** The driver the queries run on, for the statements the query objects do not cover. */
    internal val sqlDriver: SqlDriver,
) : TransacterImpl(sqlDriver) {

    internal val aggregatedAdUnitDataQueries = AggregatedAdUnitDataQueries(sqlDriver)
    val aggregatedGameDataQueries = AggregatedGameDataQueries(sqlDriver)
    val aggregatedImpressionQueries = AggregatedImpressionQueries(sqlDriver)
    val impressionQueries = ImpressionQueries(sqlDriver)

    companion object {
        /**
         * Column order is the order the query objects read rows in. AdUnitData,
         * AggregatedGameData and AggregatedImpressionData hold one row per key, which the
         * repository updates in place; a database made before the multiplier column existed gets
         * it through the settings HistoricalClient's migration.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>> = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version: Long = 1

            override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
                driver.execute(null, """
                    |CREATE TABLE IF NOT EXISTS AdUnitData (
                    |    adUnitName TEXT NOT NULL,
                    |    requestCount INTEGER NOT NULL,
                    |    loadCount INTEGER NOT NULL,
                    |    loadFailCount INTEGER NOT NULL,
                    |    midNightTimeStamp INTEGER NOT NULL,
                    |    PRIMARY KEY (adUnitName, midNightTimeStamp)
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, """
                    |CREATE TABLE IF NOT EXISTS AggregatedGameData (
                    |    midNightTimeStamp INTEGER NOT NULL,
                    |    puzzleType TEXT NOT NULL,
                    |    puzzleCount INTEGER NOT NULL,
                    |    puzzleClearTime INTEGER NOT NULL,
                    |    walletBalance INTEGER NOT NULL,
                    |    PRIMARY KEY (midNightTimeStamp, puzzleType)
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, """
                    |CREATE TABLE IF NOT EXISTS AggregatedImpressionData (
                    |    midNightTimeStamp INTEGER NOT NULL,
                    |    adType INTEGER NOT NULL,
                    |    gamePlacement INTEGER NOT NULL,
                    |    mediationSource INTEGER NOT NULL,
                    |    adUnitName TEXT NOT NULL,
                    |    revenueSum REAL NOT NULL,
                    |    countOfImpressions INTEGER NOT NULL,
                    |    clicks INTEGER NOT NULL,
                    |    PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName)
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, """
                    |CREATE TABLE IF NOT EXISTS ImpressionLevelData (
                    |    adType INTEGER NOT NULL,
                    |    gamePlacement INTEGER NOT NULL,
                    |    mediationSource INTEGER NOT NULL,
                    |    revenue REAL NOT NULL,
                    |    timeStamp INTEGER NOT NULL,
                    |    multiplier REAL NOT NULL DEFAULT 1.0
                    |)
                    """.trimMargin(), 0)
                driver.execute(null,
                    "CREATE INDEX IF NOT EXISTS ImpressionLevelData_type_time ON ImpressionLevelData (adType, timeStamp)", 0)
                return QueryResult.Unit
            }

            override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
            ): QueryResult.Value<Unit> {
                // Version 1 is the first schema; nothing to migrate yet.
                callbacks.filter { it.afterVersion in oldVersion until newVersion }.forEach { it.block(driver) }
                return QueryResult.Unit
            }
        }

        operator fun invoke(driver: SqlDriver): AppContext = AppContext(driver)
    }
}
