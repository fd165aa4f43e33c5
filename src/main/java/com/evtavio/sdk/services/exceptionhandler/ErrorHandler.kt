package com.evtavio.sdk.services.exceptionhandler

import com.evtavio.sdk.interfaces.utility.IAMDebug

/**
 * Collects the errors the services run into, in the order they happened, and logs each one.
 */
class ErrorHandler(private val amDebug: IAMDebug) {
    private val recordedErrors = mutableListOf<UnknownError>()

    val errors: List<UnknownError>
        get() = synchronized(recordedErrors) { recordedErrors.toList() }

    fun recordError(error: UnknownError) {
        synchronized(recordedErrors) { recordedErrors.add(error) }
        amDebug.log("Error recorded (${error.code}): ${error.message}")
    }
}
