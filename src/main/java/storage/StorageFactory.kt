/*
 * Builds a LocalFileStorage in the app cache directory; a null context throws.
 */
package storage

import android.content.Context

class StorageFactory() {
    fun buildFileStorage(context: Context?) : FileStorage {
        return LocalFileStorage(context!!.cacheDir)
    }
}
