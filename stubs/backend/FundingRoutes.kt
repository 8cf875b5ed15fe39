// Stand-in for the app's backend server, used by tests and the start command:
// wallet funding area — the status of one funding payment of the signed-in customer.
package backend

/** A wallet funding payment (uid PAY_ + 32 lowercase hex); status created/pending/.../credited/failed. */
class Payment(val uid: String, val customer: Customer, val amountKobo: Long, var status: String) {
    fun toJson() = json("payment_uid" to uid, "amount_kobo" to amountKobo, "status" to status)
}

fun fundingRoutes(s: BackendServer): Map<String, Handler> = mapOf(
    "GET customer-wallet-funding-status.php" to { r ->
        val c = r.auth()
        val p = s.state.payments[r.str("payment_uid").trim()]?.takeIf { it.customer === c }
            ?: reject(404, "payment_not_found", "We could not find this payment.")
        ok("payment" to p.toJson())
    },
)
