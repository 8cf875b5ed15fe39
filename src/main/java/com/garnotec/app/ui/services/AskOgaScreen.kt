/*
 * Builds a services screen where a customer drafts an airtime or data-bundle request and posts it
 * to get a shareable link, browses their earlier requests, or enters a code to pay someone else's
 * request. render clears the page and rebuilds it from the private fields below, so every tab,
 * kind, network or plan change first updates a field and then calls render again. Server work runs
 * on background threads through call, and its results are applied inside ui blocks. The flags
 * plansBusy, busy and phoneAsked keep a request from being started twice. create calls newPage
 * before the first render and before the profile lookup.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ask Oga, under Services. A customer creates a request link for an airtime
 * recharge or a data bundle, or pays one with a code from a friend.
 */
class AskOgaScreen(
    context: Context,
    private val onBack: () -> Unit,
    private val onPay: (code: String) -> Unit
) : AskBase(context) {

    /**
     * Selected tab: 0 shows the new-request form and any other value shows the request list,
     * because render only tests for 0.
     */
    private var tab = 0

    // Create form state.
    private var kind = "airtime"
    /**
     * Selections for the create form. They survive every render, which rebuilds the inputs from
     * these values.
     */
    private var network = "MTN"
    private var amount = 0
    private var phone = ""
    private var note = ""
    /**
     * Chosen data plan. It is cleared whenever kind or network changes, so a plan picked for one
     * network is never sent with another.
     */
    private var plan: JSONObject? = null
    /**
     * Cached plan list. plansFor records which network it was fetched for, and fillPlans refetches
     * when that differs from network.
     */
    private var plans: List<JSONObject>? = null
    private var plansFor = ""
    /**
     * True while a plan fetch is running. It stops each re-render from starting another fetch.
     */
    private var plansBusy = false
    /**
     * Limits the profile lookup to once per screen instance.
     */
    private var phoneAsked = false
    /**
     * Blocks repeated taps on Create link while the POST is in flight.
     */
    private var busy = false
    // Held so the profile lookup can fill in the saved number.
    private var phoneField: EditText? = null

    /**
     * Returns the page view. Because the profile lookup runs on a thread, its result can arrive
     * after the form has been drawn.
     */
    fun create(): View {
        val view = newPage()
        render()
        loadPhone()
        return view
    }

    /** Walk the customer profile response for a phone number. */
    private fun findPhone(j: Any?): String {
        // Depth-first search that returns the first non-blank phone_number it finds, skipping the
        // literal "null". Otherwise it recurses into every value of the object, so
        // {"customer":{"phone_number":"X"}} yields X. Only JSONObject values are descended, and
        // anything else yields "".
        if (j is JSONObject) {
            val p = j.optString("phone_number", "")
            if (p.isNotBlank() && p != "null") return p
            val keys = j.keys()
            while (keys.hasNext()) {
                val f = findPhone(j.opt(keys.next()))
                if (f.isNotBlank()) return f
            }
        }
        return ""
    }

    /** Prefill the receiving phone from the saved profile. */
    private fun loadPhone() {
        // Skips the lookup if it was already made or the customer has already typed a number.
        if (phoneAsked || phone.isNotBlank()) return
        phoneAsked = true
        thread {
            val p = findPhone(call("GET", "customer-profile.php", null).second)
            if (p.isNotBlank()) ui {
                // Checks phone again, since the customer may have typed while the request ran, and
                // a typed number must not be overwritten.
                if (phone.isNotBlank()) return@ui
                phone = p
                // phone is set even when no field is showing, so the next renderNew prefills it.
                phoneField?.setText(p)
            }
        }
    }

    private fun render() {
        // Every render discards the previous views. Callbacks still holding old views, such as go
        // or err, then update detached widgets.
        page.removeAllViews()
        header("Ask Oga", onBack)
        hero("Network don finish? \uD83D\uDE4F", "Send a link. A friend pays your airtime or data in seconds.")

        val seg = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = box(Color.parseColor("#ECEEF4"), 14)
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        // Local helper for one segment. Tapping the active tab does nothing.
        fun tab(label: String, i: Int) {
            val t = tv(label, 14f, if (tab == i) INK else MUTED, true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(10), 0, dp(10))
                if (tab == i) background = box(Color.WHITE, 11)
                setOnClickListener { if (tab != i) { tab = i; render() } }
            }
            seg.addView(t, lp(0, 0, 1f))
        }
        tab("New request", 0)
        tab("My requests", 1)
        page.addView(seg, lp(12, 6))

        if (tab == 0) renderNew() else renderMine()

        // The pay-by-code button sits below both tabs.
        page.addView(button("I have a code \u2192 pay a request", false) { askCode() }, lp(18, 0))
    }

    private fun askCode() {
        // AlertDialog.Builder needs an Activity here. With any other context, the tap does
        // nothing.
        val act = context as? Activity ?: return
        val input = EditText(context).apply {
            hint = "Paste the link or type the code"
            setSingleLine(true)
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        AlertDialog.Builder(act)
            .setTitle("Pay a request")
            .setView(input)
            .setPositiveButton("Continue") { _, _ ->
                val code = AskOgaLink.fromText(input.text.toString())
                // fromText returning null means the text was not recognised. Otherwise the
                // extracted code goes to onPay. The positive button dismisses the dialog in both
                // cases.
                if (code == null) Toast.makeText(context, "That code does not look right.", Toast.LENGTH_LONG).show()
                else onPay(code)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun renderNew() {
        // Kind.
        label("What do you need?")
        val kindRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("airtime" to "Airtime", "data" to "Data").forEach { (k, name) ->
            val on = kind == k
            val b = tv(name, 15f, if (on) Color.WHITE else INK, true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(13), 0, dp(13))
                background = box(if (on) ORANGE else Color.WHITE, 14, if (on) null else BORDER)
                // Switching kind clears plan, so the data form always starts without a selection.
                setOnClickListener { if (kind != k) { kind = k; plan = null; render() } }
            }
            // Only the second option gets a left margin, which leaves a gap between the two.
            kindRow.addView(b, lp(0, 0, 1f).apply { if (k == "data") leftMargin = dp(8) })
        }
        page.addView(kindRow, lp(0, 4))

        label("Network")
        // Changing network clears plan. The render that follows makes fillPlans refetch, because
        // plansFor no longer matches.
        page.addView(chipRow(listOf("MTN", "AIRTEL", "GLO", "9MOBILE").map { n ->
            chip(netLabel(n), network == n) { if (network != n) { network = n; plan = null; render() } }
        }), lp(0, 4))

        if (kind == "airtime") {
            label("Amount")
            // The field is prefilled only for a positive amount, so 0 shows the hint instead of
            // "0".
            val amt = input("Amount in naira", InputType.TYPE_CLASS_NUMBER, 5,
                if (amount > 0) amount.toString() else "")
            page.addView(chipRow(listOf(100, 200, 500, 1000, 2000, 5000).map { v ->
                chip(money(v), amount == v) { amount = v; amt.setText(v.toString()) }
            }), lp(0, 8))
            // Empty or non-numeric text becomes 0, which later fails the 50..20,000 check.
            watch(amt) { amount = it.toIntOrNull() ?: 0 }
            page.addView(amt, lp(0, 4))
        } else {
            label("Pick a data plan")
            val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            page.addView(box, lp(0, 4))
            // The plan list fills this holder, at first with a skeleton while the fetch runs.
            fillPlans(box)
        }

        // Phone.
        label("Phone number to receive it")
        val phoneIn = input("08012345678", InputType.TYPE_CLASS_PHONE, 14, phone)
        // Kept so loadPhone can write the saved number into the field.
        phoneField = phoneIn
        watch(phoneIn) { phone = it }
        page.addView(phoneIn, lp(0, 4))

        label("Message (optional)")
        val noteIn = input("e.g. Oga abeg, my data don finish", InputType.TYPE_CLASS_TEXT, 100, note)
        watch(noteIn) { this.note = it }
        page.addView(noteIn, lp(0, 8))

        val err = tv("", 14f, RED).apply { visibility = View.GONE }
        page.addView(err, lp(0, 6))

        // The button is made with an empty handler and then given its real one, so that handler
        // can refer to go itself.
        val go = button("Create link", true) { }
        go.setOnClickListener {
            if (busy) return@setOnClickListener
            // Validate before creating the request.
            if (kind == "airtime" && amount !in 50..20_000) {
                err.text = "Airtime must be between \u20A650 and \u20A620,000."; err.visibility = View.VISIBLE; return@setOnClickListener
            }
            if (kind == "data" && plan == null) {
                err.text = "Pick a data plan."; err.visibility = View.VISIBLE; return@setOnClickListener
            }
            // Only digits are counted, so "0801 234 5678" has 11 digits and passes, and spaces or
            // a plus sign are ignored.
            if (phone.filter(Char::isDigit).length < 10) {
                err.text = "Enter a valid phone number."; err.visibility = View.VISIBLE; return@setOnClickListener
            }
            // The button is dimmed and busy is set before the thread starts, so a second tap
            // returns early.
            busy = true; go.text = "Creating…"; go.alpha = 0.6f; err.visibility = View.GONE
            val body = JSONObject().put("kind", kind).put("network", network)
                .put("phone", phone).put("note", note.trim())
            // Airtime sends amount and data sends the chosen plan_id. The validation above makes
            // sure plan is set for data.
            if (kind == "airtime") body.put("amount", amount) else body.put("plan_id", plan?.optInt("plan_id") ?: 0)
            thread {
                val (code, j) = call("POST", "customer-ask-create.php", body)
                ui {
                    busy = false
                    // Success needs HTTP 200, a parsed body and success true. The share page then
                    // replaces the whole form.
                    if (code == 200 && j != null && j.optBoolean("success")) {
                        showShare(j.getJSONObject("ask"), j.optString("share_text"))
                    } else {
                        // On failure the button is restored. A non-blank server message is shown
                        // if present, otherwise a generic one.
                        go.text = "Create link"; go.alpha = 1f
                        err.text = j?.optString("message")?.ifBlank { null } ?: "Could not create the link. Check your connection and try again."
                        err.visibility = View.VISIBLE
                    }
                }
            }
        }
        page.addView(go, lp(4, 0))
    }

    private fun fillPlans(holder: LinearLayout) {
        val ready = plans
        // Fetches when nothing is cached or the cache belongs to another network. The skeleton is
        // shown either way.
        if (ready == null || plansFor != network) {
            holder.addView(skeleton(3))
            // A fetch is already running, and its result will trigger the render that replaces
            // this skeleton.
            if (plansBusy) return
            plansBusy = true
            // The network is captured so the result is tagged with the one it was fetched for. If
            // the customer switched meanwhile, plansFor mismatches and the next render fetches
            // again.
            val forNet = network
            thread {
                val (_, j) = call("GET", "data-plans.php?network=${URLEncoder.encode(forNet, "UTF-8")}", null)
                val arr = j?.optJSONArray("plans") ?: JSONArray()
                // Sorts cheapest first, and unparseable prices count as 0. Prices "500", "100" and
                // "abc" come out as abc, 100, 500.
                val list = (0 until arr.length()).map { arr.getJSONObject(it) }.sortedBy { it.optString("price").toDoubleOrNull() ?: 0.0 }
                ui {
                    plansBusy = false; plans = list; plansFor = forNet
                    // Re-renders only if the data form is still selected, so a late result does
                    // not redraw the list tab.
                    if (tab == 0 && kind == "data") render()
                    // A failed fetch shows as no plans once and is then forgotten, so the next
                    // render asks again.
                    if (j?.optJSONArray("plans") == null) plans = null
                }
            }
            return
        }
        // An empty successful result shows a message instead of rows.
        if (ready.isEmpty()) { holder.addView(tv("No plans available for this network right now.", 14f, MUTED)); return }
        // -1 stands for no selection, so no row is highlighted.
        val sel = plan?.optInt("plan_id") ?: -1
        for (p in ready) {
            val on = p.optInt("plan_id") == sel
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                background = box(if (on) tint(ORANGE, 24) else Color.WHITE, 14, if (on) ORANGE else BORDER)
            }
            val left = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Uses size, or name when size is blank.
            left.addView(tv(p.optString("size").ifBlank { p.optString("name") }, 15f, INK, true))
            // plan_type is normalised to one leading capital: "SME" becomes "Sme". Blank parts and
            // the literal "null" from JSON null are dropped, and the rest are joined with a middle
            // dot.
            val sub = listOf(p.optString("validity"),
                p.optString("plan_type").replaceFirstChar { it.uppercase() }.lowercase().replaceFirstChar { it.uppercase() })
                .filter { it.isNotBlank() && it != "null" }.joinToString(" \u00b7 ")
            if (sub.isNotBlank()) left.addView(tv(sub, 12f, MUTED))
            row.addView(left, lp(0, 0, 1f))
            // The price is truncated to whole naira, so "499.99" shows as 499.
            row.addView(tv(money((p.optString("price").toDoubleOrNull() ?: 0.0).toLong()), 15f, ORANGE, true))
            // Selecting a row stores the whole plan object. The render that follows uses the
            // cache, because plansFor still matches.
            row.setOnClickListener { plan = p; render() }
            holder.addView(row, lp(0, 8))
        }
    }

    /**
     * Replaces the form with the created link. Its back header opens the list tab.
     */
    private fun showShare(ask: JSONObject, text: String) {
        page.removeAllViews()
        header("Link ready") { tab = 1; render() }
        val check = tv("\u2713", 40f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(GREEN) }
        }
        page.addView(check, LinearLayout.LayoutParams(dp(84), dp(84)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(24); bottomMargin = dp(14) })
        page.addView(tv("Send this to a friend", 22f, INK, true).apply { gravity = Gravity.CENTER }, lp(0, 4))
        page.addView(tv("They pay " + ask.optString("what") + " for you. It lands on " + ask.optString("phone_masked") + ".", 14f, MUTED).apply { gravity = Gravity.CENTER }, lp(0, 16))

        val url = ask.optString("url")
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)); background = box(Color.WHITE, 16, BORDER)
        }
        card.addView(tv(url, 14f, INK, true))
        // "valid for 7 days" is fixed text on the client and is not read from the response.
        card.addView(tv("Code: " + ask.optString("code") + " \u00b7 valid for 7 days", 12f, MUTED), lp(4, 0))
        page.addView(card, lp(0, 14))

        page.addView(button("Share link", true) { share(text) }, lp(0, 10))
        page.addView(button("Copy link", false) { copy(url) }, lp(0, 10))
        // Clears amount, plan and note but keeps phone, kind and network for the next request.
        page.addView(button("See my requests", false) { tab = 1; amount = 0; plan = null; note = ""; render() }, lp(0, 0))
    }

    /**
     * Fetches the list on every render, with no cache, and shows a skeleton until it arrives.
     */
    private fun renderMine() {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        page.addView(box, lp(8, 0))
        box.addView(skeleton(3))
        thread {
            val (code, j) = call("GET", "customer-ask-list.php", null)
            ui {
                box.removeAllViews()
                // A non-200 code or missing body shows a retry button. The retry calls render,
                // which fetches again.
                if (code != 200 || j == null) {
                    box.addView(tv("Could not load. Check your connection.", 15f, MUTED), lp(8, 10))
                    box.addView(button("Try again", true) { render() }, lp(0, 0))
                    return@ui
                }
                // A missing asks array is treated the same as an empty one.
                val arr = j.optJSONArray("asks") ?: JSONArray()
                if (arr.length() == 0) {
                    box.addView(tv("\uD83D\uDE4F", 44f, INK).apply { gravity = Gravity.CENTER }, lp(20, 4))
                    box.addView(tv("No requests yet", 18f, INK, true).apply { gravity = Gravity.CENTER }, lp(0, 4))
                    box.addView(tv("Create one and send the link to a friend.", 14f, MUTED).apply { gravity = Gravity.CENTER }, lp(0, 14))
                    box.addView(button("New request", true) { tab = 0; render() }, lp(0, 0))
                    return@ui
                }
                for (i in 0 until arr.length()) box.addView(askCard(arr.getJSONObject(i)), lp(0, 10))
            }
        }
    }

    /**
     * Status maps to a pill: open is Waiting, claimed is Being paid, paid and cancelled have their
     * own pills, and any other value, blank included, shows Expired.
     */
    private fun askCard(a: JSONObject): View {
        val status = a.optString("status")
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14)); background = box(Color.WHITE, 16, BORDER)
        }
        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val left = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        left.addView(tv(a.optString("what"), 15f, INK, true).apply { maxLines = 2 })
        // Keeps only the first ten characters of created_at.
        left.addView(tv(a.optString("created_at").take(10) + " \u00b7 to " + a.optString("phone_masked"), 12f, MUTED), lp(2, 0))
        top.addView(left, lp(0, 0, 1f))
        top.addView(when (status) {
            "open", "claimed" -> pill(if (status == "claimed") "Being paid" else "Waiting", AMBER)
            "paid" -> pill("Paid", GREEN); "cancelled" -> pill("Cancelled", MUTED); else -> pill("Expired", RED)
        })
        card.addView(top)

        if (status == "paid") {
            val who = a.optString("paid_by")
            card.addView(tv("\uD83C\uDF89 " + (if (who.isNotBlank()) "$who paid it" else "Paid") + ". It is on its way to your number.", 13f, GREEN, true), lp(8, 0))
        }

        // Open and claimed requests can still be shared or copied, but only open ones can be
        // cancelled.
        if (status == "open" || status == "claimed") {
            val url = a.optString("url")
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // This share text is built on the client, unlike the server's share_text used in
            // showShare.
            row.addView(button("Share", true) { share("Please send me " + a.optString("what") + " on Tallypay \uD83D\uDE4F\n" + url) }, lp(0, 0, 1f))
            row.addView(button("Copy", false) { copy(url) }, lp(0, 0, 1f).apply { leftMargin = dp(8) })
            if (status == "open") row.addView(button("Cancel", false) { cancel(a.optString("code")) }, lp(0, 0, 1f).apply { leftMargin = dp(8) })
            card.addView(row, lp(12, 0))
        }
        return card
    }

    /**
     * Asks for confirmation, then posts a cancel action with the request code to the list
     * endpoint.
     */
    private fun cancel(code: String) {
        val act = context as? Activity ?: return
        AlertDialog.Builder(act)
            .setTitle("Cancel this request?")
            .setMessage("The link will stop working.")
            .setPositiveButton("Cancel request") { _, _ ->
                thread {
                    val (_, j) = call("POST", "customer-ask-list.php", JSONObject().put("action", "cancel").put("code", code))
                    // A toast shows the server message or a fallback only on failure. render runs
                    // in every case, so the list is fetched again with the current status.
                    ui { if (j == null || !j.optBoolean("success")) Toast.makeText(context, j?.optString("message")?.ifBlank { null } ?: "Could not cancel.", Toast.LENGTH_LONG).show(); render() }
                }
            }
            .setNegativeButton("Keep it", null)
            .show()
    }
}
