/*
 * Filters messages against the configured LogLevel and prints accepted ones to standard output,
 * tagged with their level, plus the cause's full stack trace when one is given.
 */
package app.logging

import logger.Logger
import loglevel.LogLevel

/**
 * Custom logger for Usercentrics UI Kit
 */
internal class UsercentricsLogger(private val level: LogLevel) : Logger {

    override fun debug(message: String, cause: Throwable?) {
        // Debug output needs an exact level match, unlike warning and error, which compare by the
        // enum's declared order.
        if (this.level == LogLevel.DEBUG) {
            printLog(LogLevel.DEBUG, message, cause)
        }
    }

    override fun warning(message: String, cause: Throwable?) {
        if (this.level >= LogLevel.WARNING) {
            printLog(LogLevel.WARNING, message, cause)
        }
    }

    override fun error(message: String, cause: Throwable?) {
        if (this.level >= LogLevel.ERROR) {
            printLog(LogLevel.ERROR, message, cause)
        }
    }

    private fun printLog(logLevel: LogLevel, message: String, cause: Throwable?) =
        println("[USERCENTRICS_UI][${logLevel.name}] $message${formatCause(cause)}")

    /**
     * A null cause yields no suffix at all.
     */
    private fun formatCause(cause: Throwable?): String =
        cause?.let { " | cause: ${it.stackTraceToString()}" } ?: ""

    companion object
}
