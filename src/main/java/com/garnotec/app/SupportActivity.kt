/*
 * Lets a customer open a support ticket and see their earlier ones. onCreate parses the optional
 * transaction, calls buildUi to create the views and the lateinit fields, then calls loadTickets.
 * Both send and loadTickets need a session token and do their network work on a worker thread,
 * returning to the UI thread to update views. A successful send clears the message box and calls
 * loadTickets again, and each load rebuilds the ticket list from scratch. The feedback view
 * reports send progress and errors, while list problems are written into the ticket container.
 */
package com.garnotec.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garnotec.app.ui.UiKit
import org.json.JSONObject

/**
 * Help & Support: the customer writes to support, and the page lists their earlier tickets with
 * status and reply. Opened from a transaction (extra transaction_json), the message starts with
 * that transaction's reference, which is also sent with the ticket.
 */
class SupportActivity : Activity() {
    private val ink = Color.parseColor("#121826"); private val muted = Color.parseColor("#7B8496")
    private val border = Color.parseColor("#E7EAF0"); private val orange = Color.parseColor("#FF6418")
    private val green = Color.parseColor("#13986A"); private val red = Color.parseColor("#D94252")
    private lateinit var message: EditText
    private lateinit var feedback: TextView
    private lateinit var tickets: LinearLayout
    /**
     * Set and cleared only on the UI thread, so a second tap while a request is pending is
     * ignored.
     */
    private var sending = false

    /**
     * Converts dp to pixels, truncating. For example, at density 2.75, 20.dp() gives 55.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * The radius is in dp. A stroke 1dp wide is drawn only when a stroke colour is given.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = radius.dp().toFloat(); if (stroke != null) setStroke(1.dp(), stroke) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or malformed JSON falls back to an empty object. The reference is then
        // "", so nothing is prefilled and an empty reference goes with the ticket.
        val item = try { JSONObject(intent.getStringExtra("transaction_json") ?: "{}") } catch (_: Throwable) { JSONObject() }
        val reference = item.optString("reference", "").trim()
        buildUi(reference)
        loadTickets()
    }

    private fun buildUi(reference: String) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 14.dp(), 20.dp(), 30.dp())
            setBackgroundColor(Color.parseColor("#F6F7FA"))
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "‹"; textSize = 32f; gravity = Gravity.CENTER; setTextColor(ink); contentDescription = "Back"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(36.dp(), 44.dp()))
            addView(TextView(context).apply { text = "Help & Support"; textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) })
        })
        root.addView(TextView(this).apply { text = "Tell us what went wrong. Our team replies here."; textSize = 11f; setTextColor(muted); setPadding(0, 4.dp(), 0, 14.dp()) })

        message = UiKit.input(this, "Describe your issue").apply {
            setSingleLine(false)
            minLines = 4
            gravity = Gravity.TOP
            // The prefill ends with a newline, so the customer's own text starts on the next line.
            if (reference.isNotBlank()) setText("Transaction reference: $reference\n")
            // Puts the cursor after any prefill rather than at the start.
            setSelection(text.length)
        }
        root.addView(message, LinearLayout.LayoutParams(-1, -2))
        feedback = TextView(this).apply { textSize = 11f; setPadding(2.dp(), 8.dp(), 2.dp(), 0); visibility = View.GONE }
        root.addView(feedback)
        // The reference from onCreate is passed on every send. It still goes with the ticket even
        // if the customer deletes the prefilled line.
        root.addView(UiKit.primary(this, "Send message").apply { setOnClickListener { send(reference) } },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12.dp() })

        root.addView(TextView(this).apply { text = "YOUR TICKETS"; textSize = 9f; letterSpacing = .11f; setTypeface(typeface, Typeface.BOLD); setTextColor(muted); setPadding(0, 22.dp(), 0, 8.dp()) })
        tickets = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(tickets)
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    private fun say(text: String, color: Int) {
        feedback.text = text
        feedback.setTextColor(color)
        feedback.visibility = View.VISIBLE
    }

    private fun send(reference: String) {
        if (sending) return
        val text = message.text.toString().trim()
        // A blank message is refused here, before any request.
        if (text.isEmpty()) return say("Write your message first.", red)
        // No token means no request is made, and sending is never set, so the button keeps
        // working.
        val token = CustomerSession.getToken(this) ?: return say("Sign in again to contact support.", red)
        sending = true
        say("Sending…", muted)
        Thread {
            val reply = ApiClient.createSupportTicket(token, text, reference)
            runOnUiThread {
                // Cleared before the outcome is handled, so a failed send can be retried at once.
                sending = false
                val ticket = reply?.optJSONObject("ticket")
                // Success needs both the success flag and a ticket object. A success reply without
                // a ticket goes down the error path.
                if (reply?.optBoolean("success", false) == true && ticket != null) {
                    say("Message sent. Your ticket reference is ${ticket.optString("reference")}.", green)
                    message.setText("")
                    // Reloads so the new ticket appears in the list.
                    loadTickets()
                } else say(reply?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to reach support. Please try again.", red)
            }
        }.start()
    }

    private fun loadTickets() {
        // Without a token the list is left empty and no note is shown.
        val token = CustomerSession.getToken(this) ?: return
        Thread {
            val reply = ApiClient.getSupportTickets(token)
            runOnUiThread {
                // Clearing first means a reload after a send doesn't duplicate the rows.
                tickets.removeAllViews()
                val list = reply?.optJSONArray("tickets")
                // A null reply, a refusal or a missing array all show the same note.
                if (reply?.optBoolean("success", false) != true || list == null) return@runOnUiThread note("Your tickets are unavailable right now.")
                if (list.length() == 0) return@runOnUiThread note("No tickets yet.")
                // Entries that are not JSON objects are skipped silently.
                for (i in 0 until list.length()) list.optJSONObject(i)?.let { tickets.addView(ticket(it), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 8.dp() }) }
            }
        }.start()
    }

    private fun note(text: String) {
        tickets.addView(TextView(this).apply { this.text = text; textSize = 11f; setTextColor(muted) })
    }

    private fun ticket(t: JSONObject): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = bg(Color.WHITE, 16, border)
        setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp())
        // The default is "open", and only the first character is uppercased: "closed" becomes
        // "Closed", "in_progress" becomes "In_progress".
        val status = t.optString("status", "open").replaceFirstChar { it.uppercase() }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = t.optString("reference"); textSize = 10.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) }, LinearLayout.LayoutParams(0, -2, 1f))
            // Only the exact text "Open" is orange. Every other status, including unknown ones, is
            // green.
            addView(TextView(context).apply { text = status; textSize = 9f; setTypeface(typeface, Typeface.BOLD); setTextColor(if (status == "Open") orange else green) })
        })
        addView(TextView(context).apply { text = t.optString("message"); textSize = 11f; setTextColor(ink); maxLines = 3; setPadding(0, 6.dp(), 0, 0) })
        // The isNull check means a JSON null reply counts as no reply, so no Support line is
        // added.
        val reply = if (t.isNull("reply")) "" else t.optString("reply").trim()
        if (reply.isNotEmpty()) addView(TextView(context).apply { text = "Support: $reply"; textSize = 11f; setTextColor(muted); setPadding(0, 6.dp(), 0, 0) })
    }
}
