// Stand-in for the app's backend server, used by tests and the start command:
// wallet-to-wallet transfers (Pay My People) — lookup by phone with the recipient's name partly
// hidden, and send (PIN, balance, both wallets and both transaction lists; one transfer per
// idempotency key). The screen shows "error" as it is, so failures carry their text there.
package backend

fun customerTransferRoutes(s: BackendServer): Map<String, Handler> {
    /** The first successful reply for each sender's idempotency key. */
    val done = mutableMapOf<String, Reply>()
    /** "Tunde Bello" -> "Tu*** Be***". */
    fun masked(c: Customer) = c.seed.optString("full_name").ifBlank { c.username }.split(' ').filter { it.isNotEmpty() }
        .joinToString(" ") { it.take(2) + "***" }
    fun recipient(r: Request, sender: Customer): Customer {
        val digits = r.str("phone").filter(Char::isDigit)
        val phone = if (digits.startsWith("234") && digits.length == 13) "0" + digits.drop(3) else digits
        if (phone.length != 11) failed(422, "Enter a valid 11-digit phone number.")
        val c = s.state.customers.firstOrNull { it.phone == phone && !it.closed } ?: failed(404, "No Billam wallet uses this phone number.")
        if (c === sender) failed(422, "You cannot send money to yourself.")
        return c
    }

    return mapOf(
        "POST customer-transfer-lookup.php" to { r ->
            val to = recipient(r, r.auth())
            ok("recipient" to json("name" to masked(to), "phone" to to.phone))
        },
        "POST customer-transfer-send.php" to { r ->
            val c = r.auth()
            val key = r.str("idempotency_key").trim()
            if (key.isEmpty()) failed(422, "A transfer key is required.")
            done["${c.id}:$key"] ?: run {
                val to = recipient(r, c)
                val naira = r.str("amount").toLongOrNull() ?: 0L
                if (naira !in 1L..1_000_000L) failed(422, "Enter an amount from ₦1 to ₦1,000,000.")
                if (r.str("pin") != c.pin) failed(403, "Incorrect PIN.")
                if (naira * 100 > c.balanceKobo) failed(422, "Insufficient wallet balance.")
                val ref = s.state.newReference()
                s.state.debit(c, naira * 100, "wallet_transfer", "Transfer to ${masked(to)}", ref)
                s.state.credit(to, naira * 100, "wallet_transfer", "Transfer from ${masked(c)}", ref)
                ok("reference" to ref, "amount" to naira, "recipient" to json("name" to masked(to)), "balance" to naira(c.balanceKobo))
                    .also { done["${c.id}:$key"] = it }
            }
        },
    )
}
