package app.dispatch

import async.core.CancellableContinuation
import async.core.CoroutineDispatcher
import async.core.Delay

/**
 * Each subclass supplies its own delayed-resume scheduling and immediate dispatcher.
 */
abstract class DelayDispatcher: CoroutineDispatcher(), Delay {
    abstract override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>)

    abstract val immediate: DelayDispatcher
}
