// Stand-in for the consent SDK's HTTP client (nothing here sends a request through it).
package http

import dispatch.Dispatcher

class HttpClient(timeout: Long, dispatcher: Dispatcher)
