// Stand-in for the app's backend server, used by tests and the start command:
// the mail outbox. Nothing leaves the machine: a sent message is printed to the log and kept in
// State.outbox, where tests read it.
package backend

class Mail(val to: String, val subject: String, val body: String)

fun State.sendMail(to: String, subject: String, body: String) {
    outbox += Mail(to, subject, body)
    println("[backend mail] to $to: $subject\n$body")
}
