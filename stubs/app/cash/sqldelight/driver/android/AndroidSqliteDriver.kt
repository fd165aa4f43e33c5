// Stand-in for SQLDelight's Android driver (app.cash.sqldelight:android-driver 2.x, whose AAR the
// registry doesn't serve).
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * The SQLDelight driver for Android's SQLite: runs the generated
 * queries on a database that an SQLiteOpenHelper opens, creating it from the schema on first use
 * and migrating it when the schema's version grows. Values are bound with their types, so a
 * number compares as a number (`? = -1`, `LIMIT ?`).
 */
class AndroidSqliteDriver private constructor(
    private val openHelper: SQLiteOpenHelper?,
    database: SQLiteDatabase?,
) : SqlDriver {

    constructor(
        schema: SqlSchema<QueryResult.Value<Unit>>,
        context: Context,
        name: String?,
    ) : this(Callback(schema).helper(context, name), null)

    private constructor(database: SQLiteDatabase) : this(null, database)

    private val database: SQLiteDatabase by lazy { database ?: openHelper!!.writableDatabase }

    private val listeners = linkedMapOf<String, MutableSet<Query.Listener>>()
    private val transactions = ThreadLocal<Transacter.Transaction?>()

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val cursor = database.rawQueryWithFactory(
            { _, masterQuery, editTable, query ->
                if (binders != null) ProgramBinder(query).binders()
                SQLiteCursor(masterQuery, editTable, query)
            },
            sql,
            null,
            "",
        )
        return cursor.use { mapper(AndroidCursor(it)) }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        database.compileStatement(sql).use { statement ->
            if (binders != null) ProgramBinder(statement).binders()
            return QueryResult.Value(statement.executeUpdateDelete().toLong())
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val enclosing = transactions.get()
        val transaction = AndroidTransaction(enclosing)
        transactions.set(transaction)
        if (enclosing == null) database.beginTransactionNonExclusive()
        return QueryResult.Value(transaction)
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners.getOrPut(it) { linkedSetOf() }.add(listener) }
        }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners[it]?.remove(listener) }
        }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val toNotify = linkedSetOf<Query.Listener>()
        synchronized(listeners) {
            queryKeys.forEach { listeners[it]?.let(toNotify::addAll) }
        }
        toNotify.forEach(Query.Listener::queryResultsChanged)
    }

    override fun close() {
        if (openHelper != null) openHelper.close() else database.close()
    }

    private inner class AndroidTransaction(
        override val enclosingTransaction: Transacter.Transaction?,
    ) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
            if (enclosingTransaction == null) {
                if (successful) database.setTransactionSuccessful()
                database.endTransaction()
            }
            transactions.set(enclosingTransaction)
            return QueryResult.Unit
        }
    }

    /** Binds with SQLDelight's 0-based indexes on Android's 1-based programs; null binds NULL. */
    private class ProgramBinder(private val program: SQLiteProgram) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) {
            if (bytes == null) program.bindNull(index + 1) else program.bindBlob(index + 1, bytes)
        }

        override fun bindLong(index: Int, long: Long?) {
            if (long == null) program.bindNull(index + 1) else program.bindLong(index + 1, long)
        }

        override fun bindDouble(index: Int, double: Double?) {
            if (double == null) program.bindNull(index + 1) else program.bindDouble(index + 1, double)
        }

        override fun bindString(index: Int, string: String?) {
            if (string == null) program.bindNull(index + 1) else program.bindString(index + 1, string)
        }

        override fun bindBoolean(index: Int, boolean: Boolean?) {
            bindLong(index, boolean?.let { if (it) 1L else 0L })
        }
    }

    private class AndroidCursor(private val cursor: Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int): ByteArray? = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int): Double? = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int): Boolean? = if (cursor.isNull(index)) null else cursor.getLong(index) == 1L
    }

    /** Creates the tables on first open and migrates on a version change, on the helper's own database. */
    private class Callback(private val schema: SqlSchema<QueryResult.Value<Unit>>) {
        fun helper(context: Context, name: String?): SQLiteOpenHelper =
            object : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
                override fun onCreate(db: SQLiteDatabase) {
                    schema.create(AndroidSqliteDriver(db))
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    schema.migrate(AndroidSqliteDriver(db), oldVersion.toLong(), newVersion.toLong(), *emptyArray<AfterVersion>())
                }
            }
    }
}
