/*
 * Posts JSON to a backend for transfers between customers: lookup sends a phone number, and send
 * adds the amount, PIN and idempotency key, both through post. post sets a bearer token, reads the
 * reply from the success or error stream and wraps it in Res.
 */
package com.garnotec.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** transfer-to-customer */
object TcTransferApi {
  private const val BASE = "https://backend.example/api"

  class Res(val ok: Boolean, val code: Int, val json: JSONObject) {
    val error: String get() = json.optString("error", "Something went wrong")
  }

  fun lookup(token: String, phone: String): Res =
    post(token, "customer-transfer-lookup.php", JSONObject().put("phone", phone))

  fun send(token: String, phone: String, amountNaira: Long, pin: String, idemKey: String): Res {
    val body = JSONObject()
      .put("phone", phone)
      .put("amount", amountNaira)
      .put("pin", pin)
      .put("idempotency_key", idemKey)
    return post(token, "customer-transfer-send.php", body)
  }

  fun post(token: String, path: String, body: JSONObject): Res {
    return try {
      val url = URL("$BASE/$path")
      val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 15000
        readTimeout = 25000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer $token")
      }
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // Non-2xx replies are read from errorStream, which may be null; a null stream becomes "{}",
      // and an unparsable body becomes an error object.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
      val json = try { JSONObject(text) } catch (e: Exception) { JSONObject().put("error", "Server error") }
      // ok needs both a 2xx status and success true, so a 200 reply without that field is not ok.
      Res(code in 200..299 && json.optBoolean("success", false), code, json)
    } catch (e: Exception) {
      // Any exception, such as a timeout, yields code 0 instead of an HTTP status.
      Res(false, 0, JSONObject().put("error", "No network. Check your connection."))
    }
  }
}
