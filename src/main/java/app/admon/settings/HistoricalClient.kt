/*
 * Keeps one shared client that opens an Android preferences store and a SQLite database through
 * NativeBridge, and exposes static helpers for string settings and files. getInstance builds the
 * client lazily. Whenever the last construction left it uninitialized, getInstance closes the old
 * driver and builds it again, so a missing activity is retried on the next call. Construction
 * creates the settings, then the driver and database, then runs a one-time schema migration
 * guarded by a preference flag.
 */
package app.admon.settings

import app.cash.sqldelight.db.SqlDriver
import com.russhwolf.settings.Settings
import ad.util.Logger2 as Logger
import app.admon2.AppContext

class HistoricalClient {

    companion object {

        /**
         * Returns null when the client is not initialized, when the key is absent, or when any
         * step throws. Calling it may construct the client.
         */
        fun getFromSettings(store: String): String? {
            try {

                val instance: HistoricalClient = getInstance()

                if (!instance.isInitialized) {
                    return null
                }
                return instance.primitiveSettings.getStringOrNull(store)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromSettings: Exception: store:${store}", e)
            }
            return null
        }

        /**
         * Does nothing when the client is not initialized, and failures are logged with the key
         * and value rather than rethrown.
         */
        fun saveToSettings(store: String, value: String) {
            try {
                val instance: HistoricalClient = getInstance()
                if (!instance.isInitialized) {
                    return
                }
                instance.primitiveSettings.putString(store, value)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToSettings: Exception: store:${store}, data:${value}", e)
            }
        }

        /**
         * Null means no activity, a missing file or a read error. NativeBridge catches its own
         * errors, so this catch only sees what escapes it.
         */
        fun getFromFile(fileName: String): String? {
            return try {
                NativeBridge.getFromFileNative(fileName)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromFile: Exception: fileName:${fileName}, Exception: ${e}", e)
                null
            }
        }

        fun saveToFile(fileName: String, content: String): Boolean {
            return try {
                NativeBridge.saveToFileNative(fileName, content)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToFile: Exception: fileName:${fileName}, Exception: ${e}", e)
                false
            }
        }

        fun truncateDatabase() {
            // The open driver is closed and the client dropped, so the next getInstance() opens a
            // new database file.
            client?.driver?.close()
            client = null
            // Without an activity the bridge returns before deleting, and the file remains.
            NativeBridge.truncateDatabaseNative()
        }

        private var client: HistoricalClient? = null

        /**
         * Created lazily on first use, and again on later calls while it is not initialized.
         * Construction opens the preferences and the database.
         */
        fun getInstance(): HistoricalClient {
            if (client == null || !client!!.isInitialized) {
                client?.driver?.close()
                client = HistoricalClient()
            }
            return client!!
        }

        /**
         * Java callers see this getter as instanceValue, and every read goes through getInstance,
         * so it may rebuild the client.
         */
        @get:JvmName("instanceValue")
        val instance: HistoricalClient get() = getInstance()
    }

    var isInitialized: Boolean = false
    /**
     * Assigned only when a driver was created; reading it otherwise throws for an unassigned
     * lateinit.
     */
    lateinit var database: AppContext
    lateinit var primitiveSettings: Settings
    /**
     * Held so getInstance and truncateDatabase can close the connection before replacing or
     * deleting it.
     */
    private var driver: SqlDriver? = null

    init {
        try {
            val settings = NativeBridge.createSettings()
            // With no activity, settings stay unassigned. Reads and writes then throw on the
            // lateinit property, and the callers above catch and log that. isInitialized stays
            // false, so the next getInstance() builds the client again.
            if (settings != null) primitiveSettings = settings

            val driver = NativeBridge.createDriver()
            this.driver = driver
            if (driver != null) {
                database = AppContext.invoke(driver)
                try {
                    migrateSchema(driver)
                } catch (e: Exception) {
                    Logger.e("Feature:", "HistoricalClient: DataBaseHelper failed to run Migration Fix", e)
                }
            }
            // Set only when nothing threw and both settings and driver were created.
            isInitialized = settings != null && driver != null

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: DataBaseHelper initialization", e)
        }
    }

    /**
     * The migration_column_addition flag is written after the first run whether the ALTER
     * succeeded or not, so this runs once per preferences store. Without settings it does nothing
     * and is retried on the next construction.
     */
    private fun migrateSchema(driver: SqlDriver) {
        if (::primitiveSettings.isInitialized) {
            val isMigrated = primitiveSettings.getBooleanOrNull("migration_column_addition") ?: false
            if (isMigrated) return
        }

        if (::primitiveSettings.isInitialized) {
            val LAST_DAU_MIDNIGHT_TIME: String? = primitiveSettings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")
            // No stored LAST_DAU_MIDNIGHT_TIME_STORE value is taken as a fresh install whose
            // schema already has the column, so only the flag is set.
            if (LAST_DAU_MIDNIGHT_TIME == null) {
                Logger.d("Feature:", "DataBaseHelper: Fresh install detected, skipping migration (schema already has column)")
                primitiveSettings.putBoolean("migration_column_addition", true)
                return
            }
            try {
                // Existing rows get multiplier 1.0 from the default, and any exception here is
                // logged as the column already existing.
                driver.execute(null, "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0", 0)
                Logger.d("Feature:", "DataBaseHelper: Added missing multiplier column")
            } catch (e: Exception) {
                Logger.d("Feature:", "DataBaseHelper: column already exists")
            }
            primitiveSettings.putBoolean("migration_column_addition", true)
        }
    }

}
