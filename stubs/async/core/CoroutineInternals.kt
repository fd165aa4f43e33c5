// Stand-ins for the internal parts of kotlinx.coroutines (internal to the library, so out of reach
// here) that the copied async.core files use; the public ones are kotlinx.coroutines' own.
package async.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/** kotlinx.coroutines' CompletableDeferredImpl: a deferred that the caller completes, child of [parent]. */
@Suppress("FunctionName")
internal fun <T> CompletableDeferredImpl(parent: Job?): CompletableDeferred<T> =
    kotlinx.coroutines.CompletableDeferred<T>(parent)

/** kotlinx.coroutines' CancelHandler: told the cause when a continuation is cancelled. */
internal fun interface CancelHandler {
    fun invoke(cause: Throwable?)
}

/** kotlinx.coroutines' CancellableContinuationImpl, with the members the copy calls. */
internal open class CancellableContinuationImpl<in T> {
    fun callCancelHandler(handler: CancelHandler, cause: Throwable?) = handler.invoke(cause)

    fun callOnCancellation(onCancellation: (cause: Throwable) -> Unit, cause: Throwable) = onCancellation(cause)
}

/** kotlinx.coroutines' classSimpleName: the simple name of the receiver's class. */
internal val Any.classSimpleName: String get() = this::class.java.simpleName
