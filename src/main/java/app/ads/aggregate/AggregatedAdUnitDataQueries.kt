/*
 * Reads and writes per-day ad unit counters in the AdUnitData table through a SQLite driver. Each
 * read method builds a lazy Query object that holds its bound arguments. When that query runs, it
 * executes a SELECT and passes columns 0 to 4 of each cursor row, in table order, either to a
 * caller-supplied mapper or to AggregatedAdUnitDataRow. Each write method runs one statement and
 * then notifies the AdUnitData table, which re-triggers every listener that any query here
 * attached under that table name. Counters only grow through incrementData on an existing row, so
 * a row for a given name and day has to be inserted first.
 */
package app.ads.aggregate

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

internal class AggregatedAdUnitDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns at most value rows, and the SQL has no ORDER BY, so which rows come back is not fixed.
   * Columns are read by position, so the table's column order must match the mapper's parameter
   * order, and `!!` throws if any column is NULL.
   */
  public fun <T : Any> get(value: Long, mapper: (
    adUnitName: String,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    midNightTimeStamp: Long,
  ) -> T): Query<T> = GetLimitQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Matches one ad unit on one exact midnight stamp. An empty result means no row has been
   * inserted for that pair yet.
   */
  public fun <T : Any> getData(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
      midNightTimeStamp: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Does the same lookup as the generic get, with each row packed into AggregatedAdUnitDataRow in
   * column order.
   */
  public fun get(value: Long): Query<AggregatedAdUnitDataRow> = get(value) { adUnitName,
      requestCount, loadCount, loadFailCount, midNightTimeStamp ->
    AggregatedAdUnitDataRow(
      adUnitName,
      requestCount,
      loadCount,
      loadFailCount,
      midNightTimeStamp
    )
  }

  public fun getData(adUnitName: String, midNightTimeStamp: Long): Query<AggregatedAdUnitDataRow>
      = getData(adUnitName, midNightTimeStamp) { adUnitName_, requestCount, loadCount, loadFailCount,
      midNightTimeStamp_ ->
    AggregatedAdUnitDataRow(
      adUnitName_,
      requestCount,
      loadCount,
      loadFailCount,
      midNightTimeStamp_
    )
  }

  /**
   * Returns every stored day for the named ad unit, in whatever order the database yields them.
   */
  public fun <T : Any> selectByAdUnit(adUnitName: String, mapper: (
    adUnitName: String,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    midNightTimeStamp: Long,
  ) -> T): Query<T> = SelectByAdUnitQuery(adUnitName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByAdUnit(adUnitName: String): Query<AggregatedAdUnitDataRow> =
      selectByAdUnit(adUnitName) { adUnitName_, requestCount, loadCount, loadFailCount,
      midNightTimeStamp ->
    AggregatedAdUnitDataRow(
      adUnitName_,
      requestCount,
      loadCount,
      loadFailCount,
      midNightTimeStamp
    )
  }

  /**
   * Runs the same SQL as getData, with the same two bound arguments in the same order.
   */
  public fun <T : Any> selectByAdUnitAndDay(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
      midNightTimeStamp: Long,
    ) -> T,
  ): Query<T> = SelectByAdUnitAndDayQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByAdUnitAndDay(adUnitName: String, midNightTimeStamp: Long):
      Query<AggregatedAdUnitDataRow> = selectByAdUnitAndDay(adUnitName, midNightTimeStamp) {
      adUnitName_, requestCount, loadCount, loadFailCount, midNightTimeStamp_ ->
    AggregatedAdUnitDataRow(
      adUnitName_,
      requestCount,
      loadCount,
      loadFailCount,
      midNightTimeStamp_
    )
  }

  /**
   * Both bounds are inclusive. With start 100 and end 200, rows stamped 100 and 200 are both
   * returned, and if start is greater than end, nothing matches.
   */
  public fun <T : Any> selectByDateRange(
    startTimeStamp: Long,
    endTimeStamp: Long,
    mapper: (
      adUnitName: String,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
      midNightTimeStamp: Long,
    ) -> T,
  ): Query<T> = SelectByDateRangeQuery(startTimeStamp, endTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByDateRange(startTimeStamp: Long, endTimeStamp: Long):
      Query<AggregatedAdUnitDataRow> = selectByDateRange(startTimeStamp, endTimeStamp) {
      adUnitName, requestCount, loadCount, loadFailCount, midNightTimeStamp ->
    AggregatedAdUnitDataRow(
      adUnitName,
      requestCount,
      loadCount,
      loadFailCount,
      midNightTimeStamp
    )
  }

  /**
   * Removes only rows strictly older than the given stamp. Passing today's midnight keeps today's
   * rows and drops every earlier day.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-961596324, """
        |DELETE FROM AdUnitData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    // Emitting AdUnitData makes every live query of this class re-run, because they all listen on
    // that table name.
    notifyQueries(-961596324) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Adds the deltas to the stored counters rather than replacing them: a row holding requestCount
   * 3 becomes 5 after a call with requestCount 2. If no row matches the name and day, nothing is
   * changed and no row is created.
   */
  public fun incrementData(
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    adUnitName: String,
    midNightTimeStamp: Long,
  ) {
    driver.execute(-716290583, """
        |UPDATE AdUnitData
        |SET 
        |    requestCount = requestCount + ?,
        |    loadCount = loadCount + ?,
        |    loadFailCount = loadFailCount + ?
        |WHERE adUnitName = ?
        |AND midNightTimeStamp = ?
        """.trimMargin(), 5) {
          // Bind positions follow the placeholders in the SQL text: the three deltas come first,
          // then the name and day used by the WHERE clause.
          bindLong(0, requestCount)
          bindLong(1, loadCount)
          bindLong(2, loadFailCount)
          bindString(3, adUnitName)
          bindLong(4, midNightTimeStamp)
        }
    notifyQueries(-716290583) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * VALUES without a column list fills columns in table order, so the arguments must stay in the
   * order name, three counters, day. A second insert for an existing key fails only if the table
   * declares a matching unique key.
   */
  public fun insert(
    adUnitName: String,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    midNightTimeStamp: Long,
  ) {
    driver.execute(2015474313, """
        |INSERT INTO AdUnitData
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, adUnitName)
          bindLong(1, requestCount)
          bindLong(2, loadCount)
          bindLong(3, loadFailCount)
          bindLong(4, midNightTimeStamp)
        }
    notifyQueries(2015474313) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Keeps its limit as a field and binds it only when executed, so every re-run after a
   * notification uses the same limit.
   */
  public inner class GetLimitQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write here that emits AdUnitData marks this query
     * stale.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * The SELECT runs each time execute is called, not when the Query is built, and the mapper
     * consumes the cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2039795322, """SELECT * FROM AdUnitData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:get"
  }

  /**
   * Keeps the name and day it was built with and binds them only when executed, so every re-run
   * checks the same pair.
   */
  public inner class GetDataQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Bind index 0 takes the name and index 1 takes the day, matching the placeholder order in the
     * WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(317416016, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:getData"
  }

  public inner class SelectByAdUnitQuery<out T : Any>(
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Has a single placeholder, so exactly one argument is bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-599218070, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, adUnitName)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnit"
  }

  public inner class SelectByAdUnitAndDayQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Uses the same statement text and bind order as GetDataQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-106509489, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnitAndDay"
  }

  /**
   * The two fields hold the start and end stamps passed to selectByDateRange, in that order,
   * matching the >= and <= placeholders.
   */
  public inner class SelectByDateRangeQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2018851028, """
    |SELECT *
    |FROM AdUnitData
    |WHERE midNightTimeStamp >= ?
    |AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByDateRange"
  }
}
