package app.admon.settings

import app.cash.sqldelight.db.SqlDriver as d_2
import com.russhwolf.settings.Settings as b_2
import com.russhwolf.settings.SharedPreferencesSettings as e_2
import android.content.Context
import app.admon2.ActivityHolder
import app.admon2.AppContext
import java.io.File

object NativeBridge {

    fun createSettings(): b_2? {
        // Every function here needs a live activity and returns null, false or nothing when there
        // is none.
        val activity = ActivityHolder.getInstance().getActivity() ?: return null

        return e_2(
            activity.getSharedPreferences("admon", Context.MODE_PRIVATE)
        )
    }

    fun createDriver(): d_2? {
        val activity = ActivityHolder.getInstance().getActivity() ?: return null
        return I.d_2(
            AppContext.Schema,
            activity,
            "admonData.db"
        )
    }

    /**
     * Writes into app-private files, replacing any earlier content.
     */
    fun saveToFileNative(fileName: String, content: String): Boolean {
        return try {
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            val file = File(activity.filesDir, fileName)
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
            // A missing file and a read error both give null.
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            null
        }
    }

    fun truncateDatabaseNative() {
        val activity = ActivityHolder.getInstance().getActivity() ?: return
        // Removes the whole database file rather than emptying its tables.
        activity.deleteDatabase("admonData.db")
    }
}
