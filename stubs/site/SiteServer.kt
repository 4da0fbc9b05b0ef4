/*
 * Stand-in for the app's web site (SiteConfig.HOST): a small static file server on loopback that
 * serves the files under [root]. Paths under /mirror/ serve the same files, as the backup host
 * does, and "${origin}" in a .json or .html file becomes this server's own origin, so that
 * apk.json can name its download addresses. A path starting with one of [down] answers 503, so a
 * run can take the primary (or the mirror) down.
 */
package com.telviren.haoli.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors

class SiteServer(@Volatile var root: File) : AutoCloseable {

    val down: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "site").apply { isDaemon = true } }
        server.start()
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (synchronized(down) { down.any { path.startsWith(it) } }) return send(ex, 503, "down".toByteArray())
        val base = root.canonicalFile
        var f = File(base, path.removePrefix("/mirror").trimStart('/')).canonicalFile
        if (f.isDirectory) f = File(f, "index.html")
        if (!f.path.startsWith(base.path + File.separator) || !f.isFile) return send(ex, 404, "not found".toByteArray())
        var body = f.readBytes()
        if (f.name.endsWith(".json") || f.name.endsWith(".html")) {
            body = String(body, Charsets.UTF_8).replace("\${origin}", origin).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", TYPES[f.extension] ?: "application/octet-stream")
        send(ex, 200, body)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    private companion object {
        val TYPES = mapOf(
            "json" to "application/json; charset=utf-8", "html" to "text/html; charset=utf-8",
            "ics" to "text/calendar; charset=utf-8", "apk" to "application/vnd.android.package-archive",
        )
    }
}
