// Stand-in for HyprMX's countdown timer model and its countdown, which StartCountdownAction was copied with.
package app.countdown

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class CountdownTimer {
    var job: Job? = null
    var remainingSeconds: Int = 0
}

/** Counts [CountdownTimer.remainingSeconds] down to 0, one a second. */
suspend fun runCountdown(timer: CountdownTimer) {
    while (timer.remainingSeconds > 0) {
        delay(1000)
        timer.remainingSeconds--
    }
}
