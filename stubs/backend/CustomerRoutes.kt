// Stand-in for the app's backend server, used by tests and the start command:
// customer area — sign-in, wallet balance with transactions, the profile, and push (FCM) token registration.
package backend

import org.json.JSONArray

fun customerRoutes(s: BackendServer): Map<String, Handler> = mapOf(
    "POST customer-login.php" to { r ->
        val login = r.str("login").trim()
        val password = r.str("password")
        if (login.isEmpty() || password.isBlank()) reject(422, "missing_fields", "Enter your login and password.")
        val c = s.state.byLogin(login)
        if (c == null || c.password != password) reject(401, "invalid_credentials", "Incorrect login or password.")
        if (c.closed) reject(403, "account_closed", "This account has been closed.")
        ok("token" to s.state.issueToken(c), "user" to c.userJson())
    },
    "GET customer-wallet.php" to { r ->
        val c = r.auth()
        ok(
            "balance" to naira(c.balanceKobo), "balance_kobo" to c.balanceKobo,
            "transactions" to JSONArray(s.state.transactions(c).map { it.toJson() }),
        )
    },
    "GET customer-profile.php" to { r -> ok("user" to r.auth().userJson()) },
    "POST customer-fcm-token.php" to { r ->
        val c = r.auth()
        val token = r.str("fcm_token").trim()
        if (token.isEmpty()) reject(422, "missing_fcm_token", "A push token is required.")
        c.fcmTokens += token
        ok()
    },
)
