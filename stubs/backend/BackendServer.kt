// Stand-in for the app's backend server, used by tests and the start command:
// an in-process HTTP server on 127.0.0.1 (free port) that routes requests to small per-area handler maps.
package backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

typealias Handler = (Request) -> Reply

/**
 * An area contributes routes. Keys are either a last path segment ("customer-login.php") or a whole path
 * ("/downloads/app/release.json"), optionally prefixed by a method ("POST customer-login.php").
 * A path known only under other methods answers 405.
 */
typealias Area = (BackendServer) -> Map<String, Handler>

/** Add new areas here (one file per area). */
val AREAS: List<Area> = listOf(
    ::customerRoutes,
    ::bankTransferRoutes,
    ::bettingRoutes,
    ::bannerRoutes,
    ::referralRoutes,
    ::updateRoutes,
    ::profileRoutes,
    ::airtimeCashRoutes,
    ::fundingRoutes,
    ::supportRoutes,
    ::servicePurchaseRoutes,
    ::rechargePinRoutes,
    ::examRoutes,
    ::esimRoutes,
    ::askRoutes,
    ::renewalRoutes,
    ::invoiceRoutes,
    ::customerTransferRoutes,
)

class Request(
    val method: String, val path: String, val query: Map<String, String>, val headers: Headers,
    val rawBody: String, private val state: State,
) {
    /** JSON body; form-encoded bodies are turned into an object too; empty if none. */
    val body: JSONObject = parseBody(rawBody)

    val token: String? = headers.getFirst("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }

    /** The signed-in customer, or null. */
    val customer: Customer? get() = state.byToken(token)

    /** The signed-in customer, or 401 unauthenticated. */
    fun auth(): Customer = customer ?: reject(401, "unauthenticated", "Please sign in again.")

    /** A parameter from the body, else the query string; "" if absent. */
    fun str(name: String): String =
        if (body.has(name) && !body.isNull(name)) body.get(name).toString() else query[name] ?: ""

    private fun parseBody(raw: String): JSONObject {
        val t = raw.trim()
        if (t.startsWith("{")) return runCatching { JSONObject(t) }.getOrDefault(JSONObject())
        if (t.isNotEmpty() && '=' in t && !t.startsWith("[")) return JSONObject(parseForm(t))
        return JSONObject()
    }
}

fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val (k, v) = if ('=' in it) it.substringBefore('=') to it.substringAfter('=') else it to ""
    URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
}

class BackendServer(val state: State = State.load()) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes: Map<String, Handler> = AREAS.fold(mapOf()) { acc, area -> acc + area(this) }

    /** "METHOD /path" of every request received, in order (for tests). */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val port: Int get() = server?.address?.port ?: error("BackendServer not started")
    val base: String get() = "http://127.0.0.1:$port"

    fun start(): BackendServer {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> try { respond(ex, handle(ex)) } finally { ex.close() } }
            this.executor = pool
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path ?: "/"
        calls += "$method $path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val req = Request(method, path, parseForm(ex.requestURI.rawQuery), ex.requestHeaders, body, state)
        val last = path.trimEnd('/').substringAfterLast('/')
        val handler = routes["$method $path"] ?: routes[path] ?: routes["$method $last"] ?: routes[last]
            ?: return if (routes.keys.any { it.substringAfter(' ') == path || it.substringAfter(' ') == last })
                fail(405, "method_not_allowed", "$method is not allowed here.")
            else fail(404, "not_found", "Unknown endpoint $path.")
        return try {
            synchronized(state) { handler(req) }
        } catch (e: ApiError) {
            fail(e.status, e.code, e.message)
        } catch (e: Exception) {
            fail(500, "server_error", e.toString())
        }
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        val bytes = reply.bytes ?: reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (reply.bytes != null) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        fun start(state: State = State.load()): BackendServer = BackendServer(state).start()
    }
}
