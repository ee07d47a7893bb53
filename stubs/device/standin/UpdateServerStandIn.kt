// Stand-in for the maker's update server, which the app's direct update check (UpdateCheckObserver ->
// BackgroundCoroutine 1) asks for "<tag>/version.txt": a small HTTP server on the loopback address (JDK
// com.sun.net.httpserver). It serves each app's version file from its own state: the newest version code
// set for that tag, as the file's first line; an unknown tag gets 404. Tests point the app's setting
// UpdateCheckObserver.updateServer at [url].
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServerStandIn : AutoCloseable {
    /** Newest version code offered per app tag (the path's first part). */
    val versions: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()
    /** Paths asked for, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val parts = path.trim('/').split('/')
            val code = if (exchange.requestMethod == "GET" && parts.size == 2 && parts[1] == "version.txt") versions[parts[0]] else null
            val body = (if (code == null) "Not found\n" else "$code\n").toByteArray()
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(if (code == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The server's base address, as the app's setting takes it (ends with '/'). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
