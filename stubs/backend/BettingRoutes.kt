// Stand-in for the app's backend server, used by tests and the start command:
// betting area — bookmakers with their limits, user ID checks on the seeded betting accounts, and
// funding in kobo (PIN, range and balance checked; a repeated idempotency key gets its first reply).
package backend

import org.json.JSONObject

fun bettingRoutes(s: BackendServer): Map<String, Handler> {
    val betting = s.state.seed.getJSONObject("betting")
    val platforms = betting.getJSONArray("platforms")
    val accounts = betting.getJSONArray("accounts")
    /** The first successful reply for each customer's idempotency key. */
    val done = mutableMapOf<String, Reply>()

    fun platform(code: String): JSONObject? = platforms.objects().firstOrNull { it.getString("code") == code }
    fun account(r: Request): JSONObject {
        val p = platform(r.str("platform_code")) ?: reject(422, "verification_unavailable", "This bookmaker is not available.")
        return accounts.objects().firstOrNull {
            it.getString("platform") == p.getString("code") && it.getString("customer_id").equals(r.str("customer_id").trim(), true)
        } ?: reject(404, "customer_verification_failed", "We could not find this user ID on ${p.getString("name")}.")
    }

    return mapOf(
        "GET betting-platforms.php" to { r -> r.auth(); ok("platforms" to platforms) },
        "POST betting-validate.php" to { r ->
            r.auth()
            ok("customer_id" to r.str("customer_id"), "customer_name" to account(r).getString("customer_name"))
        },
        "POST betting-purchase.php" to { r ->
            val c = r.auth()
            val key = r.str("idempotency_key").trim()
            if (key.isEmpty()) reject(422, "missing_idempotency_key", "A purchase key is required.")
            done["${c.id}:$key"] ?: run {
                val found = account(r)
                val p = platform(r.str("platform_code"))!!
                val kobo = r.str("amount_kobo").toLongOrNull() ?: 0L
                if (r.str("pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
                if (kobo < Math.round(p.getDouble("min_amount") * 100)) reject(422, "amount_below_minimum", "Amount is below the minimum.")
                if (kobo > Math.round(p.getDouble("max_amount") * 100)) reject(422, "amount_above_maximum", "Amount is above the maximum.")
                val txn = s.state.debit(c, kobo, "betting_funding", "${p.getString("name")} funding for ${found.getString("customer_id")}")
                ok("status" to "successful", "reference" to txn.reference, "amount_kobo" to kobo,
                    "customer_name" to found.getString("customer_name")).also { done["${c.id}:$key"] = it }
            }
        },
    )
}
