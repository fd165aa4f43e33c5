package yf

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Calls a VAST ad's error URLs with the error code in place of [ERRORCODE]; in the background,
 * failures ignored.
 */
object ErrorReporter {
    fun reportError(urls: List<String>, code: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            urls.forEach { url ->
                runCatching {
                    val connection = URL(url.replace("[ERRORCODE]", code.toString())).openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.responseCode
                    connection.disconnect()
                }
            }
        }
    }

    /** Calls a VAST ad's impression URLs, the same way. */
    fun reportImpression(urls: List<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            urls.forEach { url ->
                runCatching {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.responseCode
                    connection.disconnect()
                }
            }
        }
    }
}
