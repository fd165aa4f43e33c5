package com.evtavio.sdk.interfaces.utility

/**
 * The SDK's debug log sink.
 */
interface IAMDebug {
    fun log(message: String)
}
