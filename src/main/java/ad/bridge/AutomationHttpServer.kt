/*
 * Runs a NanoHTTPD server on the loopback address that forwards each request's path and raw POST
 * body to an AdInfo callback. The callback's Boolean result is sent back as the plain body "true"
 * or "false".
 */
package ad.bridge

import ad.util.Logger2
import fi.iki.elonen.NanoHTTPD
import java.net.InetAddress

/**
 * Binding to the loopback address means only clients on the same device can connect.
 */
class AutomationHttpServer(port: Int, private val callback: AdInfo) : NanoHTTPD(InetAddress.getLoopbackAddress().hostAddress, port) {

        init {
            try {
                // A start failure, such as a port already in use, is only logged, and the object
                // is still constructed.
                start() // Start server when object is created
            } catch (e: Exception) {
                Logger2.d("Automation:", "httpServer: error while starting the server " + e)
            }
        }

        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            Logger2.d("Automation:", "httpServer: uri = " + uri )
            val files = HashMap<String, String>()
            var response: Response
            try
            {
                // For a plain POST, NanoHTTPD's parseBody puts the raw body into the map under
                // "postData".
                session.parseBody(files)
                // Requests without a body, such as a GET, pass an empty string.
                val postData = files["postData"] ?: ""
                Logger2.d("Automation:", "httpServer: postData = " + postData)
                response = newFixedLengthResponse(callback.handleRequest(uri, postData).toString())
            }
             catch (e: Exception) {
                 Logger2.d("Automation:", "error while parsing uri = " + uri + " error = " + e)
                 response = newFixedLengthResponse("false")
             }
         return response
        }

}
