// Stand-in for the consent SDK's key-value storage and its keys.
package app.storage

interface KeyValueStorage {
    fun getString(key: String, default: String?): String?
    fun put(key: String, value: String)
}

enum class StorageKey(val text: String) {
    LOCATION_CACHE("location_cache"),
    INJECTED_LOCATION("injected_location")
}
