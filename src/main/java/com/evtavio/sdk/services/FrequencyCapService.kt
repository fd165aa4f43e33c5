/*
 * Counts ad impressions per unit id within a window whose length comes from the session's
 * frequency cap duration in milliseconds. The first impression starts a one-shot timer. When it
 * fires, or on close, all counts are cleared and every reset callback runs, and the next
 * impression opens a new window.
 */
package com.evtavio.sdk.services

import com.evtavio.sdk.repositories.SessionRepository
import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FrequencyCapService(
    private val sessionRepository: SessionRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : Closeable {
    private val unitImpressions = mutableMapOf<String, Int>()
    private var timerJob: Job? = null

    var onFrequencyCapResetCallbacks: MutableList<() -> Unit> = mutableListOf()

    private val frequencyCapDurationInSeconds: Int
        get() = sessionRepository.frequencyCap.duration / 1000

    private fun resetAllCounters() {
        timerJob?.cancel()
        timerJob = null
        unitImpressions.clear()

        onFrequencyCapResetCallbacks.forEach { it.invoke() }
    }

    private fun startTimer(durationSeconds: Int) {
        timerJob?.cancel()
        // This scope is tied to no lifecycle; only cancelling timerJob stops it.
        timerJob = CoroutineScope(dispatcher).launch {
            val delayMillis = (durationSeconds * 1000L).toLong()
            if (delayMillis <= 0L) return@launch

            try {
                delay(delayMillis)
                resetAllCounters()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not treated as the window expiring.
                throw e
            } catch (_: Exception) {
                // Counters are also cleared when the timer fails
                resetAllCounters()
            }
        }
    }

    fun getAdCountForUnit(unitId: String): Int {
        return unitImpressions[unitId] ?: 0
    }

    fun getTotalAdCounts(): Int {
        return unitImpressions.values.sum()
    }

    fun updateImpressions(unitId: String) {
        // Empty ids are never counted.
        if (unitId.isEmpty()) return

        val durationSeconds = frequencyCapDurationInSeconds
        if (durationSeconds <= 0) return

        // The window is measured from the first impression, and later impressions do not extend
        // it.
        if (timerJob == null) {
            startTimer(durationSeconds)
        }
        unitImpressions[unitId] = (unitImpressions[unitId] ?: 0) + 1
    }

    override fun close() {
        resetAllCounters()
    }

}
