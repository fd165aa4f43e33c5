package ads.fullscreen

import java.util.concurrent.ConcurrentHashMap

/**
 * Failures counted per request id, so a round of parallel SSP loads fails once all of them did.
 */
object AdRequestCounter {
    private val counts = ConcurrentHashMap<String, Int>()

    fun increment(key: String) {
        counts.merge(key, 1, Int::plus)
    }

    fun count(key: String): Int = counts[key] ?: 0
    fun get(key: String): Int = count(key)

    fun reset(key: String) {
        counts.remove(key)
    }
    fun clear(key: String) = reset(key)
    fun remove(key: String) = reset(key)
}

/** One waterfall place: the SSP and the price it is asked at. */
data class AdRequestSlot(val ssp: tech.jalvalor.core_sdk.ssp.SSP, val price: Double)
