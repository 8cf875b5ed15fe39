// Stand-in for the app's backend server, used by tests and the start command:
// airtime, data, electricity, TV & cable and Jara — the catalogues from the seed, meter and decoder
// checks on the seeded ones, and purchases (PIN, amount or plan, phone/meter/decoder and balance
// checked; the wallet is debited once per idempotency key, a repeated key gets its first reply;
// a prepaid meter gets a 20-digit token). The airtime and data purchases record network, phone and
// amount or plan on their transaction, which Ask Oga's `complete` looks for; the Ask Oga and
// auto-renew areas read the same `services` catalogues.
package backend

import org.json.JSONObject
import java.util.Locale

/** The seed's `services` section: networks, data plans, electricity, cable and Jara. */
fun services(s: State): JSONObject = s.seed.getJSONObject("services")

fun dataPlan(s: State, planId: String): JSONObject? = services(s).getJSONArray("data_plans").objects().firstOrNull { it.optString("plan_id") == planId }

/** The phone's digits when it has 10 to 13 of them, else null. */
fun phoneDigits(phone: String): String? = phone.filter(Char::isDigit).takeIf { it.length in 10..13 }

fun servicePurchaseRoutes(s: BackendServer): Map<String, Handler> {
    val seed = services(s.state)
    val networks = seed.getJSONArray("networks")
    val plans = seed.getJSONArray("data_plans")
    val power = seed.getJSONObject("electricity")
    val cable = seed.getJSONObject("cable")
    val jara = seed.getJSONObject("jara")
    /** The first successful reply for each customer's idempotency key. */
    val done = mutableMapOf<String, Reply>()

    fun money(kobo: Long) = "₦" + String.format(Locale.US, "%,.2f", kobo / 100.0)

    /** Checks the key and the PIN, then runs [buy] once per customer and key. */
    fun purchase(r: Request, buy: (Customer) -> Reply): Reply {
        val c = r.auth()
        val key = r.str("idempotency_key").trim()
        if (key.isEmpty()) reject(422, "missing_idempotency_key", "A purchase key is required.")
        return done["${c.id}:$key"] ?: run {
            if (r.str("pin") != c.pin) reject(403, "invalid_pin", "Incorrect PIN.")
            buy(c).also { done["${c.id}:$key"] = it }
        }
    }
    fun phone(r: Request) = r.str("phone").trim().also {
        if (!Regex("^0\\d{10}$").matches(it)) reject(422, "invalid_phone", "Enter a valid 11-digit phone number.")
    }
    fun meter(r: Request): JSONObject {
        val d = power.getJSONArray("distributors").objects().firstOrNull { it.getString("code") == r.str("distributor") }
            ?: reject(422, "invalid_distributor", "Choose an electricity distributor.")
        return power.getJSONArray("meters").objects().firstOrNull {
            it.getString("distributor") == d.getString("code") && it.getString("meter_type") == r.str("meter_type") && it.getString("meter_number") == r.str("meter_number").trim()
        } ?: reject(404, "meter_not_found", "We could not find this ${r.str("meter_type").lowercase()} meter on ${d.getString("name")}.")
    }
    fun packages(r: Request) = cable.getJSONObject("packages").optJSONArray(r.str("provider").uppercase())?.objects()
        ?: reject(422, "invalid_provider", "Choose DSTV, GOTV or STARTIMES.")
    fun decoder(r: Request): JSONObject {
        val provider = r.str("provider").uppercase().also { packages(r) }
        return cable.getJSONArray("decoders").objects().firstOrNull { it.getString("provider") == provider && it.getString("decoder") == r.str("decoder").trim() }
            ?: reject(404, "invalid_decoder_number", "We could not find this $provider decoder.")
    }

    return mapOf(
        "GET airtime-networks.php" to { r -> r.auth(); ok("networks" to networks) },
        "POST airtime-purchase.php" to { r ->
            purchase(r) { c ->
                val n = networks.objects().firstOrNull { it.getString("id") == r.str("network").uppercase() } ?: reject(422, "invalid_network", "Choose a network.")
                val number = phone(r)
                val amount = r.str("amount").toIntOrNull() ?: 0
                if (amount !in 50..50_000) reject(422, "invalid_amount", "Airtime is from ₦50 to ₦50,000.")
                val kobo = Math.round(amount * (100 - n.getDouble("discount_percent")))
                val txn = s.state.debit(c, kobo, "airtime_purchase", "${n.getString("name")} airtime ${money(amount * 100L)} to $number",
                    extra = json("network" to n.getString("id"), "phone" to number, "amount_naira" to amount))
                ok("status" to "completed", "reference" to txn.reference, "amount" to amount, "price" to naira(kobo))
            }
        },
        "GET data-plans.php" to { r -> r.auth(); ok("plans" to plans.objects().filter { it.getString("network") == r.str("network").uppercase() }) },
        "POST data-purchase.php" to { r ->
            purchase(r) { c ->
                val plan = dataPlan(s.state, r.str("plan_id")) ?: reject(422, "invalid_plan", "Choose a data plan.")
                val number = phone(r)
                val txn = s.state.debit(c, Math.round(plan.getDouble("price") * 100), "data_purchase", "${plan.getString("name")} to $number",
                    extra = json("network" to plan.getString("network"), "phone" to number, "plan_id" to plan.getInt("plan_id")))
                ok("status" to "completed", "reference" to txn.reference, "plan_id" to plan.getInt("plan_id"), "price" to plan.getDouble("price"))
            }
        },
        "GET electricity-distributors.php" to { r -> r.auth(); ok("distributors" to power.getJSONArray("distributors")) },
        "POST electricity-validate.php" to { r -> r.auth(); ok("customer_name" to meter(r).getString("customer_name")) },
        "POST electricity-purchase.php" to { r ->
            purchase(r) { c ->
                val m = meter(r)
                val amount = r.str("amount").toIntOrNull() ?: 0
                if (amount < power.getInt("min_amount") || amount > power.getInt("max_amount")) reject(422, "invalid_amount", "Enter ${money(power.getLong("min_amount") * 100)} to ${money(power.getLong("max_amount") * 100)}.")
                val token = if (m.getString("meter_type") == "PREPAID") digits(20) else ""
                val txn = s.state.debit(c, amount * 100L, "electricity_purchase", "Electricity ${money(amount * 100L)} for meter ${m.getString("meter_number")}")
                ok("status" to "completed", "reference" to txn.reference, "amount" to amount, "customer_name" to m.getString("customer_name"), "token" to token)
            }
        },
        "GET customer-cable-plans.php" to { r -> r.auth(); ok("packages" to packages(r)) },
        "POST customer-cable-validate.php" to { r -> r.auth(); ok("customer_name" to decoder(r).getString("customer_name")) },
        "POST cable-purchase.php" to { r ->
            purchase(r) { c ->
                val d = decoder(r)
                val p = packages(r).firstOrNull { it.getString("service_code") == r.str("service_code") } ?: reject(422, "invalid_service_code", "Choose a package.")
                val txn = s.state.debit(c, Math.round(p.getDouble("price") * 100), "cable_purchase", "${p.getString("name")} for decoder ${d.getString("decoder")}")
                ok("status" to "completed", "reference" to txn.reference, "price" to p.getDouble("price"), "customer_name" to d.getString("customer_name"))
            }
        },
        "GET customer-jara-catalog.php" to { r ->
            r.auth()
            ok("enabled" to jara.getBoolean("enabled"), "items" to jara.getJSONArray("items").objects().map {
                json("id" to it.getString("id"), "name" to it.getString("name"), "price_kobo" to it.getLong("price_kobo"), "in_stock" to (it.getInt("stock") > 0),
                    "cycle" to it.getString("cycle"), "needs_email" to it.getBoolean("needs_email"))
            })
        },
        "POST customer-jara-purchase.php" to { r ->
            purchase(r) { c ->
                val item = jara.getJSONArray("items").objects().firstOrNull { it.getString("id") == r.str("listing_id") } ?: reject(422, "invalid_listing", "This item is not available.")
                if (item.getInt("stock") <= 0) reject(422, "out_of_stock", "This item is out of stock.")
                val email = r.str("email").trim()
                if (item.getBoolean("needs_email") && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) reject(422, "invalid_email", "Enter a valid email address.")
                val txn = s.state.debit(c, item.getLong("price_kobo"), "jara_purchase", item.getString("name") + if (email.isEmpty()) "" else " for $email")
                item.put("stock", item.getInt("stock") - 1)
                ok("status" to "completed", "reference" to txn.reference, "price_kobo" to item.getLong("price_kobo"))
            }
        },
    )
}
