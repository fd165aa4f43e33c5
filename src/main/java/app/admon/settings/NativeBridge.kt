/*
 * Builds the Android-backed settings and SQLite driver and reads and writes files, each time
 * looking up the current activity from ActivityHolder. When no activity is held, each method
 * returns null or false, or does nothing.
 */
package app.admon.settings

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import android.content.Context
import app.admon2.ActivityHolder
import app.admon2.AppContext
import java.io.File

object NativeBridge {

    fun createSettings(): Settings? {
        val activity = ActivityHolder.getInstance().getActivity() ?: return null

        // Uses the private preferences file named admon.
        return SharedPreferencesSettings(
            activity.getSharedPreferences("admon", Context.MODE_PRIVATE)
        )
    }

    fun createDriver(): SqlDriver? {
        val activity = ActivityHolder.getInstance().getActivity() ?: return null
        // This database name must match the one deleted in truncateDatabaseNative.
        return AndroidSqliteDriver(
            AppContext.Schema,
            activity,
            "admonData.db"
        )
    }

    fun saveToFileNative(fileName: String, content: String): Boolean {
        return try {
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            val file = File(activity.filesDir, fileName)
            // Overwrites any existing file of that name under the app's files directory.
            file.writeText(content)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getFromFileNative(fileName: String): String? {
        return try {
            val activity = ActivityHolder.getInstance().getActivity() ?: return null
            val file = File(activity.filesDir, fileName)
            // A missing file gives null, while an existing empty file gives an empty string.
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            null
        }
    }

    fun truncateDatabaseNative() {
        val activity = ActivityHolder.getInstance().getActivity() ?: return
        activity.deleteDatabase("admonData.db")
    }
}
