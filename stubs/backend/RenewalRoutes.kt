// Stand-in for the app's backend server, used by tests and the start command:
// auto-renew area (customer-renewals.php) — scheduled purchases a customer sets up with consent and
// PIN: list, create (checks the target, schedule and spending caps; computes the first run in Lagos
// time), pause, resume (PIN), cancel and the run history. No scheduler runs them here, so the history
// stays empty and next_run_at is only worked out on create and resume.
package backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

class Renewal(val id: Long, val owner: Customer, val requestId: String, val body: JSONObject) {
    var status = "active"
    var nextRunAt: LocalDateTime? = null
    val runs = JSONArray()
}

/** 403 incorrect_pin unless [pin] is the customer's PIN. */
fun checkPin(c: Customer, pin: String) {
    if (c.pin.isEmpty()) reject(403, "pin_not_set", "Set your transaction PIN first.")
    if (pin != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
}

fun renewalRoutes(s: BackendServer): Map<String, Handler> {
    val renewals = mutableListOf<Renewal>()
    val maxKobo = 5_000_000L

    /** The first run at or after [from] for the schedule, in Lagos time. */
    fun nextRun(b: JSONObject, from: LocalDateTime): LocalDateTime {
        val every = b.getLong("interval_n")
        val start = LocalDate.parse(b.getString("start_date"))
        var t = LocalDateTime.of(start, LocalTime.parse(b.getString("run_time")))
        when (b.getString("freq")) {
            "weekly" -> while (t.dayOfWeek.value != b.getInt("weekday")) t = t.plusDays(1)
            "monthly" -> t = t.withDayOfMonth(minOf(b.getInt("month_day"), t.toLocalDate().lengthOfMonth()))
                .let { if (it.toLocalDate() < start) it.plusMonths(1) else it }
        }
        while (t < from) t = when (b.getString("freq")) {
            "hourly" -> t.plusHours(every)
            "daily" -> t.plusDays(every)
            "weekly" -> t.plusWeeks(every)
            else -> t.plusMonths(every).let { it.withDayOfMonth(minOf(b.getInt("month_day"), it.toLocalDate().lengthOfMonth())) }
        }
        return t
    }

    fun toJson(r: Renewal) = JSONObject(r.body.toString()).put("id", r.id).put("status", r.status)
        .put("next_run_at", r.nextRunAt?.format(State.DATE) ?: JSONObject.NULL)

    /** The checked target and the price of one purchase in kobo. */
    fun target(service: String, t: JSONObject): Pair<JSONObject, Long> {
        fun phone() = phoneDigits(t.optString("phone")) ?: reject(422, "invalid_phone", "Check the phone number.")
        return when (service) {
            "airtime" -> {
                need(services(s.state).getJSONArray("networks").objects().any { it.optString("id") == t.optString("network") }, "invalid_network", "Choose a network.")
                val amount = t.optString("amount").toLongOrNull() ?: 0L
                need(amount in 50..50_000, "invalid_amount", "Airtime must be between 50 and 50,000 naira.")
                json("network" to t.optString("network"), "phone" to phone(), "amount" to amount.toString()) to amount * 100
            }
            "data" -> {
                val plan = dataPlan(s.state, t.optString("plan_id")) ?: reject(422, "invalid_plan", "Choose a data plan.")
                json("plan_id" to plan.optString("plan_id"), "network" to plan.optString("network"), "phone" to phone()) to
                    Math.round(plan.getDouble("price") * 100)
            }
            "cable" -> {
                val provider = t.optString("provider")
                val packages = services(s.state).getJSONObject("cable").getJSONObject("packages").optJSONArray(provider).objects()
                need(packages.isNotEmpty(), "invalid_provider", "Choose a TV provider.")
                val pkg = packages.firstOrNull { it.optString("service_code") == t.optString("service_code") }
                    ?: reject(422, "invalid_service_code", "Choose a TV package.")
                need(t.optString("decoder").matches(Regex("\\d{8,20}")), "invalid_decoder_number", "Check the decoder number.")
                need(t.optString("customer_name").isNotBlank(), "invalid_customer_name", "Enter the name on the decoder.")
                json("provider" to provider, "decoder" to t.optString("decoder"), "service_code" to pkg.optString("service_code"),
                    "customer_name" to t.optString("customer_name").trim(), "phone" to phone()) to Math.round(pkg.getDouble("price") * 100)
            }
            "jara" -> {
                val item = services(s.state).getJSONObject("jara").getJSONArray("items").objects().firstOrNull { it.optString("id") == t.optString("listing_id") && it.optInt("stock") > 0 }
                    ?: reject(422, "invalid_listing", "Choose a subscription.")
                val email = t.optString("email").trim()
                need(!item.optBoolean("needs_email") || email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")), "invalid_email", "Check the email address.")
                json("listing_id" to item.optString("id"), "email" to email.ifEmpty { null }) to item.getLong("price_kobo")
            }
            else -> reject(422, "service_unavailable", "That service is not available right now.")
        }
    }

    fun create(r: Request, c: Customer): Reply {
        renewals.firstOrNull { it.owner === c && it.requestId == r.str("request_id") && it.requestId.isNotEmpty() }
            ?.let { return ok("renewal" to toJson(it), "next_run_at" to it.nextRunAt?.format(State.DATE)) }
        need(r.body.optBoolean("consent"), "consent_required", "Please tick the agreement box.")
        val pin = r.str("pin")
        need(pin.matches(Regex("\\d{4}")), "invalid_pin_format", "Enter your 4-digit PIN.")
        checkPin(c, pin)
        need(renewals.count { it.owner === c && it.status in listOf("active", "paused") } < 20, "too_many_renewals", "You have reached the limit of auto-renews.")
        val service = r.str("service")
        val (target, priceKobo) = target(service, r.body.optJSONObject("target") ?: JSONObject())

        val sc = r.body.optJSONObject("schedule") ?: JSONObject()
        val freq = sc.optString("freq")
        need(freq in listOf("hourly", "daily", "weekly", "monthly"), "invalid_interval", "Check the repeat number.")
        val every = sc.optInt("interval", 0)
        need(every in 1..(if (freq == "hourly") 23 else 99), "invalid_interval", "Check the repeat number.")
        val weekday = sc.optInt("weekday", 1)
        need(weekday in 1..7, "invalid_weekday", "Choose a day of the week.")
        val monthDay = sc.optInt("month_day", 1)
        need(monthDay in 1..31, "invalid_month_day", "Choose a day from 1 to 31.")
        val time = sc.optString("run_time")
        need(time.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d")), "invalid_time", "Use the time like 09:00 (24-hour).")
        val start = runCatching { LocalDate.parse(sc.optString("start_date")) }.getOrNull()
            ?: reject(422, "invalid_start_date", "The start date has passed.")
        need(start >= LocalDate.now(State.LAGOS), "start_in_past", "The start date has passed.")
        val ends = if (sc.has("ends_after_runs")) sc.optInt("ends_after_runs", 0) else null
        need(ends == null || ends in 1..1000, "invalid_end_count", "Stop-after must be a number from 1 to 1000.")

        val cap = r.str("amount_cap_kobo").toLongOrNull() ?: 0L
        val dayCap = r.str("daily_cap_kobo").toLongOrNull() ?: 0L
        need(cap in 1..maxKobo, "invalid_purchase_cap", "Check your spending limits (up to 50,000 naira).")
        need(dayCap in 1..maxKobo, "invalid_daily_cap", "Check your spending limits (up to 50,000 naira).")
        need(dayCap >= cap, "purchase_cap_exceeds_daily", "The daily limit cannot be lower than the limit per renewal.")
        need(cap >= priceKobo, "cap_below_amount", "The limit per renewal must be at least the price.")

        val body = json("service" to service, "target" to target, "freq" to freq, "interval_n" to every,
            "weekday" to if (freq == "weekly") weekday else null, "month_day" to if (freq == "monthly") monthDay else null,
            "run_time" to time, "start_date" to start.toString(), "ends_after_runs" to ends, "runs_created" to 0,
            "last_state" to null, "last_reason" to null, "consecutive_misses" to 0,
            "amount_cap_kobo" to cap, "daily_cap_kobo" to dayCap, "created_at" to s.state.now())
        val renewal = Renewal((renewals.maxOfOrNull { it.id } ?: 0L) + 1, c, r.str("request_id"), body)
        renewal.nextRunAt = nextRun(body, LocalDateTime.now(State.LAGOS))
        renewals += renewal
        return ok("renewal" to toJson(renewal), "next_run_at" to renewal.nextRunAt!!.format(State.DATE))
    }

    return mapOf(
        "POST customer-renewals.php" to { r ->
            val c = r.auth()
            val action = r.str("action")
            val mine = if (action in listOf("pause", "resume", "cancel", "runs"))
                renewals.firstOrNull { it.owner === c && it.id == r.str("id").toLongOrNull() }
                    ?: reject(404, "not_found", "That auto-renew was not found.") else null
            when (action) {
                "list" -> ok("enabled" to true, "hourly_allowed" to true,
                    "renewals" to JSONArray(renewals.filter { it.owner === c }.reversed().map(::toJson)))
                "create" -> create(r, c)
                "pause" -> {
                    if (mine!!.status != "active") reject(409, "not_changed", "Nothing changed. It may already be paused or cancelled.")
                    mine.status = "paused"
                    ok("renewal" to toJson(mine))
                }
                "resume" -> {
                    checkPin(c, r.str("pin"))
                    if (mine!!.status != "paused") reject(409, "not_paused", "That auto-renew is not paused.")
                    mine.status = "active"
                    mine.nextRunAt = nextRun(mine.body, LocalDateTime.now(State.LAGOS))
                    ok("renewal" to toJson(mine))
                }
                "cancel" -> {
                    if (mine!!.status !in listOf("active", "paused")) reject(409, "schedule_ended", "That schedule has already ended.")
                    mine.status = "cancelled"
                    mine.nextRunAt = null
                    ok("renewal" to toJson(mine))
                }
                "runs" -> ok("runs" to mine!!.runs)
                else -> reject(400, "invalid_action", "Unknown action.")
            }
        },
    )
}
