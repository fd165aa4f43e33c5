package ad.util

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the SDK's background work. A failing block goes to its error handler, or to the log when
 * it has none; a routine task keeps its schedule after a failure.
 */
object CoroutineLauncher {

    private val scope = CoroutineScope(SupervisorJob())

    fun launchDefault(action: suspend () -> Unit, onError: ((Exception) -> Unit)? = null): Job =
        launchOn(Dispatchers.Default, action, onError)

    /** For callers that pass the block as a trailing lambda. */
    fun launchDefault(block: suspend () -> Unit): Job = launchOn(Dispatchers.Default, block, null)

    fun launchIO(block: suspend () -> Unit, onError: ((Exception) -> Unit)? = null): Job =
        launchOn(Dispatchers.IO, block, onError)

    /** For callers that pass the block as a trailing lambda. */
    fun launchIO(block: suspend () -> Unit): Job = launchOn(Dispatchers.IO, block, null)

    /** Runs [action] once, [delayMs] from now. */
    fun scheduleTask(action: suspend () -> Unit, delayMs: Long, onError: ((Exception) -> Unit)? = null): Job =
        launchOn(Dispatchers.Default, {
            delay(delayMs)
            action()
        }, onError)

    /** Runs [action] every [delayMs] until the returned job is cancelled. */
    fun scheduleRoutineTask(action: suspend () -> Unit, delayMs: Long, onError: ((Exception) -> Unit)? = null): Job =
        scope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(delayMs)
                run(action, onError)
            }
        }

    private fun launchOn(
        dispatcher: CoroutineDispatcher,
        block: suspend () -> Unit,
        onError: ((Exception) -> Unit)?
    ): Job = scope.launch(dispatcher) { run(block, onError) }

    private suspend fun run(block: suspend () -> Unit, onError: ((Exception) -> Unit)?) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (onError != null) onError(e) else Logger2.e("Util:", "CoroutineLauncher: task failed", e)
        }
    }
}
