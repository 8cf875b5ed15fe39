// Stand-in for the app's backend server, used by tests and the start command:
// wallet funding area — the customer's dedicated bank account (made once, number generated),
// hosted-checkout card payments, native card-SDK payments and the status of one funding payment.
// One payment per idempotency key. The payment provider is not reachable here and never reports a
// charge, so new payments stay pending.
package backend

import java.security.SecureRandom
import org.json.JSONObject

/** A wallet funding payment (uid PAY_ + 32 lowercase hex); status created/pending/.../credited/failed. */
class Payment(
    val uid: String, val customer: Customer, val amountKobo: Long, var status: String,
    val checkoutUrl: String = "", val txRef: String = "",
) {
    /** The card SDK's transaction id the app reported for a native card payment. */
    var transactionId = ""
    fun toJson() = json("payment_uid" to uid, "amount_kobo" to amountKobo, "status" to status)
}

fun fundingRoutes(s: BackendServer): Map<String, Handler> {
    val random = SecureRandom()
    val sdk = s.state.seed.getJSONObject("card_sdk")
    /** Dedicated accounts by customer id. */
    val accounts = mutableMapOf<Long, JSONObject>()
    /** Payments by "<customer id>:<idempotency key>". */
    val byKey = mutableMapOf<String, Payment>()
    fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun amount(r: Request): Long = r.str("amount_kobo").toLongOrNull()?.takeIf { it in 10_000L..100_000_000L }
        ?: reject(422, "invalid_amount", "Enter an amount from ₦100 to ₦1,000,000.")
    fun key(r: Request, c: Customer): String =
        "${c.id}:" + r.str("idempotency_key").trim().ifEmpty { reject(422, "missing_idempotency_key", "A payment key is required.") }
    fun payment(r: Request, c: Customer): Payment = s.state.payments[r.str("payment_uid").trim()]?.takeIf { it.customer === c }
        ?: reject(404, "payment_not_found", "We could not find this payment.")
    fun name(c: Customer) = c.seed.optString("full_name").ifBlank { c.username }

    return mapOf(
        "GET customer-wallet-funding-status.php" to { r -> ok("payment" to payment(r, r.auth()).toJson()) },
        "GET customer-virtual-account.php" to { r -> ok("virtual_account" to (accounts[r.auth().id] ?: json("exists" to false))) },
        "POST customer-virtual-account.php" to { r ->
            val c = r.auth()
            val created = c.id !in accounts
            if (created) {
                var number: String
                do number = "7" + digits(9)
                while (accounts.values.any { it.getString("account_number") == number })
                accounts[c.id] = json("exists" to true, "account_number" to number, "account_name" to "Billam/${name(c)}",
                    "bank_name" to "Paga", "status" to "active")
            }
            ok("created" to created, "virtual_account" to accounts[c.id])
        },
        "POST customer-wallet-funding.php" to { r ->
            val c = r.auth()
            val kobo = amount(r)
            if (r.str("payment_method") != "card") reject(422, "invalid_payment_method", "Choose a payment method.")
            val p = byKey.getOrPut(key(r, c)) {
                Payment("PAY_" + hex(16), c, kobo, "pending", "https://checkout.flutterwave.com/v3/hosted/pay/" + hex(10))
                    .also { s.state.payments[it.uid] = it }
            }
            ok("payment" to p.toJson().put("checkout_url", p.checkoutUrl))
        },
        "POST customer-card-funding.php" to { r ->
            val c = r.auth()
            val kobo = amount(r)
            val p = byKey.getOrPut(key(r, c)) {
                Payment("PAY_" + hex(16), c, kobo, "pending", txRef = s.state.newReference("TCF")).also { s.state.payments[it.uid] = it }
            }
            ok(
                "payment" to p.toJson().put("tx_ref", p.txRef).put("sdk_ready", true).put("amount_minor", p.amountKobo),
                "customer" to json("email" to c.email, "first_name" to name(c).substringBefore(' '), "last_name" to name(c).substringAfter(' ', "")),
                "sdk_config" to json("public_key" to sdk.getString("public_key"), "encryption_key" to sdk.getString("encryption_key")),
            )
        },
        // The id would be verified with the provider, which never reports a charge here.
        "POST customer-card-funding-confirm.php" to { r ->
            val p = payment(r, r.auth())
            val id = r.str("transaction_id").trim()
            if (!id.matches(Regex("[0-9]{1,30}"))) reject(422, "invalid_transaction_id", "Invalid transaction id.")
            p.transactionId = id
            ok("payment" to p.toJson())
        },
        "POST customer-card-funding-reconcile.php" to { r -> ok("payment" to payment(r, r.auth()).toJson()) },
    )
}
