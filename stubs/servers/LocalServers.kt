// Stand-in for the game's servers, served on this machine for a run or a test: the game server
// (login/rest answers the server time, track/rest takes counters), the ad SDK's config host and CDN
// (admon.config.host, admon.cdn.url) and its tracking server (admon.tracking.url). A path answers
// the body it was given (answer), else the game server's two paths answer as above, else 404.
package servers

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LocalServers : NanoHTTPD("127.0.0.1", 0) {
    /** Every request the servers got, as "METHOD uri body", in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val answers = ConcurrentHashMap<String, String>()

    /** A request whose path ends with [path] is answered [body] (JSON) from now on. */
    fun answer(path: String, body: String) {
        answers[path] = body
    }

    /** Starts serving and points the app's server settings here. */
    fun startServing(): LocalServers {
        start()
        val host = "http://127.0.0.1:$listeningPort"
        System.setProperty("game.server.url", host)
        System.setProperty("admon.config.host", host)
        System.setProperty("admon.cdn.url", host)
        System.setProperty("admon.tracking.url", "$host/tracking")
        return this
    }

    override fun serve(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        if (session.method == Method.POST) session.parseBody(files)
        requests += "${session.method} ${session.uri} ${session.parms["data"] ?: files["postData"] ?: session.queryParameterString ?: ""}"
        val given = answers.entries.firstOrNull { session.uri.endsWith(it.key) }?.value
        return when {
            given != null -> json(given)
            session.uri.endsWith("/login/rest") -> json("""{"ts": "${System.currentTimeMillis() / 1000}"}""")
            session.uri.endsWith("/track/rest") -> json("""{"s": true, "c": "track", "a": "counters", "d": {}}""")
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }

    private fun json(body: String) = newFixedLengthResponse(Response.Status.OK, "application/json", body)
}
