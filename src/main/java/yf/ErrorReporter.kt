package yf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Calls a VAST ad's tracking URLs in the background (through the SDK's ApiClient), failures
 * ignored.
 */
object ErrorReporter {
    /** The ad's error URLs, with the error code in place of [ERRORCODE]. */
    fun reportError(urls: List<String>, code: Int) = call(urls.map { it.replace("[ERRORCODE]", code.toString()) })

    /** The ad's impression URLs. */
    fun reportImpression(urls: List<String>) = call(urls)

    private fun call(urls: List<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            urls.forEach { ApiClient.request(it, "GET") }
        }
    }
}
