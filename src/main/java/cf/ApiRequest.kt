package cf

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import tech.jalvalor.core_sdk.network.DataState

/**
 * One HTTP request of the SDK (execute runs it; call it on the IO dispatcher): the URL with the query appended, the
 * method, headers and body (text as is, anything else as its toString). A 2xx answer gives its
 * body as data, anything else an error.
 */
class ApiRequest(
    private val url: String,
    private val method: String,
    private val query: Map<String, String>?,
    private val headers: Map<String, String>?,
    private val body: Any?,
) {

    suspend fun execute(): DataState<String> = try {
        val fullUrl = if (query.isNullOrEmpty()) url else url + (if ("?" in url) "&" else "?") +
            query.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val connection = URL(fullUrl).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        connection.disconnect()
        if (code in 200..299) DataState(data = text) else DataState(error = "HTTP $code: $text")
    } catch (e: Throwable) {
        DataState(error = e.toString())
    }
}
