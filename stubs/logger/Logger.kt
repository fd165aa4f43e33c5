// Stand-in for the consent SDK's logger interface.
package logger

interface Logger {
    fun debug(message: String, cause: Throwable?)
    fun warning(message: String, cause: Throwable?)
    fun error(message: String, cause: Throwable?)
}
