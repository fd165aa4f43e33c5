/*
 * Implements LocationStore over key-value storage: storeLocation overwrites the cached location, a
 * separate injected location is only read, and both return null when absent.
 */
package app.location

import app.storage.KeyValueStorage
import app.storage.StorageKey

class LocationCacheStore(private val keyValueStorage: KeyValueStorage) : LocationStore {
    override fun getCachedLocation(): String? = keyValueStorage.getString(StorageKey.LOCATION_CACHE.text, null)

    override fun getInjectedLocation(): String? =
        keyValueStorage.getString(StorageKey.INJECTED_LOCATION.text, null)

    override fun storeLocation(location: String) {
        keyValueStorage.put(StorageKey.LOCATION_CACHE.text, location)
    }
}
