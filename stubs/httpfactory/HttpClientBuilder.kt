// Stand-in for the consent SDK's HTTP client builder.
package httpfactory

import dispatch.Dispatcher
import http.HttpClient

class HttpClientBuilder {
    fun buildHttpClient(timeout: Long, dispatcher: Dispatcher): HttpClient = HttpClient(timeout, dispatcher)
}
