/*
 * Shows a payment request fetched by its code and lets the user pay it with a transaction PIN.
 * create builds the page and starts load, which fetches the request on a worker thread and hands
 * it to renderAsk. renderAsk shows either a closed or own-request state, or a PIN form whose
 * button starts runPay. runPay claims the request and posts a purchase with the PIN and payKey,
 * then either releases the claim on a final failure or hands off to confirm. confirm polls until
 * the request settles and then shows success, the form again, or a pending page, while busy and
 * payKey carry state across these steps.
 */
package com.garnotec.app.ui.services

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AskPayScreen(
    context: Context,
    private val code: String,
    private val onBack: () -> Unit,
    private val onDone: () -> Unit
) : AskBase(context) {
    /**
     * Estimate line of the current form. loadEstimate reads this field only when its result
     * arrives, so the text lands in whichever form is on screen at that moment.
     */
    private var est: TextView? = null
    /**
     * Set when a pay attempt starts and cleared on the main thread once it ends, so repeated taps
     * on Pay or Check again start no second attempt.
     */
    private var busy = false
    /**
     * Last request fetched by load; the flows below pass the object along as a parameter instead
     * of reading this field.
     */
    private var ask: JSONObject? = null
    /**
     * Idempotency key sent with the purchase. It stays the same across attempts whose outcome is
     * unknown, so a repeated post reuses it, and it is replaced only after a failure the server
     * reports as final.
     */
    private var payKey = newKey()

    private fun newKey(): String = "ask-" + UUID.randomUUID().toString()

    /**
     * Must be called before anything is shown: it builds the page and starts the first fetch.
     */
    fun create(): View {
        val v = newPage()
        load()
        return v
    }

    private fun load() {
        page.removeAllViews()
        header("Pay a request", onBack)
        page.addView(skeleton(3), lp(8, 0))
        Thread {
            // Runs on a worker thread; only the ui block below touches views.
            val (httpStatus, json) = call("GET", "customer-ask-view.php?code=" + URLEncoder.encode(code, "UTF-8"), null)
            ui {
                // Anything other than HTTP 200 with success true, including a null reply, leads to
                // the error page with a retry button.
                if (httpStatus == 200 && json != null && json.optBoolean("success")) {
                    ask = json.getJSONObject("ask")
                    renderAsk(ask!!, "")
                } else {
                    page.removeAllViews()
                    header("Pay a request", onBack)
                    page.addView(tv(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not load this request.", 16f, INK, true), lp(24, 8))
                    page.addView(button("Try again", primary = true) { load() }, lp(0, 8))
                    page.addView(button("Back", primary = false) { onBack() }, lp(0, 0))
                }
            }
        }.start()
    }

    /**
     * errorText is shown under the PIN field, and an empty string hides it. The whole page is
     * rebuilt on each call, so any typed PIN is cleared.
     */
    private fun renderAsk(a: JSONObject, errorText: String) {
        page.removeAllViews()
        header("Pay a request", onBack)
        val status = a.optString("status")
        val from = a.optString("from")

        val hero = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            val g = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.parseColor("#FF6815"), Color.parseColor("#C93F00")))
            g.cornerRadius = dp(22).toFloat()
            background = g
        }
        hero.addView(tv("$from is asking you for", 13f, Color.parseColor("#FFE6D6")))
        hero.addView(tv(a.optString("what"), 26f, Color.WHITE, true), lp(6, 0))
        hero.addView(tv("Goes to ${a.optString("phone_masked")}", 13f, Color.parseColor("#FFE6D6")), lp(8, 0))
        page.addView(hero, lp(6, 12))

        val note = a.optString("note")
        if (note.isNotBlank()) {
            val noteView = tv("“$note”", 15f, INK)
            noteView.setPadding(dp(14), dp(12), dp(14), dp(12))
            noteView.background = box(Color.WHITE, 14, BORDER)
            page.addView(noteView, lp(0, 12))
        }

        when {
            // Ownership is tested before status, so an own request shows the share page even when
            // it is paid or closed. Each branch returns, and any other status, including an empty
            // one, falls through to the payment form.
            a.optBoolean("is_mine") -> {
                page.addView(tv("This is your own request. Share the link with a friend so they can pay it.", 14f, MUTED), lp(8, 12))
                page.addView(button("Share link", primary = true) {
                    share("Please send me ${a.optString("what")} on Billam 🙏\n${a.optString("url")}")
                }, lp(0, 8))
                page.addView(button("Back", primary = false) { onBack() }, lp(0, 0))
                return
            }
            status == "paid" -> {
                page.addView(tv("This request has already been paid 🎉", 16f, GREEN, true), lp(8, 12))
                page.addView(button("Done", primary = true) { onDone() }, lp(0, 0))
                return
            }
            status == "cancelled" || status == "expired" -> {
                page.addView(tv("This request is closed. Ask $from to send a new link.", 15f, MUTED), lp(8, 12))
                page.addView(button("Done", primary = true) { onDone() }, lp(0, 0))
                return
            }
            // Another payer holds the claim. Refresh fetches the request again rather than reusing
            // a.
            status == "claimed" -> {
                page.addView(tv("Someone is paying this right now. Check back in a few minutes.", 15f, AMBER, true), lp(8, 12))
                page.addView(button("Refresh", primary = false) { load() }, lp(0, 0))
                return
            }
        }

        // ── Estimate ──
        est = tv("", 14f, MUTED)
        page.addView(est!!, lp(2, 8))
        // Started after est is assigned so the worker's result has a view to fill.
        loadEstimate(a)

        // ── PIN ──
        page.addView(tv("Transaction PIN", 13f, MUTED, true), lp(4, 5))
        val pin = input("••••", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6)
        page.addView(pin, lp(0, 10))

        val err = tv(errorText, 14f, RED)
        err.visibility = if (errorText.isBlank()) View.GONE else View.VISIBLE
        page.addView(err, lp(0, 8))

        val go = button("Pay for $from", primary = true) {}
        go.setOnClickListener {
            if (busy) return@setOnClickListener
            val pinV = pin.text.toString().trim()
            // PINs shorter than four characters are rejected here without a network call. Whether
            // the PIN is correct is decided by the server, whose errors friendly maps to text.
            if (pinV.length < 4) { err.text = "Enter your transaction PIN."; err.visibility = View.VISIBLE; return@setOnClickListener }
            busy = true
            go.text = "Processing…"
            go.alpha = 0.6f
            err.visibility = View.GONE
            runPay(a, pinV)
        }
        page.addView(go, lp(4, 10))
        page.addView(tv("You pay from your Billam wallet. Your PIN is never shared. If the purchase fails you are not charged.", 11f, MUTED), lp(0, 0))
    }

    /**
     * Fills the estimate line from the network and plan price lists. Any exception or lack of a
     * match leaves the line blank rather than showing an error.
     */
    private fun loadEstimate(a: JSONObject) {
        Thread {
            var t = ""
            try {
                if (a.optString("kind") == "airtime") {
                    val (_, n) = call("GET", "airtime-networks.php", null)
                    val arr = n?.optJSONArray("networks") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        if (o.optString("id") == a.optString("network")) {
                            val pct = o.optString("discount_percent").toDoubleOrNull() ?: 0.0
                            // Example: amount_naira 1000 with discount_percent "3" gives
                            // round(1000 × 0.97) = 970. A missing or unparsable percent counts as
                            // 0, giving 1000.
                            val est = Math.round(a.optInt("amount_naira") * (1 - pct / 100.0))
                            t = "You pay about ${money(est)}"
                        }
                    }
                } else {
                    val (_, p) = call("GET", "data-plans.php?network=" + URLEncoder.encode(a.optString("network"), "UTF-8"), null)
                    val arr = p?.optJSONArray("plans") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // The price string is parsed as a double and truncated, so "1499.99" shows
                        // as 1499 and an unparsable price shows as 0.
                        if (o.optInt("plan_id") == a.optInt("plan_id")) t = "You pay ${money(o.optString("price").toDoubleOrNull()?.toLong() ?: 0L)}"
                    }
                }
            } catch (_: Exception) {}
            // Only non-blank text is posted, so the line stays empty when nothing matched.
            if (t.isNotBlank()) ui { est?.text = t }
        }.start()
    }

    /**
     * Known error codes get fixed text; otherwise the server message is used, then a generic line.
     * A null reply yields the generic line.
     */
    private fun friendly(j: JSONObject?): String {
        when (j?.optString("error") ?: "") {
            "pin_locked" -> return "Too many wrong PIN tries. Try again in 15 minutes."
            "invalid_pin" -> return "Wrong PIN. Try again."
            "insufficient_balance" -> return "Not enough balance in your wallet. Add money and try again."
            "all_providers_unavailable" -> return "The network is busy right now. You were not charged. Try again shortly."
        }
        return j?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not complete the purchase. You were not charged."
    }

    /**
     * The steps run in order: claim, purchase, then confirm or release. The claim must succeed
     * first, so the purchase is made only while this payer holds the request.
     */
    private fun runPay(a: JSONObject, pin: String) {
        Thread {
            // 1. Claim the request so no one else can pay it
            val (claimStatus, claim) = call("POST", "customer-ask-pay.php", JSONObject().put("action", "claim").put("code", code))
            // Status 0, a missing body or success false all end the attempt before any purchase is
            // made, and busy is cleared so the form accepts a new tap.
            if (claimStatus == 0 || claim == null || !claim.optBoolean("success")) {
                ui { busy = false; renderAsk(a, claim?.optString("message")?.takeIf { it.isNotBlank() } ?: "No response. Check your connection and try again.") }
                return@Thread
            }

            // 2. Make the purchase from the payer's wallet
            val isAir = claim.optString("kind") == "airtime"
            val body = JSONObject()
            val endpoint: String
            if (isAir) {
                // Purchase details come from the claim reply, not from the request shown on
                // screen.
                body.put("network", claim.optString("network")).put("phone", claim.optString("phone")).put("amount", claim.optInt("amount_naira"))
                endpoint = "airtime-purchase.php"
            } else {
                body.put("plan_id", claim.optInt("plan_id")).put("phone", claim.optString("phone"))
                endpoint = "data-purchase.php"
            }
            body.put("pin", pin).put("idempotency_key", payKey)

            val (httpStatus, json) = call("POST", endpoint, body)
            // A reply counts as reserved if it reports success or a status of processing, pending
            // or completed, even without success true.
            val reserved = json != null && (json.optBoolean("success") || listOf("processing", "pending", "completed").contains(json.optString("status")))
            // Because && binds tighter than ||, status 0 alone counts as uncertain, while a 5xx
            // counts only when the reply does not say refunded true or success false. Example: 502
            // with no body is uncertain, but 502 with refunded true is not.
            val uncertain = httpStatus == 0 || httpStatus >= 500 && json?.optBoolean("refunded") != true && json?.optBoolean("success") != false

            if (reserved || uncertain) {
                // The purchase may have gone through: poll the server until the request settles.
                confirm(a, 8)
            } else {
                // Definitively failed. Release the claim so it can be retried later.
                call("POST", "customer-ask-pay.php", JSONObject().put("action", "release").put("code", code))
                // A new key after a final failure makes the next tap a new purchase.
                payKey = newKey()
                ui { busy = false; renderAsk(a, friendly(json)) }
            }
        }.start()
    }

    /** Polls the server until the request is settled or the attempts run out. */
    private fun confirm(a: JSONObject, attempts: Int) {
        var state = ""
        var message = ""
        // Each pass asks the server to complete the request and sleeps 2.5 s after any unsettled
        // answer, including the last. 8 attempts therefore wait about 20 s and 4 attempts about 10
        // s, plus call time.
        for (i in 1..attempts) {
            val (_, j) = call("POST", "customer-ask-pay.php", JSONObject().put("action", "complete").put("code", code))
            state = j?.optString("state") ?: ""
            message = j?.optString("message") ?: ""
            // not_yours stops polling but falls through to the pending page in the when below.
            if (state == "paid" || state == "failed" || state == "not_yours") break
            try { Thread.sleep(2500) } catch (_: Exception) {}
        }
        // busy is cleared here for every outcome, so a new attempt can start.
        ui {
            busy = false
            when (state) {
                "paid" -> showSuccess(a)
                "failed" -> {
                    // Only a failed state renews the key; a pending result keeps it, so a later
                    // attempt stays tied to the same purchase.
                    payKey = newKey()
                    renderAsk(a, message.ifBlank { "The purchase did not go through. You were not charged." })
                }
                else -> showPending(a)
            }
        }
    }

    /**
     * The header's back action acts as Done here, so the user leaves instead of returning to the
     * pay form.
     */
    private fun showSuccess(a: JSONObject) {
        page.removeAllViews()
        header("Pay a request", { onDone() })
        page.addView(tv("✓", 40f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(GREEN) }
        }, LinearLayout.LayoutParams(dp(92), dp(92)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(36); bottomMargin = dp(16) })
        page.addView(tv("Sent! 🎉", 26f, INK, true).apply { gravity = Gravity.CENTER }, lp(0, 6))
        page.addView(tv("${a.optString("what")} is on its way to ${a.optString("from")}. You made their day.", 15f, MUTED).apply { gravity = Gravity.CENTER }, lp(0, 22))
        page.addView(button("Done", primary = true) { onDone() }, lp(0, 0))
    }

    /**
     * Shown when polling ends without paid or failed, with payKey left unchanged.
     */
    private fun showPending(a: JSONObject) {
        page.removeAllViews()
        header("Pay a request", { onDone() })
        page.addView(tv("⏳", 44f, AMBER, true).apply { gravity = Gravity.CENTER }, lp(36, 10))
        page.addView(tv("Still confirming…", 22f, INK, true).apply { gravity = Gravity.CENTER }, lp(0, 6))
        page.addView(tv("Your payment is being checked. This request stays reserved for you and will be marked paid once it lands. Check Transactions if you want to be sure. Do not pay again.", 14f, MUTED).apply { gravity = Gravity.CENTER }, lp(0, 20))
        page.addView(button("Check again", primary = true) {
            if (busy) return@button
            busy = true
            // confirm blocks while it polls, so it runs on its own thread and clears busy itself
            // when done.
            Thread { confirm(a, 4) }.start()
        }, lp(0, 10))
        page.addView(button("Close", primary = false) { onDone() }, lp(0, 0))
    }
}
