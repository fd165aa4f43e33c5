/*
 * A coroutine dispatcher that also implements Delay, so subclasses must supply timed resumption
 * and an immediate variant.
 */
package app.dispatch

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay

abstract class DelayDispatcher: CoroutineDispatcher(), Delay {
    /**
     * Implementations resume continuation once timeMillis has passed.
     */
    abstract override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>)

    abstract val immediate: DelayDispatcher
}
