package com.garnotec.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Education (exam PIN) calls. Each reads the signed-in customer's token itself, is blocking (call
 * from a worker thread) and never throws. Replies, including non-2xx error bodies, come back as
 * JSON; null means no usable reply arrived.
 */
object ExamApiClient {
    private const val BASE = "https://backend.example/api"

    fun catalogue(context: Context): JSONObject? = request(context, "exam-catalogue.php", null)

    fun purchaseSandbox(context: Context, productCode: String, quantity: Int, pin: String, idempotencyKey: String): JSONObject? =
        request(context, "exam-purchase.php", JSONObject().put("product_code", productCode).put("quantity", quantity)
            .put("pin", pin).put("idempotency_key", idempotencyKey))

    fun order(context: Context, orderUid: String): JSONObject? =
        request(context, "exam-order.php?order_uid=${URLEncoder.encode(orderUid, "UTF-8")}", null)

    fun orders(context: Context): JSONObject? = request(context, "exam-orders.php", null)

    /** GET without a body, POST with one; without a session no Authorization is sent and the server refuses. */
    private fun request(context: Context, path: String, body: JSONObject?): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val token = CustomerSession.getToken(context)
            conn = (URL("$BASE/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 15000
                readTimeout = 25000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (text.isBlank()) null else JSONObject(text)
        } catch (_: Throwable) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) { }
        }
    }
}
