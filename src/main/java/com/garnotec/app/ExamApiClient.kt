package com.garnotec.app

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Education (exam PIN) calls. Each reads the signed-in customer's token itself and goes through
 * ApiClient: blocking (call from a worker thread), never throws, null when no usable reply came.
 */
object ExamApiClient {
    fun catalogue(context: Context): JSONObject? = ApiClient.get(CustomerSession.getToken(context), "exam-catalogue.php")

    fun purchaseSandbox(context: Context, productCode: String, quantity: Int, pin: String, idempotencyKey: String): JSONObject? =
        ApiClient.post(CustomerSession.getToken(context), "exam-purchase.php", JSONObject().put("product_code", productCode)
            .put("quantity", quantity).put("pin", pin).put("idempotency_key", idempotencyKey))

    fun order(context: Context, orderUid: String): JSONObject? =
        ApiClient.get(CustomerSession.getToken(context), "exam-order.php?order_uid=${URLEncoder.encode(orderUid, "UTF-8")}")

    fun orders(context: Context): JSONObject? = ApiClient.get(CustomerSession.getToken(context), "exam-orders.php")
}
