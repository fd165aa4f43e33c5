package collections

/**
 * Small map helpers; emptyMap() is Kotlin's read-only empty map.
 */
object MapUtils {
    fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()
}
