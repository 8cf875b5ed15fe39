/*
 * Builds one screen for three flows and drives it through two kinds of request. onCreate creates
 * every field but attaches only those the mode needs, inside a step section with the submit
 * button. In the emailed modes, a Send code button sits above that section, and the section
 * appears only after the send-code request succeeds. Submit checks the input locally, then hands
 * the request to call. call disables the button that triggered it while the reply is pending, then
 * routes the reply to a success callback or to say. The status view is shared by say and call, and
 * it is assigned in onCreate before any listener can fire.
 */
package com.garnotec.app

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garnotec.app.ui.UiKit
import org.json.JSONObject

/**
 * Email and PIN flows opened from Profile with the extra "mode": verify_email (a code is sent to
 * the account's email, then entered), change_pin (the current PIN, then the new 4-digit PIN twice)
 * and reset_pin (an emailed code, then the new PIN twice); any other mode is change_pin. Input is
 * checked before any request, a refusal shows the server's message, and success closes the screen
 * so Profile reloads on resume.
 */
class SecurityFlowActivity : Activity() {
    /**
     * Assigned in onCreate, after the card's other views are added. say writes to it only from
     * click handlers and UI-thread callbacks, so it is always set by then.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getStringExtra("mode")
        // Decides three things: whether the step section starts hidden, whether a Send code button
        // exists, and whether submit checks a 6-digit code or the current PIN.
        val emailed = mode == "verify_email" || mode == "reset_pin"
        val (title, subtitle) = when (mode) {
            "verify_email" -> "Verify email" to "We'll send a 6-digit code to your account's email."
            "reset_pin" -> "Reset PIN" to "We'll email you a 6-digit code, then you choose a new 4-digit PIN."
            else -> "Change PIN" to "Enter your current PIN, then your new 4-digit PIN twice."
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(UiKit.background)
            setPadding(UiKit.dp(context, 20), UiKit.dp(context, 18), UiKit.dp(context, 20), UiKit.dp(context, 36))
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = "‹"; textSize = 34f; gravity = Gravity.CENTER; setTextColor(UiKit.text); setOnClickListener { finish() } },
                LinearLayout.LayoutParams(UiKit.dp(context, 42), UiKit.dp(context, 48)))
            addView(UiKit.title(context, title, 25f))
        })
        root.addView(UiKit.body(this, subtitle), UiKit.params(this, top = 8))
        val card = UiKit.card(this)
        root.addView(card, UiKit.params(this, top = 20))

        // All four fields exist in every mode, even though only those in fields are shown.
        // Unattached fields stay empty, and the checks on them are skipped for modes that don't
        // show them.
        val code = digits("6-digit code", 6, secret = false)
        val current = digits("Current PIN", 4)
        val newPin = digits("New PIN", 4)
        val confirm = digits("Confirm new PIN", 4)
        val fields = when (mode) { "verify_email" -> listOf(code); "reset_pin" -> listOf(code, newPin, confirm); else -> listOf(current, newPin, confirm) }
        // Code flows show the code and PIN fields once a code has been sent.
        val step = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = if (emailed) View.GONE else View.VISIBLE }
        fields.forEach { step.addView(it, UiKit.params(this, top = 12)) }
        val submit = UiKit.primary(this, if (mode == "verify_email") "Verify" else "Save new PIN")
        step.addView(submit, UiKit.params(this, top = 18))
        if (emailed) {
            val send = UiKit.secondary(this, "Send code")
            send.setOnClickListener {
                // The mode string itself is sent as the purpose, so the server can tell a
                // verification code from a reset code. The send button stays disabled until the
                // reply arrives.
                call("customer-send-code.php", JSONObject().put("purpose", mode), send) {
                    say(it.optString("message", "Code sent. Check your email."), false)
                    send.text = "Resend code"
                    step.visibility = View.VISIBLE
                }
            }
            card.addView(send)
        }
        card.addView(step)
        status = TextView(this).apply { textSize = 12f; visibility = View.GONE }
        card.addView(status, UiKit.params(this, top = 14))

        submit.setOnClickListener {
            // The code is trimmed but the PINs are not, so a PIN with a space fails the digit
            // check. LengthFilter caps how long an input can be but not how short, so short input
            // still reaches these checks.
            val c = code.text.toString().trim(); val n = newPin.text.toString(); val pin = Regex("\\d{4}")
            // The first failing rule wins, in the order code, current PIN, new PIN, match. For
            // example, reset_pin with code "12345" and mismatched PINs reports only the code.
            val problem = when {
                emailed && !c.matches(Regex("\\d{6}")) -> "Enter the 6-digit code from your email."
                !emailed && !current.text.toString().matches(pin) -> "Enter your current 4-digit PIN."
                mode != "verify_email" && !n.matches(pin) -> "Enter a new 4-digit PIN."
                mode != "verify_email" && n != confirm.text.toString() -> "The new PINs don't match."
                else -> null
            }
            // say returns Unit, so this shows the problem and leaves the listener without sending
            // anything.
            if (problem != null) return@setOnClickListener say(problem, true)
            // Like the fields choice, the else branch covers change_pin and any unrecognised mode.
            when (mode) {
                "verify_email" -> call("customer-email-verify.php", JSONObject().put("code", c), submit) { done("Email verified.") }
                "reset_pin" -> call("customer-pin-reset.php", JSONObject().put("code", c).put("new_pin", n), submit) { done("Your PIN has been reset.") }
                else -> call("customer-pin-change.php", JSONObject().put("current_pin", current.text.toString()).put("new_pin", n), submit) { done("Your PIN has been changed.") }
            }
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(UiKit.background); addView(root) })
    }

    private fun digits(hint: String, length: Int, secret: Boolean = true): EditText = UiKit.input(this, hint).apply {
        // Without the password variation, the emailed code stays readable while it is typed.
        inputType = InputType.TYPE_CLASS_NUMBER or (if (secret) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0)
        filters = arrayOf(InputFilter.LengthFilter(length))
    }

    private fun say(message: String, error: Boolean) {
        status.text = message
        status.setTextColor(if (error) UiKit.red else UiKit.green)
        status.visibility = View.VISIBLE
    }

    private fun done(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Posts on a worker thread; success goes to [onOk], anything else shows the server's message. */
    private fun call(path: String, body: JSONObject, button: View, onOk: (JSONObject) -> Unit) {
        // Without a token the button is never disabled, so the user can tap again once signed in.
        val token = CustomerSession.getToken(this) ?: return say("Sign in again to continue.", true)
        // Disabling the button blocks a second tap from posting a duplicate request. It is
        // re-enabled on every outcome.
        button.isEnabled = false
        Thread {
            val reply = SecurityApi.post(path, body, token)
            runOnUiThread {
                button.isEnabled = true
                // Only a reply whose success field is true counts as success. A null reply, or a
                // reply with a blank message, gets the connection text; any other refusal shows
                // the server's message.
                if (reply?.optBoolean("success", false) == true) onOk(reply)
                else say(reply?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not reach Billam. Check your connection.", true)
            }
        }.start()
    }
}
