// Stand-in for the app's backend server, used by tests and the start command:
// the in-memory state (customers, tokens, wallet ledger), seeded from seed.json.
// Callers outside the request handlers should wrap changes in synchronized(state) { ... }.
package backend

import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class Txn(
    val id: Long, val type: String, val direction: String, val amountKobo: Long, var status: String,
    val description: String, val createdAt: String, val balanceAfterKobo: Long?, val reference: String,
    val extra: JSONObject = JSONObject(),
) {
    fun toJson(): JSONObject = json(
        "id" to id, "type" to type, "direction" to direction, "amount_kobo" to amountKobo, "status" to status,
        "description" to description, "created_at" to createdAt,
        "balance_after" to balanceAfterKobo?.let(::naira), "reference" to reference,
    ).also { o -> extra.keys().forEach { k -> o.put(k, extra.get(k)) } }
}

class Customer(
    val id: Long, var username: String, var email: String, var phone: String, var password: String,
    var pin: String, var balanceKobo: Long, var closed: Boolean = false,
    /** The customer's raw seed entry, for fields later areas need (name, tier...). */
    val seed: JSONObject = JSONObject(),
) {
    val fcmTokens: MutableSet<String> = linkedSetOf()
    var emailVerified = false
    /** The last push diagnostics report the app posted. */
    var pushReport: JSONObject? = null
    /** Newest first. */
    val transactions: MutableList<Txn> = mutableListOf()
    fun userJson(): JSONObject = json("username" to username, "email" to email, "phone_number" to phone)
}

class State(val seed: JSONObject) {
    val customers = mutableListOf<Customer>()
    val tokens = mutableMapOf<String, Customer>()
    /** Mail the stand-in has sent, oldest first (Mail.kt). */
    val outbox = mutableListOf<Mail>()
    /** Wallet funding payments by uid. */
    val payments = mutableMapOf<String, Payment>()
    /** Support tickets, newest first. */
    val tickets = mutableListOf<Ticket>()
    private val random = SecureRandom()
    private val references = mutableSetOf<String>()
    private var nextTxnId = 1L

    init {
        val list = seed.optJSONArray("customers")
        for (i in 0 until (list?.length() ?: 0)) {
            val o = list!!.getJSONObject(i)
            val c = Customer(
                o.optLong("id", i + 1L), o.getString("username"), o.optString("email"), o.optString("phone"),
                o.getString("password"), o.optString("pin"), o.optLong("balance_kobo"), o.optBoolean("closed"), o,
            )
            val txns = o.optJSONArray("transactions")
            for (j in 0 until (txns?.length() ?: 0)) {
                val t = txns!!.getJSONObject(j)
                val ref = t.optString("reference").ifBlank { newReference() }
                references += ref
                c.transactions += Txn(
                    t.optLong("id", 0L).takeIf { it > 0 } ?: nextTxnId, t.getString("type"), t.getString("direction"),
                    t.getLong("amount_kobo"), t.optString("status", "completed"), t.optString("description"),
                    t.getString("created_at"),
                    if (t.has("balance_after")) Math.round(t.getDouble("balance_after") * 100) else null, ref,
                )
                nextTxnId = maxOf(nextTxnId, c.transactions.last().id + 1)
            }
            c.transactions.sortByDescending { it.createdAt }
            customers += c
        }
        seed.optJSONArray("payments")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
                payments[o.getString("payment_uid")] =
                    Payment(o.getString("payment_uid"), byUsername(o.getString("username"))!!, o.getLong("amount_kobo"), o.getString("status"))
            }
        }
        seed.optJSONArray("support_tickets")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
                references += o.getString("reference")
                tickets += Ticket(o.getString("reference"), byUsername(o.getString("username"))!!, o.getString("message"),
                    o.optString("transaction_reference"), o.getString("status"), if (o.isNull("reply")) null else o.getString("reply"), o.getString("created_at"))
            }
        }
    }

    fun byToken(token: String?): Customer? = token?.let { tokens[it] }

    fun byUsername(username: String): Customer? = customers.firstOrNull { it.username.equals(username.trim(), true) }

    /** Login is a username or email (case-insensitive) or a phone number. */
    fun byLogin(login: String): Customer? {
        val l = login.trim()
        if (l.isEmpty()) return null
        return customers.firstOrNull {
            it.username.equals(l, true) || it.email.equals(l, true) || it.phone == l
        }
    }

    /** Issues a new random hex token for [c]; older tokens stay valid. */
    fun issueToken(c: Customer): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = c
        return token
    }

    fun transactions(c: Customer): List<Txn> = c.transactions.toList()

    /** Unique reference like TC20250101120000A1B2C3. */
    fun newReference(prefix: String = "TC"): String {
        while (true) {
            val stamp = LocalDateTime.now(LAGOS).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            val ref = prefix + stamp + "%06X".format(random.nextInt(0x1000000))
            if (references.add(ref)) return ref
        }
    }

    fun now(): String = LocalDateTime.now(LAGOS).format(DATE)

    /** Takes [amountKobo] from the wallet; 422 insufficient_balance if not enough. */
    fun debit(
        c: Customer, amountKobo: Long, type: String, description: String, reference: String? = null,
        status: String = "completed", extra: JSONObject = JSONObject(),
    ): Txn {
        if (amountKobo <= 0) reject(422, "invalid_amount", "Enter a valid amount.")
        if (amountKobo > c.balanceKobo) reject(422, "insufficient_balance", "Insufficient wallet balance.")
        return record(c, -amountKobo, type, description, reference, status, extra)
    }

    /** Adds [amountKobo] to the wallet. */
    fun credit(
        c: Customer, amountKobo: Long, type: String, description: String, reference: String? = null,
        status: String = "completed", extra: JSONObject = JSONObject(),
    ): Txn {
        if (amountKobo <= 0) reject(422, "invalid_amount", "Enter a valid amount.")
        return record(c, amountKobo, type, description, reference, status, extra)
    }

    private fun record(
        c: Customer, delta: Long, type: String, description: String, reference: String?, status: String, extra: JSONObject,
    ): Txn {
        c.balanceKobo += delta
        val ref = reference?.also { references += it } ?: newReference()
        val t = Txn(nextTxnId++, type, if (delta < 0) "debit" else "credit", Math.abs(delta), status,
            description, now(), c.balanceKobo, ref, extra)
        c.transactions.add(0, t)
        return t
    }

    companion object {
        val LAGOS: ZoneId = ZoneId.of("Africa/Lagos")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Reads the seed from -Dbackend.seed or stubs/backend/seed.json (relative to the working directory). */
        fun load(): State {
            val path = System.getProperty("backend.seed") ?: "stubs/backend/seed.json"
            return State(JSONObject(File(path).readText()))
        }
    }
}
