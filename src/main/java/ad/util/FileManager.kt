package ad.util

import app.admon2.ActivityHolder
import java.io.File

object FileManager {
    /**
     * Migrates an older Flutter-based file to the new framework file location
     *
     * @param fileName file to migrate
     */
    private fun migrateFlutterFile(fileName: String) {
        val appContext = ActivityHolder.getInstance().activity!!
        val flutterDir = File(
            appContext.filesDir.parent,
            "app_flutter"
        )
        val oldFile = File(flutterDir, "flutter-$fileName")
        if (!oldFile.exists()) {
            return
        }
        val newFile = getAdmonDirectory() ?: return
        if (File(newFile, fileName).exists()) {
            oldFile.delete()
        } else {
            try {
                File(newFile, fileName).writeText(oldFile.readText())
                oldFile.delete()
            } catch (e: Exception) {
                File(newFile, fileName).delete()
                Logger2.e("Util:", "FileManager: Could not transfer file $fileName", e)
            }
        }
    }

    /**
     * @return the [File] directory of the ADmon folder
     */
    fun getAdmonDirectory(): File? {
        val appContext = ActivityHolder.getInstance().activity!!
        val dataDir = File(
            appContext.filesDir.parent,
            "Admon"
        )
        if (!dataDir.exists() && !dataDir.mkdir()) {
            return null
        }
        return dataDir
    }

    /**
     * Reads data from a file
     *
     * @param source the file name to read
     */
    fun readFile(source: String): String {
        migrateFlutterFile(source)
        val admonDirectory = getAdmonDirectory()
        var dataString = ""
        admonDirectory?.let {
            val file = File(it, source)
            if (file.exists()) {
                try {
                    dataString = file.readText()
                } catch (e: Exception) {
                    Logger2.e("Util:", "FileManager: Could not read file $source", e)
                }
            }
        }
        return dataString
    }

    /**
     * Writes data to a file
     *
     * @param destination the file name to write
     * @param content the data to save
     */
    fun writeFile(destination: String, content: String) {
        val admonDirectory = getAdmonDirectory() ?: return
        val file = File(admonDirectory, destination)
        try {
            file.writeText(content)
        } catch (e: Exception) {
            Logger2.e("Util:", "FileManager: Could not write file $destination", e)
        }
    }
}
