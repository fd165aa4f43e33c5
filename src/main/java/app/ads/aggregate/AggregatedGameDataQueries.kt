/*
 * Wraps a SqlDriver with typed reads and writes on the AggregatedGameData table, whose rows hold
 * per-day, per-puzzle-type counters (count, clear time, wallet balance) keyed by a midnight
 * timestamp and a puzzle type. Writes run at once through driver.execute and then call
 * notifyQueries with the table name. Each read returns a lazy Query whose listeners are registered
 * on that same table name, so any insert, increment or delete makes live queries re-run. Row reads
 * come in pairs: a generic overload taking a mapper over the five columns, and one building
 * AggregatedGameData. incrementData only changes rows that already exist, so a new day/type pair
 * needs insert first.
 */
package app.ads.aggregate

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AggregatedGameDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Removes rows whose timestamp is strictly below the argument, so a row stamped exactly at the
   * cutoff is kept; rows at 100, 200 and 300 with cutoff 200 leave 200 and 300.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    // The same numeric identifier is passed to notifyQueries below, tying this statement to its
    // change notification; the trailing 1 is the placeholder count.
    driver.execute(968679559, """
        |DELETE FROM AggregatedGameData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, midNightTimeStamp)
        }
    // Emitting the table name wakes every Query registered on AggregatedGameData, including all
    // those built in this class; without it, live queries would keep showing the old rows.
    notifyQueries(968679559) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * Columns are read by position 0 to 4, so the mapper depends on SELECT * returning them in table
   * order, and each !! asserts the column is non-null.
   */
  public fun <T : Any> get(midNightTimeStamp: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) -> T): Query<T> = GetQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun get(midNightTimeStamp: Long): Query<AggregatedGameData> = get(midNightTimeStamp) { midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Looks up one day/type pair; the Query is lazy, so nothing runs until the caller executes it,
   * and a missing pair gives an empty result rather than an error.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    puzzleType: String,
    mapper: (
      midNightTimeStamp: Long,
      puzzleType: String,
      puzzleCount: Long,
      puzzleClearTime: Long,
      walletBalance: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(midNightTimeStamp, puzzleType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Trailing underscores on the lambda parameters keep them from shadowing the method's own
   * arguments.
   */
  public fun getData(midNightTimeStamp: Long, puzzleType: String): Query<AggregatedGameData> = getData(midNightTimeStamp, puzzleType) { midNightTimeStamp_, puzzleType_, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Adds the given deltas to an existing row. Values are bound in placeholder order, deltas first
   * and key last, so reordering the bind calls would write to the wrong columns. If no row
   * matches, the UPDATE touches nothing and the deltas are dropped. Example: row (day, "x", 3,
   * 120, 50) after incrementData(1, 40, 10, day, "x") becomes (day, "x", 4, 160, 60).
   */
  public fun incrementData(
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
    midNightTimeStamp: Long,
    puzzleType: String,
  ) {
    driver.execute(-263558434, """
        |UPDATE AggregatedGameData
        |SET puzzleCount = puzzleCount + ?, puzzleClearTime = puzzleClearTime + ?, walletBalance = walletBalance + ?
        |WHERE midNightTimeStamp = ? AND puzzleType = ?
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, puzzleCount)
          bindLong(parameterIndex++, puzzleClearTime)
          bindLong(parameterIndex++, walletBalance)
          bindLong(parameterIndex++, midNightTimeStamp)
          bindString(parameterIndex++, puzzleType)
        }
    notifyQueries(-263558434) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * Wraps the nullable maximum in GetLastDauDayTimeStamp without unwrapping it.
   */
  public fun getLastDauDayTimeStamp(midNightTimeStamp: Long): Query<GetLastDauDayTimeStamp> = getLastDauDayTimeStamp(midNightTimeStamp) { max ->
    GetLastDauDayTimeStamp(
      max
    )
  }

  /**
   * The mapper takes Long? because MAX over no matching rows yields SQL NULL, which is why
   * cursor.getLong(0) is passed on without !!.
   */
  public fun <T : Any> getLastDauDayTimeStamp(midNightTimeStamp: Long, mapper: (max: Long?) -> T):
      Query<T> = LastDauDayTimeStampQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Binds in the same column order as the INSERT list; unlike incrementData it writes absolute
   * values rather than adding to stored ones.
   */
  public fun insert(
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) {
    driver.execute(76023604, """
        |INSERT INTO AggregatedGameData (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, midNightTimeStamp)
          bindString(parameterIndex++, puzzleType)
          bindLong(parameterIndex++, puzzleCount)
          bindLong(parameterIndex++, puzzleClearTime)
          bindLong(parameterIndex++, walletBalance)
        }
    notifyQueries(76023604) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * Both bounds are inclusive, so a range from 100 to 300 returns rows stamped 100, 200 and 300; a
   * start above the end returns nothing.
   */
  public fun <T : Any> getLatestNDaysData(
    startTimeStamp: Long,
    endTimeStamp: Long,
    mapper: (
      midNightTimeStamp: Long,
      puzzleType: String,
      puzzleCount: Long,
      puzzleClearTime: Long,
      walletBalance: Long,
    ) -> T,
  ): Query<T> = LatestNDaysDataQuery(startTimeStamp, endTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getLatestNDaysData(startTimeStamp: Long, endTimeStamp: Long):
      Query<AggregatedGameData> = getLatestNDaysData(startTimeStamp, endTimeStamp) { midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Built with the Query factory rather than an inner class since it takes no arguments; its
   * listener key is the table in the array, and the result is null when the table is empty.
   */
  public fun <T : Any> getMaxTimeStamp(mapper: (max: Long?) -> T): Query<T> = Query(767667277,
      arrayOf("AggregatedGameData"), driver, "AggregatedGameData.sq", "getMaxTimeStamp", """
  |SELECT MAX(midNightTimeStamp) FROM AggregatedGameData
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getMaxTimeStamp(): Query<GetMaxTimeStamp> = getMaxTimeStamp { max ->
    GetMaxTimeStamp(
      max
    )
  }

  /**
   * Returns rows at or after the given timestamp, newest day first; the order among rows sharing a
   * timestamp is not fixed by the statement.
   */
  public fun <T : Any> getRecentData(midNightTimeStamp: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) -> T): Query<T> = RecentDataQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getRecentData(midNightTimeStamp: Long): Query<AggregatedGameData> = getRecentData(midNightTimeStamp) { midNightTimeStamp_, puzzleType, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * As an inner class it uses the outer driver, and its listener methods key on the table name so
   * notifyQueries from the writes above reaches it.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * The bound value fills the LIMIT placeholder, capping how many rows come back; no WHERE or
     * ORDER BY is applied.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1509026629, """
    |SELECT * FROM AggregatedGameData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, value)
    }

    public override fun toString(): String = "AggregatedGameData.sq:get"
  }

  /**
   * Holds both key parts so execute can bind them in the order the WHERE clause lists them.
   */
  private inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val puzzleType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(323986181, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp = ? AND puzzleType = ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, midNightTimeStamp)
      bindString(parameterIndex++, puzzleType)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getData"
  }

  private inner class LastDauDayTimeStampQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * Finds the largest stored timestamp other than the given one, which need not be earlier: with
     * rows at 100, 200 and 300, passing 300 gives 200 but passing 200 gives 300.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(36047425, """
    |SELECT MAX(midNightTimeStamp) FROM AggregatedGameData
    |WHERE midNightTimeStamp != ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, midNightTimeStamp)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getLastDauDayTimeStamp"
  }

  /**
   * The two fields hold the start and end bound, in that order, matching the two placeholders
   * bound in execute.
   */
  private inner class LatestNDaysDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2123347245, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, midNightTimeStamp)
      bindLong(parameterIndex++, midNightTimeStamp_)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getLatestNDaysData"
  }

  private inner class RecentDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * The single bound value fills the >= placeholder at index 0; DESC puts the latest midnight
     * first.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(423331776, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |ORDER BY midNightTimeStamp DESC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, midNightTimeStamp)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getRecentData"
  }
}
