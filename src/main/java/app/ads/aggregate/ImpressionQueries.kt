/*
 * Wraps a single SQL table, ImpressionLevelData, with typed read queries and two write statements.
 * Each public read method returns a Query object whose private inner class holds the arguments and
 * binds them to the ? placeholders in order when the query runs. Every query listens on the table
 * name, and insert and checkImpressionLimit call notifyQueries with that same name, so a write
 * tells every live query built here to re-run. Several of the filtering queries treat -1 in
 * adType, gamePlacement or mediationSource as a wildcard. Row mappers read columns by position 0
 * to 5, so they depend on the column order that SELECT * returns.
 */
package app.ads.aggregate

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ImpressionQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * The argument goes to LatestImpressionQuery, which binds it as the LIMIT of an unfiltered
   * query. It therefore sets how many of the newest rows come back and does not match the adType
   * column.
   */
  public fun get(adType: Long): Query<ImpressionRow> = get(adType, ::ImpressionRow)

  /**
   * Every column is read with !!, so a null in any of the six positions throws
   * NullPointerException inside the mapper. Positions 3 and 5 are read as doubles and the others
   * as longs.
   */
  public fun <T : Any> get(adType: Long, mapper: (
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
    multiplier: Double,
  ) -> T): Query<T> = LatestImpressionQuery(adType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  /**
   * All four values must match exactly, because this statement has no -1 wildcard. The SQL limits
   * the result to at most one row, so an empty result means no matching impression.
   */
  public fun getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<ImpressionRow> = getImpression(adType, gamePlacement, mediationSource, timeStamp,
      ::ImpressionRow)

  public fun <T : Any> getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> = GetImpressionQuery(adType, gamePlacement, mediationSource, timeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  // A filter value of -1 for adType, gamePlacement or mediationSource matches any value.
  public fun getImpsCountSinceTimeStamp(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<Long> = ImpsCountSinceTimeStampQuery(adType, gamePlacement, mediationSource, timeStamp) {
      // COUNT(*) always returns one row, so getLong(0) is not null here. With no matches it
      // returns 0.
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Averages revenue over the value_ newest rows that pass the filters. For example, value_=3 with
   * newest revenues 6.0, 2.0 and 1.0 gives 3.0.
   */
  public fun getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
  ): Query<RevenueValue> = getNImpressionRevenueAverage(adType, gamePlacement, mediationSource,
      value_, ::RevenueValue)

  public fun <T : Any> getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
    mapper: (average_revenue: Double?) -> T,
  ): Query<T> = NImpressionRevenueAverageQuery(adType, gamePlacement, mediationSource, value_) {
      // AVG over zero rows is NULL, so the column is read without !! and the mapper takes Double?.
      // When nothing matches, the default mapper therefore builds RevenueValue(null).
      cursor ->
    mapper(
      cursor.getDouble(0)
    )
  }

  /**
   * Returns up to value_ matching rows, newest timeStamp first.
   */
  public fun getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
  ): Query<ImpressionRow> = getNImpressionsOfType(adType, gamePlacement, mediationSource, value_,
      ::ImpressionRow)

  public fun <T : Any> getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> = NImpressionsOfTypeQuery(adType, gamePlacement, mediationSource, value_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  /**
   * Returns 0.0 when fewer than minImps rows are in the newest-limit window. Otherwise it returns
   * the mean of revenue, or of revenue*multiplier when useMultiplier is exactly 1. Any other
   * useMultiplier value, such as 2, averages plain revenue.
   */
  public fun getParameterizedAverageRevenue(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
    minImps: Long,
    useMultiplier: Long,
  ): Query<Double> = ParameterizedAverageRevenueQuery(adType, gamePlacement, mediationSource,
      limit, minImps, useMultiplier) { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Counts every row that passes the three wildcard filters, with no time bound. Passing -1 three
   * times counts the whole table.
   */
  public fun getRecordCount(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<Long> = RecordCountQuery(adType, gamePlacement, mediationSource) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
    multiplier: Double,
  ) {
    // The same statement id is passed to driver.execute and to notifyQueries below. The six bind
    // indices are zero-based and follow the column list in the INSERT.
    driver.execute(363280960, """
        |INSERT INTO ImpressionLevelData (adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindDouble(3, revenue)
          bindLong(4,
            timeStamp)
          bindDouble(5, multiplier)
      }
    // Notifying by table name reaches every query registered on ImpressionLevelData, whatever its
    // filters.
    notifyQueries(363280960) { emit -> emit("ImpressionLevelData") }
  }

  /**
   * Deletes the rows of this exact triple that share its smallest timeStamp, so rows tied at that
   * timestamp all go. It compares no count against a limit; that decision is made wherever it is
   * called. When the triple has no rows, MIN returns NULL, the equality is never true, and nothing
   * is deleted.
   */
  public fun checkImpressionLimit(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    driver.execute(1098713169, """
        |DELETE FROM ImpressionLevelData
        |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = (
        |    SELECT MIN(timeStamp) FROM ImpressionLevelData
        |    WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
        |    LIMIT 1
        |)
        """.trimMargin(), 6) {
          // The triple is bound twice because the outer WHERE and the subquery each have their own
          // three placeholders, in indices 0 to 2 and 3 to 5.
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
      }
    notifyQueries(1098713169) { emit -> emit("ImpressionLevelData") }
  }

  /**
   * Backs getImpression. It keeps the four lookup values and binds them in column order when
   * execute runs.
   */
  private inner class GetImpressionQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registration is keyed by table name, which matches the name emitted by notifyQueries in
     * insert and checkImpressionLimit.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(68525208, """
    |SELECT * FROM ImpressionLevelData
    |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = ? LIMIT 1
    """.trimMargin(), mapper, 4) {
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindLong(3, timeStamp)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getImpression"
  }

  /**
   * Backs getImpsCountSinceTimeStamp. The lower time bound is inclusive, so a row whose timeStamp
   * equals the argument is counted.
   */
  private inner class ImpsCountSinceTimeStampQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1440260597, """
    |SELECT COUNT(*) FROM ImpressionLevelData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND timeStamp >= ?
    """.trimMargin(), mapper, 7) {
      // Each filter value fills two placeholders: one compares it with the column and one compares
      // it with -1. With adType=-1, for example, "? = -1" is true, so every adType passes.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      // Index 6 is the last placeholder, timeStamp >= ?.
      bindLong(6, timeStamp)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getImpsCountSinceTimeStamp"
  }

  /**
   * Backs getNImpressionRevenueAverage. The inner SELECT picks the value newest filtered rows, and
   * AVG runs only over those.
   */
  private inner class NImpressionRevenueAverageQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1412819735, """
    |SELECT AVG(revenue) AS average_revenue
    |FROM (
    |    SELECT revenue
    |    FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |    ORDER BY timeStamp DESC
    |    LIMIT ?
    |)
    """.trimMargin(), mapper, 7) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      // Index 6 fills the subquery LIMIT, which caps how many recent rows enter the average.
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionRevenueAverage"
  }

  /**
   * Backs getNImpressionsOfType. It uses SELECT *, so positions 0 to 5 line up with the row
   * mapper.
   */
  private inner class NImpressionsOfTypeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(221974172, """
    |SELECT * FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 7) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionsOfType"
  }

  /**
   * Backs getParameterizedAverageRevenue. Its nine bind slots are the six wildcard slots, then
   * limit, minImps and useMultiplier.
   */
  private inner class ParameterizedAverageRevenueQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val limit: Long,
    public val minImps: Long,
    public val useMultiplier: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * filtered_data holds at most limit rows. If its row count is below minImps, the CASE yields
     * 0.0. COALESCE also turns a NULL from AVG over zero rows, when minImps is 0 or less, into
     * 0.0, so the mapper's !! never sees null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1686681001, """
    |WITH filtered_data AS (
    |    SELECT revenue, multiplier
    |    FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |    ORDER BY timeStamp DESC
    |    LIMIT ?
    |)
    |SELECT
    |    COALESCE(
    |        (
    |            CASE
    |                WHEN (SELECT COUNT(*) FROM filtered_data) < ? THEN 0.0 * 1.0
    |                ELSE (
    |                    SELECT AVG(
    |                        CASE WHEN ? = 1
    |                             THEN revenue * multiplier
    |                             ELSE revenue
    |                        END
    |                    ) * 1.0
    |                    FROM filtered_data
    |                )
    |            END
    |        ), 0.0 * 1.0
    |    ) AS average_revenue
    """.trimMargin(), mapper, 9) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, limit)
      // minImps is compared with the capped row count, so a minImps above limit always yields 0.0.
      // For example, limit=5 and minImps=10 give at most 5 rows, and 5 < 10.
      bindLong(7, minImps)
      // The CASE tests useMultiplier = 1 for every row, so the whole average uses either
      // revenue*multiplier or plain revenue, never a mix.
      bindLong(8, useMultiplier)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getParameterizedAverageRevenue"
  }

  /**
   * Backs get(adType). Its only value is the LIMIT, with no WHERE clause, so it reads the newest
   * rows across the whole table.
   */
  private inner class LatestImpressionQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1777769775, """
    |SELECT * FROM ImpressionLevelData
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:get"
  }

  /**
   * Backs getRecordCount. The SQL has only the six wildcard placeholders, with no ordering or
   * limit.
   */
  private inner class RecordCountQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-323598705, """
    |SELECT COUNT(*) AS record_count
    |FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getRecordCount"
  }
}
