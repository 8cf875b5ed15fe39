// Stand-in for the app's backend server, used by tests and the start command:
// small helpers shared by the routes: building replies, rejecting requests, reading arrays, random digits.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/** A reply: HTTP status plus JSON body, or raw [bytes] (a file download) when given. */
class Reply(val status: Int, val body: JSONObject, val bytes: ByteArray? = null)

/** Thrown by handlers/state helpers to answer with the error shape; caught by the server. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/** Stop handling the request and answer `{"success":false,"error":code,"message":message}` with [status]. */
fun reject(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

/** Builds a JSONObject; null -> JSON null, Map/List/Array -> nested JSON. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in pairs) put(k, toJsonValue(v)) }

fun toJsonValue(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray -> v
    is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put(k.toString(), toJsonValue(x)) }
    is Iterable<*> -> JSONArray().apply { for (x in v) put(toJsonValue(x)) }
    is Array<*> -> toJsonValue(v.toList())
    else -> v
}

/** `{"success":true, ...pairs}` with 200. */
fun ok(vararg pairs: Pair<String, Any?>): Reply = Reply(200, json("success" to true, *pairs))

/** `{"success":false,"error":code,"message":message}` with [status]. */
fun fail(status: Int, code: String, message: String): Reply =
    Reply(status, json("success" to false, "error" to code, "message" to message))

/** Kobo -> naira as a JSON number (e.g. 2500000 -> 25000.0). */
fun naira(kobo: Long): Double = kobo / 100.0

/** The array's objects in order; none for a missing array. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

/** Rejects with 422 [code] and [message] unless [cond] holds. */
fun need(cond: Boolean, code: String, message: String) { if (!cond) reject(422, code, message) }

/** Rejects with [text] as both error code and message, for screens that show "error" as it is. */
fun failed(status: Int, text: String): Nothing = reject(status, text, text)

private val random = SecureRandom()

/** [count] random decimal digits. */
fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }
