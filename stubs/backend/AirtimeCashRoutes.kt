// Stand-in for the app's backend server, used by tests and the start command:
// Airtime to Cash quotes — the seeded designated number for the network to send airtime to, and the
// seeded fee rate, with the amount the wallet would be credited.
package backend

import java.util.Locale

fun airtimeCashRoutes(s: BackendServer): Map<String, Handler> = mapOf(
    "POST airtime-cash-quote.php" to { r ->
        r.auth()
        // Read on each request from the seed section "airtime_cash".
        val seed = s.state.seed.getJSONObject("airtime_cash")
        val network = r.str("network").trim().uppercase()
        val rates = seed.getJSONObject("networks").optJSONObject(network)
            ?: reject(422, "unsupported_network", "Airtime to Cash is not available for this network.")
        val sentFrom = r.str("sent_from").trim()
        if (sentFrom.isEmpty()) reject(422, "missing_sent_from", "Enter the number sending the airtime.")
        val amount = r.str("amount").toDoubleOrNull() ?: 0.0
        val min = seed.getDouble("min_amount"); val max = seed.getDouble("max_amount")
        if (amount < min || amount > max) reject(422, "invalid_amount", "Enter an amount from ₦%,.0f to ₦%,.0f.".format(Locale.US, min, max))
        val feeRate = rates.getDouble("fee_rate")
        val payout = Math.round((1 - feeRate) * 10_000) / 100.0
        ok("quote" to json(
            "txn_id" to s.state.newReference("A2C"), "network" to network, "amount" to amount, "sent_from" to sentFrom,
            "designated_number" to rates.getString("designated_number"), "fee_rate" to feeRate,
            "payout_percent" to payout, "credited_amount" to Math.round(amount * payout) / 100.0, "status" to "pending",
        ))
    },
)
