// Stand-in for the app's backend server, used by tests and the start command:
// profile area — the customer profile, the push diagnostics report, emailed codes (email
// verification, PIN reset), PIN change and closing the account.
package backend

import java.security.SecureRandom
import java.util.Locale

/**
 * Serves profile requests from in-memory State: each handler calls r.auth(), then reads or changes
 * that Customer directly. Emailed codes are six random digits, stored per customer and purpose in
 * a map local to profileRoutes, valid ten minutes and removed on first correct use; a newer code
 * replaces an older one. PIN reset checks the new PIN before using up the code.
 */
private const val CODE_TTL_MS = 10 * 60 * 1000L

fun profileRoutes(s: BackendServer): Map<String, Handler> {
    val random = SecureRandom()
    /** (customer id, purpose) -> (code, expiry in epoch ms); a code is used once. */
    val codes = mutableMapOf<Pair<Long, String>, Pair<String, Long>>()
    fun useCode(c: Customer, purpose: String, code: String) {
        val sent = codes[c.id to purpose]
        if (sent == null || sent.second < System.currentTimeMillis())
            reject(422, "code_expired", "This code has expired or was already used. Request a new one.")
        if (sent.first != code) reject(422, "invalid_code", "Incorrect code. Check your email and try again.")
        codes.remove(c.id to purpose)
    }
    fun newPin(r: Request): String = r.str("new_pin").also {
        if (!it.matches(Regex("\\d{4}"))) reject(422, "invalid_pin", "Your new PIN must be 4 digits.")
    }
    return mapOf(
        "GET customer-profile.php" to { r ->
            val c = r.auth()
            ok("user" to json(
                "username" to c.username, "email" to c.email, "phone_number" to c.phone, "email_verified" to c.emailVerified,
                "suspended" to c.seed.optBoolean("suspended"), "status" to c.seed.optString("status", "active"),
            ))
        },
        "POST customer-push-report.php" to { r ->
            r.auth().pushReport = r.body
            ok()
        },
        "POST customer-send-code.php" to { r ->
            val c = r.auth()
            val purpose = r.str("purpose")
            val what = when (purpose) {
                "verify_email" -> "verify your email"
                "reset_pin" -> "reset your transaction PIN"
                else -> reject(422, "invalid_purpose", "Unknown code purpose.")
            }
            val code = "%06d".format(random.nextInt(1_000_000))
            codes[c.id to purpose] = code to System.currentTimeMillis() + CODE_TTL_MS
            s.state.sendMail(c.email, "Your Billam code", "Use $code to $what. It expires in 10 minutes and works once.")
            ok("message" to "We sent a 6-digit code to ${c.email}.")
        },
        "POST customer-email-verify.php" to { r ->
            val c = r.auth()
            useCode(c, "verify_email", r.str("code").trim())
            c.emailVerified = true
            ok("message" to "Email verified.")
        },
        "POST customer-pin-change.php" to { r ->
            val c = r.auth()
            if (r.str("current_pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
            c.pin = newPin(r)
            ok("message" to "PIN changed.")
        },
        "POST customer-pin-reset.php" to { r ->
            val c = r.auth()
            val pin = newPin(r)
            useCode(c, "reset_pin", r.str("code").trim())
            c.pin = pin
            ok("message" to "PIN reset.")
        },
        "POST customer-close-account.php" to { r ->
            val c = r.auth()
            if (r.str("password") != c.password) reject(403, "incorrect_password", "Incorrect password.")
            if (r.str("pin") != c.pin) reject(403, "incorrect_pin", "Incorrect PIN.")
            if (c.balanceKobo > 0) reject(422, "balance_remaining",
                "Withdraw your wallet balance of ₦${String.format(Locale.US, "%,.2f", naira(c.balanceKobo))} before closing your account.")
            if (c.transactions.any { it.status == "pending" || it.status == "processing" })
                reject(422, "pending_transactions", "A payment is still pending. Try again once it has finished.")
            c.closed = true
            s.state.tokens.values.removeIf { it === c }
            c.fcmTokens.clear()
            s.state.sendMail(c.email, "Your Billam account is closed", "Your account ${c.username} was closed. Contact support within 30 days to restore it.")
            ok("message" to "Your account has been closed.")
        },
    )
}
