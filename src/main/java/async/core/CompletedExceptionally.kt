/*
 * Wraps a failure cause with an atomic handled flag; makeHandled returns true only for the caller
 * that first flips it.
 */
package async.core

import kotlinx.atomicfu.atomic

internal open class CompletedExceptionally(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {
    private val _handled = atomic(if (handled) 1 else 0)
    val handled: Boolean get() = _handled.value != 0
    fun makeHandled(): Boolean = _handled.compareAndSet(0, 1)

    override fun toString(): String = "${classSimpleName}[$cause]"
}
