/*
 * The server stand-in: a small HTTP server (the JDK's HttpServer) on 127.0.0.1 that answers the
 * app's back-end paths under /api/v1 from the in-memory data of the seed (Db). Each area file adds
 * its routes (AREAS below). Start it from code with `Server().start()` and hand `baseUrl` to the
 * app; `main` starts one by hand and runs until killed. Requests are served one at a time, so the
 * handlers need no locks. Sign-in codes are printed to stdout (the stand-in for mail).
 */
package net.zalledor.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Every area's routes; a new area adds its function here. */
private val AREAS: List<Router.() -> Unit> = listOf(
    Router::auth, Router::registry, Router::onboarding, Router::notifications, Router::telemetry, Router::reviewPrompts,
    Router::home,
    Router::profile,
    Router::messaging,
    Router::requests,
    Router::files,
    Router::schedule,
    Router::roster,
    Router::admin,
    Router::queue,
    Router::team,
)

class Server(val db: Db = Db.fromSeed()) {
    private val router = Router().apply { AREAS.forEach { it() } }
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val requests = AtomicLong()
    private val serving = AtomicInteger()

    /** How many requests are being answered at this moment. */
    val busy: Int get() = serving.get()

    /** `http://127.0.0.1:PORT`, the app's base URL (ApiClient adds /api/v1); set by start. */
    lateinit var baseUrl: String
        private set

    /** Listens on [port] (0: a free one) and returns this server. */
    fun start(port: Int = 0): Server {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newSingleThreadExecutor { Thread(it, "server-stand-in").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { serve(it) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    private fun serve(ex: HttpExchange) {
        serving.incrementAndGet()
        try {
            answer(ex)
        } finally {
            serving.decrementAndGet()
        }
    }

    private fun answer(ex: HttpExchange) {
        val requestId = "req-${requests.incrementAndGet()}"
        val reply = try {
            val path = ex.requestURI.path
            if (!path.startsWith(PREFIX)) fail(404, "NOT_FOUND", "Only $PREFIX is served here")
            val (handler, params) = router.match(ex.requestMethod, path.removePrefix(PREFIX))
            val raw = ex.requestBody.readBytes()
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
            // Only a JSON body is parsed here; any other (a multipart upload, raw bytes) stays in
            // Call.raw for its handler (Call.parts reads a multipart one).
            val text = if (headers["content-type"]?.startsWith("application/json") != false) raw.decodeToString() else ""
            val body = if (text.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(text) as JsonObject }
                .getOrElse { fail(400, "INVALID_JSON", "The body is not a JSON object") }
            Call(db, ex.requestMethod, path, params, queryOf(ex.requestURI.rawQuery), body, headers, raw).handler()
        } catch (f: Fail) {
            Reply(f.status, obj("error" to obj(
                "code" to f.code,
                "message" to f.message,
                "request_id" to requestId,
                "field_errors" to f.fieldErrors,
                "details" to f.details,
            )), f.headers)
        } catch (t: Throwable) {
            System.err.println("[server] ${ex.requestMethod} ${ex.requestURI} failed: $t")
            t.printStackTrace()
            Reply(500, obj("error" to obj("code" to "INTERNAL", "message" to "Internal error", "request_id" to requestId)))
        }
        ex.responseHeaders.add("X-Request-Id", requestId)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.bytes != null) {
            ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        } else if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = reply.body.toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun queryOf(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    companion object {
        const val PREFIX = "/api/v1"
    }
}

/**
 * Starts the stand-in on the port given (argument or `-Dzalledor.server.port`; default: a free one),
 * prints its base URL, runs until killed.
 */
fun main(args: Array<String>) {
    val server = Server().start((args.firstOrNull() ?: System.getProperty("zalledor.server.port"))?.toInt() ?: 0)
    println("Server stand-in at ${server.baseUrl} (API under ${server.baseUrl}${Server.PREFIX})")
    Thread.currentThread().join()
}
