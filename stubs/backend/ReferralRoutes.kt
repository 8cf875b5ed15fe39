// Stand-in for the app's backend server, used by tests and the start command:
// Invite & Earn — referral status, code and the live ticker, computed from each customer's seeded
// "referral" entry (code, friends with their status), the seed's "referral_campaign"
// and the server's transaction records.
package backend

import org.json.JSONObject
import java.text.NumberFormat
import java.time.Duration
import java.time.LocalDateTime
import java.util.Locale

fun referralRoutes(s: BackendServer): Map<String, Handler> {
    val campaign = s.state.seed.optJSONObject("referral_campaign") ?: JSONObject()
    val reward = campaign.optLong("friend_reward_kobo")
    val target = campaign.optLong("target_kobo")
    return mapOf(
        "GET customer-ref-status.php" to { r ->
            val ref = r.auth().seed.optJSONObject("referral") ?: JSONObject()
            val friends = ref.optJSONArray("friends").objects().map { it.optString("status") }
            val released = friends.count { it == "released" }
            val pending = friends.count { it == "pending" || it == "releasing" }
            // A customer who joined with someone's code earns the friend reward once they spend the target.
            val asFriend = if (!ref.has("invited_by")) null else {
                val spent = ref.optLong("spent_kobo")
                json(
                    "status" to ref.optString("status", "pending"), "reward_display" to money(reward),
                    "spent_kobo" to spent, "remaining_display" to money(maxOf(0, target - spent)),
                    "pct" to if (target > 0) minOf(100, spent * 100 / target) else 0,
                )
            }
            ok(
                "campaign" to json(
                    "enabled" to campaign.optBoolean("enabled"),
                    "friend_reward_display" to money(reward), "target_display" to money(target),
                ),
                "as_friend" to asFriend,
                "as_inviter" to json(
                    "released_kobo" to released * reward, "pending_kobo" to pending * reward,
                    "pending_display" to money(pending * reward),
                    "counts" to json("pending" to pending, "released" to released),
                ),
            )
        },
        "GET customer-referrals.php" to { r ->
            val ref = r.auth().seed.optJSONObject("referral") ?: reject(404, "no_referral", "No referral code yet.")
            ok("referral" to json("code" to ref.optString("code")))
        },
        // The newest purchases of all customers, e.g. "Adaeze bought ₦1,500 airtime · 2h ago".
        "GET customer-ticker.php" to { r ->
            r.auth()
            val now = LocalDateTime.now(State.LAGOS)
            val items = s.state.customers
                .flatMap { c -> c.transactions.filter { it.direction == "debit" && it.type.endsWith("_purchase") }.map { c to it } }
                .sortedByDescending { it.second.createdAt }.take(5)
                .map { (c, t) ->
                    val name = c.seed.optString("full_name").substringBefore(' ').ifBlank { c.username }
                    val minutes = Duration.between(LocalDateTime.parse(t.createdAt, State.DATE), now).toMinutes()
                    json(
                        "text" to "$name bought ${money(t.amountKobo)} ${t.type.removeSuffix("_purchase").replace('_', ' ')}",
                        "ago" to when {
                            minutes < 1 -> "just now"
                            minutes < 60 -> "${minutes}m ago"
                            minutes < 1440 -> "${minutes / 60}h ago"
                            else -> "${minutes / 1440}d ago"
                        },
                    )
                }
            ok("items" to items)
        },
    )
}

/** 20000 kobo -> "₦200"; kobo shown only when there are any. */
private fun money(kobo: Long): String =
    "₦" + NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 2 }.format(kobo / 100.0)
