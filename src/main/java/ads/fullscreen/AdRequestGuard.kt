package ads.fullscreen

import java.util.concurrent.TimeUnit

/**
 * Answers each request id once: the first check of an id marks it answered and returns false,
 * every later check returns true. A load whose SSPs report more than once (parallel rounds, a
 * retry) so reaches the caller a single time. Ids are millisecond timestamps and are forgotten
 * after five minutes.
 */
object AdRequestGuard {
    private val answered = LinkedHashMap<String, Long>()

    fun isHandled(adRequestId: String): Boolean = synchronized(answered) {
        val now = System.currentTimeMillis()
        answered.entries.removeAll { now - it.value > TimeUnit.MINUTES.toMillis(5) }
        answered.put(adRequestId, now) != null
    }

    fun checkIfRequestDisabled(adRequestId: String): Boolean = isHandled(adRequestId)
}
