/*
 * Keeps daily per-ad-unit impression aggregates and lifetime totals in one SQLite table,
 * AggregatedImpressionData, through a SqlDriver. Every write runs one statement and then notifies
 * listeners registered on that table's name. Reads return lazy Query objects whose inner classes
 * bind their parameters only when executed. All of those query classes listen on the same table
 * name, so any write re-notifies every live query. Each read has a generic form that takes a row
 * mapper and a form that builds AggregatedImpression or LifetimeTotals. Lifetime rows share the
 * table with daily rows and are told apart by their fixed timestamp.
 */
package app.ads.aggregate

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can wrap several of these calls in one transaction. The driver
 * it holds is the one every method and inner query class uses.
 */
public class AggregatedImpressionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Removes only rows strictly older than the given timestamp, so a row stamped exactly
   * midNightTimeStamp is kept. Lifetime rows sit at the fixed lifetime timestamp, so they survive
   * unless the argument is larger than that value.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-822880482, """
    |DELETE FROM AggregatedImpressionData
    |WHERE midNightTimeStamp < ?
    """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    // Emitting the table name wakes every query registered on AggregatedImpressionData, so
    // observers re-run even when no row was deleted.
    notifyQueries(-822880482) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Reads columns by position from SELECT *, so indices 0 to 7 assume the table declares
   * midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum,
   * countOfImpressions, clicks in that order. Reordering the table's columns would shift every
   * mapper. Each !! throws if a column holds NULL.
   */
  public fun <T : Any> get(value: Long, mapper: (
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
  ) -> T): Query<T> = GetLimitedQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Runs the same query as the generic get, with the mapper fixed to build AggregatedImpression
   * from the eight columns.
   */
  public fun get(value: Long): Query<AggregatedImpression> = get(value) { midNightTimeStamp,
      adType, gamePlacement, mediationSource, adUnitName, revenueSum, countOfImpressions, clicks ->
    AggregatedImpression(
      midNightTimeStamp,
      adType,
      gamePlacement,
      mediationSource,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Matches one full key with plain equality, so -1 here is not a wildcard and only finds rows
   * actually stored with -1.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so the row values read from the cursor do
   * not shadow the function's own arguments of the same names.
   */
  public fun getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ): Query<AggregatedImpression> = getData(midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) { midNightTimeStamp_,
      adType_, gamePlacement_, mediationSource_, adUnitName_, revenueSum, countOfImpressions, clicks ->
    AggregatedImpression(
      midNightTimeStamp_,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName_,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * midNightTimeStamp is the inclusive lower bound and midNightTimeStamp_ the inclusive upper
   * bound. With bounds 1000 and 3000, rows stamped 1000, 2000 and 3000 all match. Lifetime rows
   * are returned too if the upper bound reaches the lifetime timestamp.
   */
  public fun <T : Any> getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetLatestNDaysQuery(adType, gamePlacement, mediationSource, midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
  ): Query<AggregatedImpression> = getLatestNDaysData(adType, gamePlacement, mediationSource, midNightTimeStamp, midNightTimeStamp_) {
      // The double underscore keeps the row's timestamp distinct from both range parameters.
      midNightTimeStamp__, adType_, gamePlacement_, mediationSource_, adUnitName, revenueSum,
      countOfImpressions, clicks ->
    AggregatedImpression(
      midNightTimeStamp__,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * SUM over no matching rows yields NULL, hence the nullable mapper parameters. An aggregate
   * without GROUP BY still returns one row, so a filter that matches nothing gives the mapper
   * three nulls rather than an empty result.
   */
  public fun <T : Any> getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    mapper: (
      revenueSum: Double?,
      countOfImpressions: Long?,
      clicks: Long?,
    ) -> T,
  ): Query<T> = GetLifetimeQuery(adType, gamePlacement, mediationSource) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  /**
   * LifetimeTotals receives the nullable sums as they are, so callers must handle nulls.
   */
  public fun getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<LifetimeTotals> = getLifetime(adType, gamePlacement, mediationSource) { revenueSum,
      countOfImpressions, clicks ->
    LifetimeTotals(
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Adds the given amounts onto existing rows with the exact five-part key. If no row has that
   * key, the UPDATE changes nothing and creates no row, so the first event for a key needs insert
   * instead. Negative amounts subtract.
   */
  public fun incrementData(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    // The binding order follows the placeholders: the three increments in the SET clause first,
    // then the five WHERE key values.
    driver.execute(1660645863, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    notifyQueries(1660645863) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * The statement has no conflict handling of its own. If two rows end up with the same key,
   * incrementData adds to both and getData returns both.
   */
  public fun insert(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    driver.execute(-901584821, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    notifyQueries(-901584821) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  // Lifetime totals are kept in rows with a fixed far-future timestamp and an empty ad unit name.
  public fun insertLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // Only six values are bound because the ad unit name and timestamp are literals in the SQL.
    // This gives every lifetime row the same fixed timestamp that updateLifetime and getLifetime
    // filter on.
    driver.execute(436401460, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, adType, gamePlacement, mediationSource, adUnitName, midNightTimeStamp
        |) VALUES (?, ?, ?, ?, ?, ?, "", 253402300800000)
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(436401460) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Adds to lifetime rows matched by timestamp, adType, gamePlacement and mediationSource only.
   * The ad unit name is not checked, and -1 is compared literally rather than treated as a
   * wildcard, unlike in getLifetime. When no row matches, nothing changes.
   */
  public fun updateLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    driver.execute(-16557244, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = 253402300800000 AND adType = ? AND gamePlacement = ? AND mediationSource = ?
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(-16557244) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Backs both get overloads. The value is bound when the query executes, not when it is created.
   */
  public inner class GetLimitedQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to the notifyQueries calls in every write
     * method.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * There is no ORDER BY, so which rows fall under the limit is left to SQLite. In SQLite a
     * negative limit means no limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(69313284,
        """SELECT * FROM AggregatedImpressionData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:get"
  }

  public inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * The five placeholders are bound in WHERE order, and adUnitName is the only string key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(82896078,
        """SELECT * FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?""".trimMargin(), mapper, 5) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, mediationSource)
      bindString(4, adUnitName)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getData"
  }

  // A filter value of -1 matches every adType, gamePlacement or mediationSource.
  public inner class GetLatestNDaysQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * Each filter placeholder appears twice, once for the column match and once for the -1 test.
     * That gives eight bindings for five values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(331787204,
        """
    |SELECT * FROM AggregatedImpressionData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 8) {
      // Both slots get the same value. For adType 3 the clause becomes adType = 3 OR 3 = -1, which
      // reduces to adType = 3. For -1 the second test is true for every row.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, midNightTimeStamp)
      bindLong(7, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLatestNDaysData"
  }

  public inner class GetLifetimeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * Sums across every lifetime row the filters select. With adType -1 and gamePlacement 2, all
     * lifetime rows with gamePlacement 2 and the given mediationSource are added together.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1945888493,
        """
    |SELECT SUM(revenueSum) AS revenueSum,
    |       SUM(countOfImpressions) AS countOfImpressions,
    |       SUM(clicks) AS clicks
    |FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = 253402300800000
    |      AND adUnitName = ""
    |      AND (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    /**
     * This label is what the query prints as, which helps tell the four query classes apart in
     * logs and debugging.
     */
    override fun toString(): String = "AggregatedImpressionData.sq:getLifetime"
  }
}
