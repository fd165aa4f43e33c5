package com.evtavio.sdk.services.exceptionhandler

/**
 * An SDK error with its numeric code, as reported to the error endpoint.
 */
class UnknownError(val code: Int, override val message: String) : Exception(message)
