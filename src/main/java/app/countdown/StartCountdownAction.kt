package app.countdown

import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action to start the countdown timer.
 *
 * @param seconds The duration for the countdown.
 * @param timer The countdown timer model.
 */
internal class StartCountdownAction(private val seconds: Int, private val timer: CountdownTimer) {

    operator fun invoke(scope: CoroutineScope) {
        HyprMXLog.d("Starting Countdown Timer ($seconds)")
        // A countdown that is still running is left alone; a new one starts only when no job
        // exists or the previous one has completed.
        if (timer.job == null || timer.job!!.isCompleted) {
            HyprMXLog.d("Starting count down timer")
            timer.remainingSeconds = seconds
            timer.job = scope.launch { runCountdown(timer) }
        }
    }
}
