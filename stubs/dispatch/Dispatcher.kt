// Stand-in for the consent SDK's dispatcher, which runs a block away from the caller.
package dispatch

interface Dispatcher {
    fun dispatch(block: suspend () -> Unit): Dispatched

    /** A dispatched block; [onFailure] is told what the block threw. */
    interface Dispatched {
        fun onFailure(callback: (Throwable) -> Unit)
    }
}
