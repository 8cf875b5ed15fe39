// Stand-in for the app's backend server, used by tests and the start command:
// Education (exam PIN) area — the catalogue from the seed; instant sandbox purchases (PIN, quantity 1–10,
// availability and balance checked; a completed order with generated PINs and serials); an order by uid;
// the customer's orders newest first. A repeated idempotency key gets its first reply, or
// idempotency_conflict when it comes with another product or quantity.
package backend

import org.json.JSONObject

fun examRoutes(s: BackendServer): Map<String, Handler> {
    val products = s.state.seed.getJSONObject("education").getJSONArray("products")
    /** Per customer id, newest first: {order, items}. */
    val orders = mutableMapOf<Long, MutableList<JSONObject>>()
    /** Per customer's key: the "product|quantity" it was used for and its first successful reply. */
    val done = mutableMapOf<String, Pair<String, Reply>>()

    return mapOf(
        "GET exam-catalogue.php" to { r -> r.auth(); ok("products" to products) },
        "POST exam-purchase.php" to { r ->
            val c = r.auth()
            val key = r.str("idempotency_key").trim()
            if (key.isEmpty()) reject(422, "missing_idempotency_key", "A purchase key is required.")
            val asked = "${r.str("product_code")}|${r.str("quantity")}"
            val earlier = done["${c.id}:$key"]
            if (earlier != null && earlier.first != asked) reject(409, "idempotency_conflict", "This key was used for another purchase.")
            earlier?.second ?: run {
                val product = products.objects().firstOrNull { it.getString("code") == r.str("product_code") }
                    ?: reject(422, "invalid_product", "Unknown Education service.")
                if (!product.optBoolean("available")) reject(422, "product_not_available", "This Education service is unavailable.")
                val quantity = r.str("quantity").toIntOrNull() ?: 0
                if (quantity !in 1..10) reject(422, "invalid_quantity", "Choose a quantity from 1 to 10.")
                if (!r.str("pin").matches(Regex("\\d{4}"))) reject(422, "invalid_pin_format", "Enter your 4-digit transaction PIN.")
                if (r.str("pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
                val name = product.getString("name")
                val uid = s.state.newReference("EX")
                val kobo = product.getLong("unit_price_kobo") * quantity
                s.state.debit(c, kobo, "education_purchase", "$quantity × $name", uid)
                val order = json("order_uid" to uid, "product_code" to product.getString("code"), "product_name" to name,
                    "quantity" to quantity, "amount_kobo" to kobo, "status" to "completed", "created_at" to s.state.now())
                val items = (1..quantity).map { json("pin" to digits(12), "serial_no" to product.getString("code") + digits(8)) }
                orders.getOrPut(c.id) { mutableListOf() }.add(0, json("order" to order, "items" to items))
                ok("order_uid" to uid, "status" to "completed").also { done["${c.id}:$key"] = asked to it }
            }
        },
        "GET exam-order.php" to { r ->
            val c = r.auth()
            val found = orders[c.id].orEmpty().firstOrNull { it.getJSONObject("order").getString("order_uid") == r.str("order_uid") }
                ?: reject(404, "order_not_found", "Order not found.")
            ok("order" to found.getJSONObject("order"), "items" to found.getJSONArray("items"))
        },
        "GET exam-orders.php" to { r -> ok("orders" to orders[r.auth().id].orEmpty().map { it.getJSONObject("order") }) },
    )
}
