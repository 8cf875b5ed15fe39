// Stand-in for the app's backend server, used by tests and the start command:
// bank transfer area — banks, name enquiry on the seeded accounts, limits with the daily remaining
// computed from today's transfers, and the transfer itself (PIN, balance, fee, limits, idempotency).
// Money in the replies is in naira; failure texts go in "error", which the screen shows or maps.
package backend

import org.json.JSONArray
import org.json.JSONObject

fun bankTransferRoutes(s: BackendServer): Map<String, Handler> {
    val setup = s.state.seed.getJSONObject("bank_transfer")
    val banks = setup.getJSONArray("banks")
    val accounts = setup.getJSONArray("accounts")
    val fee = setup.getLong("fee_kobo")
    /** The first successful reply for each customer's idempotency key. */
    val done = mutableMapOf<String, Reply>()

    fun bank(code: String): JSONObject? = banks.objects().firstOrNull { it.getString("code") == code }
    fun account(number: String, bankCode: String): JSONObject? = accounts.objects()
        .firstOrNull { it.getString("account_number") == number && it.getString("bank_code") == bankCode }
    fun dailyRemaining(c: Customer): Long {
        val today = s.state.now().take(10)
        val sent = c.transactions.filter { it.type == "bank_transfer" && it.createdAt.startsWith(today) && it.status != "failed" }
            .sumOf { it.amountKobo - Math.round(it.extra.optDouble("fee", 0.0) * 100) }
        return maxOf(0L, setup.getLong("daily_limit_kobo") - sent)
    }

    return mapOf(
        "GET bank-transfer-account.php" to { r ->
            val c = r.auth()
            ok(
                "balance" to naira(c.balanceKobo), "transaction_fee" to naira(fee),
                "min_transfer" to naira(setup.getLong("min_transfer_kobo")), "txn_limit" to naira(setup.getLong("txn_limit_kobo")),
                "daily_remaining" to naira(dailyRemaining(c)),
            )
        },
        "GET bank-transfer-banks.php" to { r -> r.auth(); ok("banks" to JSONArray(banks.toString())) },
        "POST bank-transfer-resolve.php" to { r ->
            r.auth()
            val number = r.str("account_number").trim()
            if (!number.matches(Regex("\\d{10}"))) failed(422, "Enter a valid 10-digit account number.")
            if (bank(r.str("bank_code")) == null) failed(422, "Select a valid bank.")
            val found = account(number, r.str("bank_code")) ?: failed(404, "Account not found. Check the number and bank.")
            ok("account_name" to found.getString("account_name"), "name_enquiry_reference" to s.state.newReference("NE"))
        },
        "POST bank-transfer-execute.php" to { r ->
            val c = r.auth()
            val key = r.str("idempotency_key").trim()
            if (key.isEmpty()) failed(422, "A transfer key is required.")
            done["${c.id}:$key"] ?: run {
                val number = r.str("account_number")
                val bank = bank(r.str("bank_code")) ?: failed(422, "Select a valid bank.")
                val found = account(number, r.str("bank_code")) ?: failed(422, "Verify the recipient again.")
                val amount = r.str("amount").toBigDecimalOrNull()?.movePointRight(2)?.toLong() ?: 0L
                if (amount <= 0) failed(422, "Enter a valid amount.")
                if (r.str("pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
                if (amount < setup.getLong("min_transfer_kobo")) failed(422, "Minimum transfer is ₦${setup.getLong("min_transfer_kobo") / 100}.")
                if (amount > setup.getLong("txn_limit_kobo")) failed(422, "Amount exceeds your transaction limit.")
                if (amount > dailyRemaining(c)) failed(422, "Amount exceeds your remaining daily limit.")
                if (amount + fee > c.balanceKobo) failed(422, "Insufficient balance for this transfer and fee.")
                val name = found.getString("account_name")
                val txn = s.state.debit(
                    c, amount + fee, "bank_transfer", "Transfer to $name, ${bank.getString("name")} ••••${number.takeLast(4)}",
                    extra = json("fee" to naira(fee), "narration" to r.str("narration")),
                )
                ok("status" to "successful", "reference" to txn.reference, "amount" to naira(amount), "fee" to naira(fee),
                    "total" to naira(amount + fee)).also { done["${c.id}:$key"] = it }
            }
        },
    )
}
