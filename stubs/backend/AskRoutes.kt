// Stand-in for the app's backend server, used by tests and the start command:
// Ask Oga area — a customer creates a request (airtime or a data plan) with a short code and a link,
// valid for 7 days; another customer claims it, buys it through the purchase endpoints, and
// completes it, which marks it paid when that purchase is found in the payer's transactions.
package backend

import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.Locale
import org.json.JSONArray

class Ask(
    val code: String, val owner: Customer, val kind: String, val network: String, val phone: String,
    val note: String, val amountNaira: Int, val planId: Int, val what: String, val createdAt: LocalDateTime,
) {
    var status = "open"
    var payer: Customer? = null
    /** The payer's newest transaction id when they claimed: their purchase for this ask comes after it. */
    var claimedAfter = 0L
    val url get() = "https://billam.com.ng/ask/$code"
}

fun askRoutes(s: BackendServer): Map<String, Handler> {
    val asks = mutableListOf<Ask>()
    val random = SecureRandom()

    fun name(c: Customer) = c.seed.optString("full_name").substringBefore(' ').ifBlank { c.username }
    fun masked(phone: String) = phone.take(4) + "****" + phone.takeLast(3)
    fun status(a: Ask) =
        if (a.status in listOf("open", "claimed") && LocalDateTime.now(State.LAGOS).isAfter(a.createdAt.plusDays(7))) "expired" else a.status
    fun find(code: String) = asks.firstOrNull { it.code == code.trim().uppercase() }
        ?: reject(404, "not_found", "This request was not found. Check the link or code.")

    return mapOf(
        "POST customer-ask-create.php" to { r ->
            val c = r.auth()
            val kind = r.str("kind")
            val network = r.str("network")
            if (kind != "airtime" && kind != "data") reject(422, "invalid_kind", "Choose airtime or data.")
            if (services(s.state).getJSONArray("networks").objects().none { it.optString("id") == network }) reject(422, "invalid_network", "Choose a network.")
            val phone = phoneDigits(r.str("phone")) ?: reject(422, "invalid_phone", "Enter a valid phone number.")
            val amount = if (kind == "airtime") r.str("amount").toIntOrNull() ?: 0 else 0
            if (kind == "airtime" && amount !in 50..20_000) reject(422, "invalid_amount", "Airtime must be between ₦50 and ₦20,000.")
            val plan = if (kind == "data") dataPlan(s.state, r.str("plan_id"))?.takeIf { it.optString("network") == network }
                ?: reject(422, "invalid_plan", "Pick a data plan.") else null
            val what = if (plan != null) "${plan.optString("size")} ${plan.optString("name").substringBefore(' ')} data"
                else "₦%,d %s airtime".format(Locale.US, amount, services(s.state).getJSONArray("networks").objects().first { it.optString("id") == network }.optString("name"))
            var code: String
            do code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") while (asks.any { it.code == code })
            val a = Ask(code, c, kind, network, phone, r.str("note").trim().take(100), amount, plan?.optInt("plan_id") ?: 0, what,
                LocalDateTime.now(State.LAGOS))
            asks += a
            ok("ask" to json("code" to code, "url" to a.url, "what" to what, "phone_masked" to masked(phone),
                "expires_at" to a.createdAt.plusDays(7).format(State.DATE)),
                "share_text" to "Please send me $what on Billam 🙏\n${a.url}")
        },
        "GET customer-ask-list.php" to { r ->
            val c = r.auth()
            ok("asks" to JSONArray(asks.filter { it.owner === c }.reversed().map {
                json("code" to it.code, "url" to it.url, "status" to status(it), "what" to it.what,
                    "created_at" to it.createdAt.format(State.DATE), "phone_masked" to masked(it.phone),
                    "paid_by" to (if (it.status == "paid") it.payer?.let(::name) else null))
            }))
        },
        "POST customer-ask-list.php" to { r ->
            val c = r.auth()
            if (r.str("action") != "cancel") reject(400, "invalid_action", "Unknown action.")
            val a = find(r.str("code"))
            if (a.owner !== c) reject(404, "not_found", "This request was not found.")
            if (status(a) != "open") reject(409, "not_open", "Only a waiting request can be cancelled.")
            a.status = "cancelled"
            ok("message" to "Request cancelled.")
        },
        "GET customer-ask-view.php" to { r ->
            val c = r.auth()
            val a = find(r.str("code"))
            ok("ask" to json("code" to a.code, "url" to a.url, "status" to status(a), "from" to name(a.owner), "what" to a.what,
                "phone_masked" to masked(a.phone), "note" to a.note, "is_mine" to (a.owner === c), "kind" to a.kind,
                "network" to a.network, "amount_naira" to a.amountNaira, "plan_id" to a.planId))
        },
        "POST customer-ask-pay.php" to { r ->
            val c = r.auth()
            val a = find(r.str("code"))
            when (r.str("action")) {
                "claim" -> {
                    if (a.owner === c) reject(409, "own_request", "This is your own request.")
                    when (status(a)) {
                        "open" -> { a.status = "claimed"; a.payer = c; a.claimedAfter = c.transactions.maxOfOrNull { it.id } ?: 0L }
                        "claimed" -> if (a.payer !== c) reject(409, "claimed", "Someone is paying this right now.")
                        else -> reject(409, "closed", "This request is closed.")
                    }
                    ok("kind" to a.kind, "network" to a.network, "phone" to a.phone, "amount_naira" to a.amountNaira, "plan_id" to a.planId)
                }
                "release" -> {
                    if (a.status == "claimed" && a.payer === c) { a.status = "open"; a.payer = null }
                    ok()
                }
                "complete" -> {
                    val bought = a.payer === c && (a.status == "paid" || c.transactions.any {
                        it.id > a.claimedAfter && it.status == "completed" && it.extra.optString("phone") == a.phone &&
                            if (a.kind == "airtime") it.type == "airtime_purchase" && it.extra.optString("network") == a.network &&
                                it.extra.optInt("amount_naira") == a.amountNaira
                            else it.type == "data_purchase" && it.extra.optInt("plan_id") == a.planId
                    })
                    if (bought) a.status = "paid"
                    ok("state" to when { a.payer !== c -> "not_yours"; bought -> "paid"; else -> "pending" })
                }
                else -> reject(400, "invalid_action", "Unknown action.")
            }
        },
    )
}
