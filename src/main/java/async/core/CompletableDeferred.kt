package async.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job as CountdownJob

/**
 * Creates a [CompletableDeferred] with an optional [parent] job.
 */
@Suppress("FunctionName")
internal fun <T> CompletableDeferred(parent: CountdownJob? = null): CompletableDeferred<T> =
    CompletableDeferredImpl<T>(parent)

/**
 * Completes [d] with the value of [result], or exceptionally with its failure.
 */
internal fun <T> completeWith(d: CompletableDeferred<T>, result: Result<T>): Boolean {
    // The failure is checked first because getOrThrow would rethrow it; a success holding null
    // still goes to complete.
    val exception = result.exceptionOrNull()
    return if (exception == null) d.complete(result.getOrThrow()) else d.completeExceptionally(exception)
}
/**
 * Creates a [CompletableDeferred] that is already completed with a given [value].
 */
@Suppress("FunctionName")
internal fun <T> CompletableDeferred(value: T): CompletableDeferred<T> = CompletableDeferredImpl<T>(null).apply { complete(value) }
