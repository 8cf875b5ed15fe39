// Stand-in for the app's backend server, used by tests and the start command:
// customer support area — create a ticket (message, optional transaction reference) and list the customer's tickets.
package backend

class Ticket(
    val reference: String, val customer: Customer, val message: String, val transactionReference: String,
    var status: String, var reply: String?, val createdAt: String,
) {
    fun toJson() = json(
        "reference" to reference, "message" to message, "transaction_reference" to transactionReference,
        "status" to status, "reply" to reply, "created_at" to createdAt,
    )
}

fun supportRoutes(s: BackendServer): Map<String, Handler> = mapOf(
    "POST customer-support.php" to { r ->
        val c = r.auth()
        val message = r.str("message").trim()
        if (message.isEmpty()) reject(422, "missing_message", "Write your message first.")
        val t = Ticket(s.state.newReference("SUP"), c, message, r.str("transaction_reference").trim(), "open", null, s.state.now())
        s.state.tickets.add(0, t)
        ok("ticket" to t.toJson())
    },
    "GET customer-support.php" to { r ->
        val c = r.auth()
        ok("tickets" to s.state.tickets.filter { it.customer === c }.map { it.toJson() })
    },
)
