// Stand-in for the app's backend server, used by tests and the start command:
// purchases area — the seeded catalogues (airtime networks with discounts, data plans, cable packages
// and decoders, the Jara items) and the airtime and data purchases, which debit the wallet once per
// idempotency key.
package backend

import org.json.JSONArray
import org.json.JSONObject

/** The seed's list under [key] as objects. */
fun seedList(s: State, key: String): List<JSONObject> =
    s.seed.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

fun dataPlan(s: State, planId: String): JSONObject? = seedList(s, "data_plans").firstOrNull { it.optString("plan_id") == planId }

/** The phone's digits when it has 10 to 13 of them, else null. */
fun phoneDigits(phone: String): String? = phone.filter(Char::isDigit).takeIf { it.length in 10..13 }

/** 403 incorrect_pin unless [pin] is the customer's PIN. */
fun checkPin(c: Customer, pin: String) {
    if (c.pin.isEmpty()) reject(403, "pin_not_set", "Set your transaction PIN first.")
    if (pin != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
}

fun purchaseRoutes(s: BackendServer): Map<String, Handler> {
    // Reply bodies by customer id and idempotency key: a repeated key gets the first reply, no new debit.
    val done = mutableMapOf<Pair<Long, String>, JSONObject>()

    fun purchase(r: Request, buy: (Customer) -> Txn): Reply {
        val c = r.auth()
        val key = r.str("idempotency_key").trim()
        done[c.id to key]?.let { return Reply(200, it) }
        checkPin(c, r.str("pin"))
        val t = buy(c)
        val body = json("success" to true, "status" to "completed", "reference" to t.reference,
            "amount" to naira(t.amountKobo), "balance" to naira(c.balanceKobo), "transaction" to t.toJson())
        if (key.isNotEmpty()) done[c.id to key] = body
        return Reply(200, body)
    }

    return mapOf(
        "GET airtime-networks.php" to { ok("networks" to JSONArray(seedList(s.state, "airtime_networks"))) },
        "GET data-plans.php" to { r ->
            ok("plans" to JSONArray(seedList(s.state, "data_plans").filter { it.optString("network") == r.str("network").uppercase() }))
        },
        "POST airtime-purchase.php" to { r ->
            purchase(r) { c ->
                val net = seedList(s.state, "airtime_networks").firstOrNull { it.optString("id") == r.str("network") }
                    ?: reject(422, "invalid_network", "Choose a network.")
                val phone = phoneDigits(r.str("phone")) ?: reject(422, "invalid_phone", "Enter a valid phone number.")
                val amount = r.str("amount").toDoubleOrNull()?.toLong() ?: 0L
                if (amount !in 50..50_000) reject(422, "invalid_amount", "Airtime must be between ₦50 and ₦50,000.")
                val price = Math.round(amount * 100 * (1 - net.optDouble("discount_percent", 0.0) / 100))
                s.state.debit(c, price, "airtime_purchase", "${net.optString("name")} airtime ₦$amount to $phone",
                    extra = json("network" to net.optString("id"), "phone" to phone, "amount_naira" to amount))
            }
        },
        "POST data-purchase.php" to { r ->
            purchase(r) { c ->
                val plan = dataPlan(s.state, r.str("plan_id")) ?: reject(422, "invalid_plan", "Choose a data plan.")
                val phone = phoneDigits(r.str("phone")) ?: reject(422, "invalid_phone", "Enter a valid phone number.")
                s.state.debit(c, Math.round(plan.getDouble("price") * 100), "data_purchase", "${plan.optString("name")} data to $phone",
                    extra = json("network" to plan.optString("network"), "phone" to phone, "plan_id" to plan.getInt("plan_id")))
            }
        },
        "GET customer-cable-plans.php" to { r ->
            ok("packages" to JSONArray(seedList(s.state, "cable_packages").filter { it.optString("provider") == r.str("provider").uppercase() }))
        },
        "POST customer-cable-validate.php" to { r ->
            r.auth()
            val d = seedList(s.state, "decoders").firstOrNull { it.optString("provider") == r.str("provider") && it.optString("number") == r.str("decoder").trim() }
                ?: reject(404, "invalid_decoder_number", "We could not find that decoder.")
            ok("customer_name" to d.optString("customer_name"))
        },
        "GET customer-jara-catalog.php" to { ok("enabled" to true, "items" to JSONArray(seedList(s.state, "jara_items"))) },
    )
}
