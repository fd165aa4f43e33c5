/*
 * Pairs a result with an onCancellation callback that takes the cause.
 */
package async.core

data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)
)
