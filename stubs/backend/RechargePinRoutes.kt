// Stand-in for the app's backend server, used by tests and the start command:
// recharge PIN area — face values per network from the seed, each priced at its value less the discount,
// and purchases (PIN, quantity 1–60 and balance checked; debited once, then `quantity` PINs with serials
// under one order uid, the batch; a repeated idempotency key gets its first reply).
package backend

import java.util.Locale
import org.json.JSONObject

fun rechargePinRoutes(s: BackendServer): Map<String, Handler> {
    val plans = s.state.seed.getJSONObject("recharge_pin").getJSONArray("plans")
    /** The first successful reply for each customer's idempotency key. */
    val done = mutableMapOf<String, Reply>()

    fun all(): List<JSONObject> = plans.objects()
    /** Naira value × (100 − discount %) is the price in kobo. */
    fun priceKobo(plan: JSONObject): Long = Math.round(plan.getInt("value") * (100 - plan.getDouble("discount_percent")))

    return mapOf(
        "GET recharge-pin-plans.php" to { r ->
            r.auth()
            ok("plans" to all().map {
                json("network" to it.getString("network"), "value" to it.getInt("value"), "value_kobo" to it.getInt("value") * 100L,
                    "discount_percent" to it.getDouble("discount_percent"), "price" to naira(priceKobo(it)))
            })
        },
        "POST recharge-pin-purchase.php" to { r ->
            val c = r.auth()
            val key = r.str("idempotency_key").trim()
            if (key.isEmpty()) reject(422, "missing_idempotency_key", "A purchase key is required.")
            done["${c.id}:$key"] ?: run {
                val quantity = r.str("quantity").toIntOrNull() ?: 0
                if (quantity !in 1..60) reject(422, "invalid_quantity", "Choose between 1 and 60 recharge PINs.")
                val plan = all().firstOrNull {
                    it.getString("network").equals(r.str("network"), true) && it.getInt("value").toString() == r.str("denomination")
                } ?: reject(422, "recharge_pin_unavailable", "This recharge PIN is not available.")
                if (r.str("pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
                val network = plan.getString("network")
                val orderUid = s.state.newReference("RP")
                val kobo = priceKobo(plan) * quantity
                s.state.debit(c, kobo, "recharge_pin_purchase", "$quantity × $network ₦${plan.getInt("value")} recharge PINs", orderUid)
                ok("order_uid" to orderUid, "reference" to orderUid, "amount" to String.format(Locale.US, "%.2f", kobo / 100.0),
                    "pins" to (1..quantity).map { json("pin" to digits(16), "serial" to digits(12)) }).also { done["${c.id}:$key"] = it }
            }
        },
    )
}
