/*
 * Reads a saved text file for a puzzle and source. It tries the admon directory first, then a
 * legacy file under app_flutter, and returns an empty string when neither can be read. The
 * fallback needs ActivityHolder to hold an activity.
 */
package app.valvotia

import ad.util.FileManager
import ad.util.Logger2
import app.admon2.ActivityHolder
import java.io.File

object HistoricalFileReader {

    /**
     * Reads "{puzzleId}-{source}" from the admon directory, falling back to the legacy
     * "flutter-{puzzleId}-{source}" file in app_flutter. Returns "" if neither can be read.
     */
    fun readFile(puzzleId: Int, source: String): String {
        // Without an admon directory, this returns "" at once and never tries the legacy file.
        val admonDir = FileManager.getAdmonDirectory() ?: return ""
        val currentFile = File(admonDir, "$puzzleId-$source")
        try {
            if (currentFile.exists()) return currentFile.readText()
        } catch (error: Exception) {
            Logger2.e(
                "Feature:",
                "HistoricalClient: MigrationManger readFile $puzzleId-$source",
                error
            )
        }

        // If no activity is held, !! throws a NullPointerException, which nothing here catches.
        val activity = ActivityHolder.getInstance().activity!!
        // app_flutter is resolved as a sibling of filesDir, inside its parent directory.
        val flutterDir = File(activity.filesDir.parent, "app_flutter")
        val oldFile = File(flutterDir, "flutter-$puzzleId-$source")
        try {
            if (oldFile.exists()) return oldFile.readText()
        } catch (error: Exception) {
            Logger2.e(
                "Feature:",
                "HistoricalClient: MigrationManger readFile flutter-$puzzleId-$source",
                error
            )
        }
        return ""
    }
}
