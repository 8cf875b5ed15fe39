/*
 * Shows the customer's scheduled wallet purchases and a form for making a new one, switching
 * between the two through mode and rebuilding the whole page with render() after every change.
 * Network calls run on background threads and pass their replies to ui {}, whose blocks update the
 * state fields and call render() again. render() throws the text boxes away, so chip taps, option
 * rows, the consent row and the form's back action run saveFields() first to keep what was typed.
 * create() builds the page, draws the loading state and starts the list load. Submitting checks
 * the form, derives default spending limits from the chosen price and posts one create request
 * tagged with a per-form request id.
 */
package com.garnotec.app.ui.services

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Auto-renew: lists the customer's scheduled purchases and creates new ones.
// The purchase is made from the wallet on the schedule the customer sets.
//
// Money sent to and read from the server is in kobo; money sent in a JSON
// body is sent as a string.
class AutoRenewScreen(
    context: Context,
    private val onBack: () -> Unit
) : AskBase(context) {

    // ---- nav and shared state ----------------------------------------------
    private var mode = "list" // list | new

    // list
    private var busy = false
    /**
     * Comes from the list reply's "enabled" flag and stays false when the flag is missing; it
     * decides whether the list shows the New button and the quick starters or the not-switched-on
     * notice.
     */
    private var enabled = false
    /**
     * Replaced as a whole by each successful list load; a failed load keeps the previous list and
     * sets loadError instead.
     */
    private var renewals: List<JSONObject> = emptyList()

    // Whether the server currently offers hourly schedules.
    private var hourlyAllowed = true

    /**
     * True from the start of loadList() until its reply arrives; while set, renderList() draws
     * only the hero and the loading line. loadError holds the sentence from errorText() when the
     * list reply is not a success, and formError is the red line drawn above the Create button.
     */
    private var loading = true
    private var loadError = ""
    private var formError = ""

    // create form
    private var consent = false
    /**
     * Made fresh by startNew() and sent unchanged by every submit of that form, so repeated taps
     * on Create carry one id.
     */
    private var requestId = ""
    /**
     * Decides which target section the form draws, which price priceKobo() reads and which target
     * submit() builds; priceKobo() and submit() treat any value other than airtime, data or cable
     * as the jara case.
     */
    private var service = "airtime" // airtime | data | cable | jara
    private var network = "MTN"
    private var phone = ""
    private var amountText = ""
    /**
     * plansFor names the network the loaded plans belong to; renderDataPlans() starts a new load
     * whenever it differs from network and plansBusy is false. planId, planLabel and planPriceKobo
     * hold the chosen plan, with the price already in kobo.
     */
    private var plans: List<JSONObject> = emptyList()
    private var plansBusy = false
    private var plansFor = ""
    private var planId = ""
    private var planLabel = ""
    private var planPriceKobo = 0L
    /**
     * Same pattern as the data plans: packagesFor names the provider the packages were loaded for,
     * and serviceCode, packageLabel and packagePriceKobo hold the chosen package. Choosing another
     * provider clears that choice.
     */
    private var cableProvider = "DSTV"
    private var packages: List<JSONObject> = emptyList()
    private var packagesBusy = false
    private var packagesFor = ""
    private var serviceCode = ""
    private var packageLabel = ""
    private var packagePriceKobo = 0L
    /**
     * decoderNote is the line under the Check button, set from the reply of checkDecoder();
     * customerName may be filled by that check or typed by hand.
     */
    private var decoder = ""
    private var customerName = ""
    private var decoderNote = ""
    /**
     * jaraLoaded turns true after the first catalogue reply, successful or not, so the catalogue
     * is fetched at most once per screen. jaraEnabled comes from that reply and is false when
     * there is no body. needsEmail follows the chosen item and decides whether the email box is
     * drawn and sent.
     */
    private var jaraItems: List<JSONObject> = emptyList()
    private var jaraBusy = false
    private var jaraLoaded = false
    private var jaraEnabled = true
    private var listingId = ""
    private var listingLabel = ""
    private var listingPriceKobo = 0L
    private var needsEmail = false
    private var jaraEmail = ""

    // Cycle of the chosen Jara item. One-time and custom items are bought
    // again as a new purchase on every run, so the form warns about them.
    private var jaraCycle = ""
    /**
     * Together these make the schedule object that submit() sends; weekday runs from 1 for Monday
     * to 7 for Sunday, matching the chips in renderForm() and the day names in scheduleText().
     */
    private var freq = "daily" // hourly | daily | weekly | monthly
    private var intervalText = "1"
    private var weekday = 1
    private var monthDayText = "1"
    private var timeText = "09:00"
    private var startToday = true
    private var endsText = "" // blank = until paused
    private var capText = ""
    private var dayCapText = ""
    private var pin = ""

    // Typed fields survive a re-render: their text is copied into the state
    // vars by saveFields() before the page is rebuilt.
    private val fields = HashMap<String, EditText>()

    /**
     * Order matters: newPage() must exist before render() draws into page, and render() shows the
     * loading state before loadList() starts the request whose reply re-renders the list.
     */
    fun create(): View {
        val p = newPage()
        render()
        loadList()
        return p
    }

    // ---- helpers ------------------------------------------------------------

    private fun jlist(a: JSONArray?): List<JSONObject> {
        // A null array gives an empty list, and entries that are not objects are skipped, so
        // callers never meet a null item.
        val out = ArrayList<JSONObject>()
        if (a == null) return out
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    /** First of the given keys that carries a usable value, or "". */
    private fun pick(o: JSONObject, vararg keys: String): String {
        // optString can hand back the literal text "null" for a JSON null, so that text is skipped
        // too; for example {"code":"null","id":"12"} with keys code then id gives "12".
        for (k in keys) {
            val s = o.optString(k, "")
            if (s.isNotBlank() && s != "null") return s
        }
        return ""
    }

    /** Naira string to kobo. Bad input becomes 0. */
    private fun koboOf(naira: String): Long {
        // Commas are stripped before parsing, so "1,250.50" gives 125050; Math.round removes the
        // floating-point error of v * 100, and blank or non-numeric text gives 0.
        val v = naira.replace(",", "").trim().toDoubleOrNull() ?: return 0L
        return Math.round(v * 100.0)
    }

    /** Naira string to a kobo Long, or null when it is not a positive number. */
    private fun nairaToKobo(naira: String): Long? {
        // Unlike koboOf, blank, unparseable, zero and negative inputs all give null, which lets
        // submit() tell a typed bad limit from a good one; "250" gives 25000.
        val s = naira.replace(",", "").trim()
        if (s.isEmpty()) return null
        val v = s.toDoubleOrNull() ?: return null
        if (v <= 0) return null
        return Math.round(v * 100.0)
    }

    /** Today plus a number of days ahead, in the Lagos calendar. */
    private fun lagosDate(plusDays: Int): String {
        // Both the calendar and the formatter use the Lagos zone, so the date rolls over at Lagos
        // midnight whatever zone the phone is set to. plusDays 0 is today and 1 is tomorrow;
        // submit() and friendlyWhen() rely on both.
        val tz = TimeZone.getTimeZone("Africa/Lagos")
        val cal = Calendar.getInstance(tz)
        cal.add(Calendar.DAY_OF_YEAR, plusDays)
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        f.timeZone = tz
        return f.format(cal.time)
    }

    private fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    // ---- widgets ------------------------------------------------------------

    private fun card(): LinearLayout {
        val c = LinearLayout(context)
        c.orientation = LinearLayout.VERTICAL
        c.background = box(Color.WHITE, 16, BORDER)
        c.setPadding(dp(14), dp(14), dp(14), dp(14))
        return c
    }

    private fun textBox(key: String, hint: String, type: Int, maxLen: Int, value: String): EditText {
        // The box is registered in fields under key so saveFields() can copy its text back; a
        // later box with the same key replaces the earlier entry, which lets airtime, data and
        // cable all use "phone" because only one of those sections is drawn at a time.
        val e = EditText(context)
        e.hint = hint
        e.inputType = type
        e.setText(value)
        e.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        e.setTextColor(INK)
        e.setHintTextColor(MUTED)
        e.textSize = 16f
        e.background = box(Color.WHITE, 12, BORDER)
        e.setPadding(dp(14), dp(12), dp(14), dp(12))
        fields[key] = e
        return e
    }

    /** A horizontally scrolling row of choice chips, one selected, no wrapping. */
    private fun choice(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit): View {
        // Each chip saves the typed fields before calling onPick, because the onPick handlers call
        // render(), which throws the current text boxes away. A chip is marked only when its value
        // equals selected exactly.
        val hs = HorizontalScrollView(context)
        hs.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        options.forEach { (value, label) ->
            val on = value == selected
            val v = tv(label, 14f, if (on) Color.WHITE else INK, bold = true)
            v.background = box(if (on) ORANGE else Color.WHITE, 20, if (on) ORANGE else BORDER)
            v.setPadding(dp(14), dp(9), dp(14), dp(9))
            v.setOnClickListener { saveFields(); onPick(value) }
            row.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })
        }
        hs.addView(row)
        return hs
    }

    /** A tappable row with a title, a subtitle and a price. */
    private fun optionRow(title: String, sub: String, price: String, on: Boolean, onTap: () -> Unit): View {
        // The weight-1 text column takes the free width so the price stays at the right edge. A
        // tap also saves typed fields first, for the same reason as in choice().
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = box(if (on) tint(ORANGE, 30) else Color.WHITE, 12, if (on) ORANGE else BORDER)
        row.setPadding(dp(12), dp(10), dp(12), dp(10))
        val text = LinearLayout(context)
        text.orientation = LinearLayout.VERTICAL
        text.addView(tv(title, 15f, INK, bold = true))
        if (sub.isNotBlank()) text.addView(tv(sub, 12f, MUTED))
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(tv(price, 14f, INK, bold = true))
        row.setOnClickListener { saveFields(); onTap() }
        return row
    }

    /**
     * Unlike choice() and optionRow(), this does not call saveFields() before onTap.
     */
    private fun smallBtn(label: String, fg: Int, onTap: () -> Unit) = tv(label, 13f, fg, bold = true).apply {
        background = box(Color.WHITE, 10, fg)
        setPadding(dp(12), dp(7), dp(12), dp(7))
        setOnClickListener { onTap() }
    }

    // ---- shared ---------------------------------------------------------------

    /**
     * Copies everything still sitting in the form fields into the state var
     * each one names, so a re-render does not lose what was typed.
     */
    private fun saveFields() {
        // Text is trimmed before it is stored. Keys without a branch here are ignored, so a new
        // textBox key needs a matching branch or its text is lost on the next render.
        for ((key, e) in fields) {
            val text = e.text.toString().trim()
            when (key) {
                "phone" -> phone = text
                "amount" -> amountText = text
                "daycap" -> dayCapText = text
                "monthday" -> monthDayText = text
                "cap" -> capText = text
                "pin" -> pin = text
                "ends" -> endsText = text
                "time" -> timeText = text
                "cname" -> customerName = text
                "email" -> jaraEmail = text
                "interval" -> intervalText = text
                "decoder" -> decoder = text
            }
        }
    }

    /** Asks for the 4-digit PIN in a dialog and hands the trimmed input to onOk. */
    private fun askPin(title: String, onOk: (String) -> Unit) {
        // The box limits input to 4 characters, but the result is not checked here; the server's
        // reply decides whether it is accepted.
        val pinBox = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "4-digit PIN"
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(pinBox)
            .setPositiveButton("Confirm") { _, _ ->
                onOk(pinBox.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Server error code to the sentence a customer needs. */
    private fun errorText(r: Pair<Int, JSONObject?>): String {
        // Code 0 means the request never reached the server.
        if (r.first == 0) return "No connection. Check your network and try again."
        // A missing body or a missing "error" field both give an empty code, which falls through
        // to the else branch.
        val code = r.second?.optString("error", "") ?: ""
        return when (code) {
            "incorrect_pin" -> "Wrong PIN."
            "pin_not_set" -> "Set your transaction PIN first."
            "pin_locked" -> "Too many wrong PIN tries. Try again in 15 minutes."
            "invalid_pin_format" -> "Enter your 4-digit PIN."
            "consent_required" -> "Please tick the agreement box."
            "invalid_service_code" -> "Choose a TV package."
            "invalid_customer_name" -> "Enter the name on the decoder."
            "invalid_decoder_number" -> "Check the decoder number."
            "invalid_provider" -> "Choose a TV provider."
            "invalid_phone" -> "Check the phone number."
            "invalid_network" -> "Choose a network."
            "invalid_amount" -> "Airtime must be between 50 and 50,000 naira."
            "invalid_plan" -> "Choose a data plan."
            "invalid_listing" -> "Choose a subscription."
            "hourly_not_available" -> "Hourly is not available right now."
            "cap_below_amount" -> "The limit per renewal must be at least the airtime amount."
            "purchase_cap_exceeds_daily" -> "The daily limit cannot be lower than the limit per renewal."
            "invalid_purchase_cap", "invalid_daily_cap" -> "Check your spending limits (up to 50,000 naira)."
            "invalid_interval" -> "Check the repeat number."
            "invalid_weekday" -> "Choose a day of the week."
            "invalid_month_day" -> "Choose a day from 1 to 31."
            "invalid_time" -> "Use the time like 09:00 (24-hour)."
            "invalid_start_date" -> "The start date has passed."
            "invalid_end_count" -> "Stop-after must be a number from 1 to 1000."
            "too_many_renewals" -> "You have reached the limit of auto-renews."
            "feature_unavailable" -> "Auto-renew is not switched on for your account yet."
            "service_unavailable" -> "That service is not available right now."
            "not_changed" -> "Nothing changed. It may already be paused or cancelled."
            "not_paused" -> "That auto-renew is not paused."
            "schedule_ended" -> "That schedule has already ended."
            "start_in_past" -> "The start date has passed."
            "invalid_email" -> "Check the email address."
            else -> {
                // The server's own message wins, then a 401 status asks for a new login; otherwise
                // the raw code is shown in brackets, which reads "()" when no code was sent.
                val m = r.second?.optString("message", "") ?: ""
                when {
                    m.isNotBlank() -> m
                    r.first == 401 -> "Please log in again."
                    else -> "Could not complete this. ($code)"
                }
            }
        }
    }

    /** A plain-language line describing a renewal's schedule. */
    private fun scheduleText(r: JSONObject): String {
        // interval_n defaults to 1 and an unknown freq is shown as the raw word; for example freq
        // hourly with interval_n 3 and run_time 09:00 gives "Every 3 hours from 09:00".
        val freq = r.optString("freq")
        val every = r.optInt("interval_n", 1)
        val time = r.optString("run_time", "")
        val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        return when (freq) {
            "hourly" -> (if (every == 1) "Every hour from " else "Every $every hours from ") + time
            "weekly" -> {
                // weekday 1 to 7 maps to index 0 to 6, Monday to Sunday; any value outside that
                // range shows as Mon.
                val idx = r.optInt("weekday", 1) - 1
                val day = if (idx in days.indices) days[idx] else "Mon"
                (if (every == 1) "Every " else "Every $every weeks on ") + day + " at " + time
            }
            "monthly" -> {
                val dom = r.optInt("month_day", 1)
                (if (every == 1) "Day $dom of every month at " else "Day $dom every $every months at ") + time
            }
            "daily" -> (if (every == 1) "Every day at " else "Every $every days at ") + time
            else -> freq
        }
    }

    /** What the purchase is, in plain language, for a renewal card. */
    private fun serviceTitle(service: String, t: JSONObject): String = when (service) {
        "airtime" -> "Airtime ${money(t.optString("amount", "0").toLongOrNull() ?: 0L)} · " +
            "${t.optString("network")} · ${t.optString("phone")}"
        "data" -> "Data · ${t.optString("phone")}"
        "jara" -> "Jara subscription"
        "cable" -> "${t.optString("provider")} · decoder ...${t.optString("decoder").takeLast(4)}"
        else -> service
    }

    /**
     * Unknown statuses are shown as the raw word.
     */
    private fun statusText(s: String) = when (s) {
        "active" -> "Active"
        "paused" -> "Paused"
        "cancelled" -> "Cancelled"
        "completed" -> "Finished"
        else -> s
    }

    /**
     * Only active and paused get their own colours; cancelled, completed and anything else share
     * MUTED, which also tints the card's icon.
     */
    private fun statusColor(s: String) = when (s) {
        "active" -> GREEN
        "paused" -> AMBER
        else -> MUTED
    }

    /** The outcome of a run, as a short customer sentence. */
    private fun runText(state: String, reason: String): String {
        // created and claimed read the same to the customer, and an unknown state is shown as the
        // raw word.
        val word = when (state) {
            "successful" -> "done"
            "failed" -> "did not go through"
            "retry" -> "will try again"
            "missed" -> "missed"
            "cancelled" -> "cancelled"
            "confirming" -> "checking the result"
            "created" -> "waiting to run"
            "claimed" -> "waiting to run"
            else -> state
        }
        // Only the listed reasons add a bracketed note, so runText("failed",
        // "insufficient_balance") gives "did not go through (wallet balance too low)" and an
        // unknown reason adds nothing.
        val why = when (reason) {
            "insufficient_balance" -> " (wallet balance too low)"
            "price_above_cap" -> " (price above your limit)"
            "daily_cap_reached" -> " (daily limit reached)"
            "pin_locked" -> " (PIN was locked)"
            "retry_window_over" -> " (could not complete in time)"
            "needs_review" -> " (we are checking it)"
            else -> ""
        }
        return word + why
    }

    // ---- render ---------------------------------------------------------------

    private fun render() {
        // Every render rebuilds the page from the state fields alone, so anything typed must
        // already be in those fields; tap handlers that re-render run saveFields() first.
        page.removeAllViews()
        // The old EditTexts are thrown away with the page.
        fields.clear()
        // From the list, back leaves the screen; from the form it saves the typed fields and
        // returns to the list, so those values are still in the state fields when a form is opened
        // again.
        header("Auto-renew") {
            if (mode == "list") onBack() else { saveFields(); mode = "list"; render() }
        }
        when (mode) {
            "new" -> renderForm()
            else -> renderList()
        }
    }

    /**
     * A stored "YYYY-MM-DD HH:MM..." date as "Today 09:00", "Tomorrow 09:00"
     * or "Mon 3 Jun 09:00", read on the Lagos calendar.
     */
    private fun friendlyWhen(raw: String): String {
        // The date is the first 10 characters and the clock the 5 after the separator at index 10;
        // when either comes out short, the raw text is cut to 16 characters and returned as is.
        val date = raw.take(10)
        val clock = raw.drop(11).take(5)
        if (date.length != 10 || clock.length != 5) return raw.take(16)
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        f.timeZone = TimeZone.getTimeZone("Africa/Lagos")
        // Today and tomorrow are compared as Lagos date strings, in the same format lagosDate()
        // writes.
        val today = lagosDate(0)
        val tomorrow = lagosDate(1)
        return when (date) {
            today -> "Today $clock"
            tomorrow -> "Tomorrow $clock"
            else -> try {
                // Locale.ENGLISH keeps day and month names in English whatever the phone language;
                // a date that will not parse falls back to the plain date and clock.
                val out = SimpleDateFormat("EEE d MMM", Locale.ENGLISH).apply {
                    timeZone = TimeZone.getTimeZone("Africa/Lagos")
                }
                "${out.format(f.parse(date)!!)} $clock"
            } catch (e: Exception) {
                "$date $clock"
            }
        }
    }

    private fun svcIcon(svc: String) = when (svc) {
        "airtime" -> "\uD83D\uDCF1" // phone
        "data" -> "\uD83D\uDCF6" // antenna bars
        "jara" -> "\uD83C\uDF81" // gift
        "cable" -> "\uD83D\uDCFA" // television
        else -> "\uD83D\uDD01" // repeat
    }

    private fun svcName(svc: String) = when (svc) {
        "airtime" -> "Airtime"
        "data" -> "Data"
        "jara" -> "Jara"
        "cable" -> "Cable TV"
        else -> svc
    }

    /**
     * A JSON null read through optString can come back as the text "null", so that counts as no
     * next run.
     */
    private fun hasNext(r: JSONObject): Boolean {
        val s = r.optString("next_run_at", "")
        return s.isNotBlank() && s != "null"
    }

    /**
     * Opens the create form already pointed at a common case. Nothing is
     * created. weekday and monthDayText are reset so a value left over from
     * an earlier form does not carry into the starter.
     */
    private fun quickStart(svc: String, f: String) {
        // startNew() switches to the form with a new request id and clears consent, PIN and
        // limits; the service and frequency are then overwritten and the form drawn again. Other
        // values such as a phone number are not cleared here.
        startNew()
        service = svc
        freq = f
        if (f == "weekly") weekday = 1
        if (f == "monthly") monthDayText = "1"
        render()
    }

    private fun renderEmpty() {
        // This card is always drawn for an empty list; the starters below follow only for accounts
        // with auto-renew switched on.
        val c = card()
        c.addView(tv("Nothing set up yet", 17f, INK, bold = true))
        c.addView(
            tv(
                "Pick a starter below or tap New auto-renew. You confirm with " +
                    "your PIN once, then Renvio does the rest.",
                13f, MUTED
            ), lp(4, 4)
        )
        page.addView(c, lp(8, 6))
        // Starters are only offered when the account can use auto-renew.
        if (!enabled) return
        page.addView(tv("Quick start", 13f, MUTED, bold = true), lp(10, 2))
        page.addView(
            optionRow("Weekly airtime", "Top up a line every Monday", "\uD83D\uDCF1",
                on = false) { quickStart("airtime", "weekly") }, lp(4, 4)
        )
        page.addView(
            optionRow("Monthly data", "Same plan, once a month", "\uD83D\uDCF6",
                on = false) { quickStart("data", "monthly") }, lp(4, 4)
        )
        page.addView(
            optionRow("Monthly cable TV", "Never miss a renewal day", "\uD83D\uDCFA",
                on = false) { quickStart("cable", "monthly") }, lp(4, 4)
        )
    }

    /**
     * How many renewals are running, how many are paused, and the soonest
     * next run among the running ones. Counted from the list already loaded.
     */
    private fun summaryStrip(): View {
        // next_run_at strings in the "YYYY-MM-DD HH:MM" form sort as text in time order, so
        // minByOrNull on the string finds the soonest run; only active rows with a usable
        // next_run_at take part.
        val running = renewals.filter { it.optString("status") == "active" }
        val paused = renewals.count { it.optString("status") == "paused" }
        val next = running.filter { hasNext(it) }
            .minByOrNull { it.optString("next_run_at") }
        val c = card()
        val strip = LinearLayout(context)
        strip.orientation = LinearLayout.HORIZONTAL
        fun cell(value: String, size: Float, lbl: String, color: Int, weight: Float) {
            val w = LinearLayout(context)
            w.orientation = LinearLayout.VERTICAL
            w.addView(tv(value, size, color, bold = true))
            w.addView(tv(lbl, 12f, MUTED))
            strip.addView(w, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight))
        }
        // Running and Paused take one share of width each and the next-run cell takes two, so the
        // strip splits 1:1:2.
        cell(running.size.toString(), 22f, "Running", GREEN, 1f)
        cell(paused.toString(), 22f, "Paused",
            if (paused > 0) AMBER else MUTED, 1f)
        // With no due run, the last cell says nothing is running when no renewal is active, and
        // nothing due otherwise.
        if (next != null) {
            val w = LinearLayout(context)
            w.orientation = LinearLayout.VERTICAL
            w.addView(tv(friendlyWhen(next.optString("next_run_at")),
                15f, INK, bold = true))
            w.addView(tv("Next: ${svcName(next.optString("service"))}", 12f, MUTED))
            strip.addView(w, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
        } else {
            val w = LinearLayout(context)
            w.orientation = LinearLayout.VERTICAL
            w.addView(tv("-", 15f, MUTED, bold = true))
            w.addView(tv(if (running.isEmpty())
                "Nothing running. Start one above." else "Nothing due", 12f, MUTED))
            strip.addView(w, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
        }
        c.addView(strip)
        return c
    }

    // ---- list -----------------------------------------------------------------

    private fun renderList() {
        // The checks run in order: loading, then a load error with a retry button, then the
        // switched-off notice or the New button, then the empty state; only a loaded, non-empty
        // list reaches the summary and the grouped cards.
        hero("Set it once",
            "Renvio buys it for you on your schedule, from your wallet. " +
                "Pause or cancel any time.")
        if (loading) {
            page.addView(tv("Loading...", 14f, MUTED), lp(12, 0))
            return
        }
        if (loadError.isNotEmpty()) {
            page.addView(tv(loadError, 14f, RED), lp(8, 8))
            page.addView(button("Try again", false) { loadList() }, lp(4, 8))
            return
        }
        if (!enabled) {
            page.addView(
                tv(
                    "Auto-renew is not switched on for your account yet.",
                    14f, AMBER, bold = true
                ), lp(8, 8)
            )
        } else {
            page.addView(button("+ New auto-renew", true) { startNew() }, lp(8, 12))
        }
        if (renewals.isEmpty()) {
            renderEmpty()
            return
        }
        page.addView(summaryStrip(), lp(6, 6))
        // Grouped as running, paused, and everything else as ended.
        val running = renewals.filter { it.optString("status") == "active" }
        // Any status other than active or paused, unknown ones included, lands in Ended, so every
        // renewal is drawn exactly once.
        val paused = renewals.filter { it.optString("status") == "paused" }
        val ended = renewals.filter {
            val s = it.optString("status"); s != "active" && s != "paused"
        }
        if (running.isNotEmpty()) {
            page.addView(tv("Running", 13f, MUTED, bold = true), lp(10, 2))
            running.forEach { page.addView(renewalCard(it), lp(4, 6)) }
        }
        if (paused.isNotEmpty()) {
            page.addView(tv("Paused", 13f, MUTED, bold = true), lp(10, 2))
            paused.forEach { page.addView(renewalCard(it), lp(4, 6)) }
        }
        if (ended.isNotEmpty()) {
            page.addView(tv("Ended", 13f, MUTED, bold = true), lp(10, 2))
            ended.forEach { page.addView(renewalCard(it), lp(4, 6)) }
        }
    }

    /**
     * target falls back to an empty object so serviceTitle() reads missing fields as blanks.
     */
    private fun renewalCard(r: JSONObject): View {
        val c = card()
        val svc = r.optString("service")
        val target = r.optJSONObject("target") ?: JSONObject()
        val status = r.optString("status")
        val sc = statusColor(status)

        // Service icon tinted with the status colour, then titles and a status pill.
        val top = LinearLayout(context)
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        val icon = tv(svcIcon(svc), 20f, INK).apply {
            gravity = Gravity.CENTER
            background = box(tint(sc, 30), 22, tint(sc, 30))
        }
        top.addView(icon, LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(12) })
        val titles = LinearLayout(context)
        titles.orientation = LinearLayout.VERTICAL
        titles.addView(tv(serviceTitle(svc, target), 16f, INK, bold = true))
        titles.addView(tv(scheduleText(r), 13f, MUTED))
        top.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(pill(statusText(status), sc))
        c.addView(top)

        // The next-run line is drawn only for active renewals that have a usable next_run_at.
        if (status == "active" && hasNext(r)) {
            val next = r.optString("next_run_at")
            c.addView(tv("Next: " + friendlyWhen(next), 14f, INK, bold = true), lp(8, 0))
        }

        // ends_after_runs 0 means no stop count and hides the progress line; with 5 and 2 runs
        // created an active card reads "2 of 5 renewals so far", and a completed one reads "All 5
        // renewals done".
        val ends = r.optInt("ends_after_runs", 0)
        val made = r.optInt("runs_created", 0)
        if (ends > 0) {
            val unit = if (ends == 1) "renewal" else "renewals"
            val line = if (status == "completed") {
                if (ends == 1) "1 renewal done" else "All $ends renewals done"
            } else {
                "$made of $ends $unit so far"
            }
            c.addView(tv(line, 13f, MUTED), lp(2, 0))
        }

        // What the most recent run did.
        val lastState = r.optString("last_state", "")
        // Green for successful, red for failed or missed, amber for every other state such as
        // retry or confirming.
        if (lastState.isNotBlank() && lastState != "null") {
            val lc = when (lastState) {
                "successful" -> GREEN
                "failed" -> RED
                "missed" -> RED
                else -> AMBER
            }
            val reason = r.optString("last_reason", "")
            c.addView(tv("Last: " + runText(lastState, reason), 13f, lc), lp(2, 0))
        }

        // The missed-runs warning is drawn only while the renewal is active.
        val misses = r.optInt("consecutive_misses", 0)
        if (status == "active" && misses > 0) {
            c.addView(
                tv(
                    "Missed $misses in a row. It pauses by itself after 3, so keep " +
                        "your wallet funded.",
                    12f, AMBER
                ), lp(2, 0)
            )
        }

        // Integer division drops any kobo, so a cap of 150050 kobo shows as 1500 naira.
        val capNaira = r.optLong("amount_cap_kobo", 0L) / 100L
        val dayCapNaira = r.optLong("daily_cap_kobo", 0L) / 100L
        c.addView(
            tv("Safety limit: ${money(capNaira)} per renewal, ${money(dayCapNaira)} per day",
                12f, MUTED), lp(4, 6)
        )

        // Buttons follow the status: active gets Pause and Cancel, paused gets Resume and Cancel,
        // completed and cancelled get Renew again, and every card gets History. Pause and cancel
        // send no PIN; resume asks for one.
        val id = r.optLong("id")
        val actions = LinearLayout(context)
        actions.orientation = LinearLayout.HORIZONTAL
        fun show(b: TextView) = actions.addView(b, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = dp(8) })
        if (status == "active") show(smallBtn("Pause", AMBER) { act(id, "pause", null) })
        if (status == "paused") show(smallBtn("Resume", GREEN) {
            // Resuming asks for the PIN.
            askPin("Enter your PIN to resume") { p -> act(id, "resume", p) }
        })
        if (status == "active" || status == "paused")
            show(smallBtn("Cancel", RED) { confirmCancel(id) })
        // A finished or cancelled schedule can be set up again, pre-filled.
        if (status == "completed" || status == "cancelled")
            show(smallBtn("Renew again", ORANGE) { renewAgain(r) })
        show(smallBtn("History", INK) { showRuns(id) })
        c.addView(actions)
        return c
    }

    /**
     * Opens the create form pre-filled from an existing renewal: the service,
     * the target, the schedule, the stop-after count and both spending limits.
     * Data plans and cable packages are picked again so today's price is used.
     *
     * startNew() first, so nothing from an earlier attempt (a PIN, a consent
     * tick, an old error) rides along into the copy.
     */
    private fun renewAgain(r: JSONObject) {
        // Values are copied after startNew() because startNew() clears the limits, consent and
        // PIN; startNew() also renders once, and the render at the end draws the copied values.
        val svc = r.optString("service")
        val target = r.optJSONObject("target") ?: JSONObject()
        startNew()
        service = svc
        // Hourly falls back to daily when it is not offered right now.
        freq = r.optString("freq", "daily")
        // hourlyAllowed is the value from the last list reply.
        if (freq == "hourly" && !hourlyAllowed) freq = "daily"
        // Stored numbers are forced into the ranges the form expects: interval at least 1, weekday
        // 1 to 7, day of month 1 to 31.
        intervalText = maxOf(r.optInt("interval_n", 1), 1).toString()
        weekday = r.optInt("weekday", 1).coerceIn(1, 7)
        monthDayText = r.optInt("month_day", 1).coerceIn(1, 31).toString()
        // Only a full HH:MM value replaces the current time text; a shorter run_time leaves it as
        // it was.
        val t = r.optString("run_time", "09:00").take(5)
        if (t.length == 5) timeText = t
        // The copy starts tomorrow rather than today.
        startToday = false
        val ends = r.optInt("ends_after_runs", 0)
        endsText = if (ends > 0) ends.toString() else ""
        // Stored limits are kobo and become whole naira for the text boxes, dropping any kobo; a
        // zero limit leaves the box blank so submit() falls back to the default.
        val capNaira = r.optLong("amount_cap_kobo", 0L) / 100L
        val dayCapNaira = r.optLong("daily_cap_kobo", 0L) / 100L
        capText = if (capNaira > 0L) capNaira.toString() else ""
        dayCapText = if (dayCapNaira > 0L) dayCapNaira.toString() else ""
        when (svc) {
            "airtime" -> {
                network = target.optString("network", "MTN").ifBlank { "MTN" }
                phone = target.optString("phone", "")
                amountText = target.optString("amount", "")
            }
            "data" -> {
                network = target.optString("network", "MTN").ifBlank { "MTN" }
                phone = target.optString("phone", "")
                // Clearing plansFor makes renderDataPlans() fetch plans again on the next render,
                // and clearing planId forces a fresh choice.
                plansFor = ""
                planId = ""
                planLabel = ""
                planPriceKobo = 0L
                toast("Pick the plan again so today's price is used.")
            }
            "cable" -> {
                cableProvider = target.optString("provider", "DSTV").ifBlank { "DSTV" }
                decoder = target.optString("decoder", "")
                phone = target.optString("phone", "")
                customerName = target.optString("customer_name", "")
                // Clearing packagesFor makes renderCable() fetch packages again, and a blank
                // serviceCode stops submit() until a package is chosen.
                serviceCode = ""
                packagesFor = ""
                packageLabel = ""
                packagePriceKobo = 0L
                toast("Pick the package again so today's price is used.")
            }
        }
        // Consent and PIN are always given again.
        consent = false
        pin = ""
        render()
    }

    /** A Jara item's cycle word as a customer reads it. */
    private fun cycleText(c: String): String = when (c) {
        "one_time" -> "One-time item"
        "custom" -> "Custom item"
        "" -> ""
        else -> c.replace("_", " ").replaceFirstChar { it.uppercase() }
    }

    /**
     * Only the positive button sends the cancel request; Keep it just closes the dialog.
     */
    private fun confirmCancel(id: Long) {
        AlertDialog.Builder(context)
            .setTitle("Cancel this auto-renew?")
            .setMessage("A purchase that already started may still finish.")
            .setPositiveButton("Cancel it") { _, _ -> act(id, "cancel", null) }
            .setNegativeButton("Keep it", null)
            .show()
    }

    // ---- create form ------------------------------------------------------------

    private fun startNew() {
        // Only the request id, error, consent, PIN and both limits are reset; the service, target,
        // schedule fields and loaded lists carry over from the last form.
        mode = "new"
        // The "ar-" prefix plus a random UUID gives one id per opened form, reused by every submit
        // until the form is opened again.
        requestId = "ar-" + UUID.randomUUID().toString()
        formError = ""
        consent = false
        pin = ""
        capText = ""
        dayCapText = ""
        render()
    }

    /**
     * The form draws top to bottom: service, target, timing, limits, consent, PIN, error and
     * Create. Every chip tap ends in render(), so the sections drawn always follow the current
     * service and freq.
     */
    private fun renderForm() {
        hero("New auto-renew",
            "Renvio buys this for you on your schedule. Your PIN is asked once, now.")

        label("WHAT TO RENEW")
        page.addView(choice(listOf(
            "airtime" to "Airtime", "data" to "Data",
            "cable" to "Cable TV", "jara" to "Jara"
        ), service) {
            // formError is cleared so an error about one service does not stay on screen after
            // switching.
            service = it; formError = ""; render()
        }, lp(0, 6))

        // ---- target ----
        val nets = listOf("MTN" to "MTN", "AIRTEL" to "Airtel", "GLO" to "Glo", "9MOBILE" to "9mobile")
        if (service == "airtime" || service == "data") {
            label("NETWORK")
            // A new network clears the chosen plan, because plan ids belong to one network's list;
            // the next render then loads that network's plans.
            page.addView(choice(nets, network) { network = it; planId = ""; planLabel = ""; planPriceKobo = 0L; render() }, lp(0, 6))
            label("PHONE NUMBER")
            page.addView(textBox("phone", "08012345678", InputType.TYPE_CLASS_PHONE, 14, phone), lp(0, 4))
        }
        if (service == "airtime") {
            label("AMOUNT (NAIRA)")
            page.addView(textBox("amount", "e.g. 500", InputType.TYPE_CLASS_NUMBER, 6, amountText), lp(0, 4))
        }
        if (service == "data") renderDataPlans()
        if (service == "cable") renderCable()
        if (service == "jara") renderJara()

        // ---- timing ----
        label("HOW OFTEN")
        // Hourly is offered only when the last list reply allowed it.
        val freqs = ArrayList<Pair<String, String>>()
        if (hourlyAllowed) freqs.add("hourly" to "Hourly")
        freqs.add("daily" to "Daily"); freqs.add("weekly" to "Weekly"); freqs.add("monthly" to "Monthly")
        page.addView(choice(freqs, freq) { freq = it; render() }, lp(0, 6))

        // The unit in the repeat label follows the frequency.
        fun freqUnit(f: String) = when (f) {
            "weekly" -> "weeks"
            "monthly" -> "months"
            "hourly" -> "hours"
            else -> "days"
        }
        // For freq weekly this gives "REPEAT EVERY HOW MANY WEEKS".
        val repeatLabel = ("REPEAT EVERY HOW MANY " + freqUnit(freq)).uppercase(Locale.US)
        label(repeatLabel)
        page.addView(textBox("interval", "1", InputType.TYPE_CLASS_NUMBER, 2, intervalText), lp(0, 4))
        if (freq == "weekly") {
            label("DAY OF THE WEEK")
            val weekValues = listOf(
                "1" to "Mon", "2" to "Tue", "3" to "Wed", "4" to "Thu",
                "5" to "Fri", "6" to "Sat", "7" to "Sun"
            )
            // Chip values are the day numbers as text, so the tapped value parses straight back
            // into weekday.
            page.addView(
                choice(weekValues, weekday.toString()) { day ->
                    weekday = day.toInt()
                    render()
                },
                lp(0, 6)
            )
        }
        if (freq == "monthly") {
            label("DAY OF THE MONTH (1 TO 31)")
            page.addView(textBox("monthday", "1", InputType.TYPE_CLASS_NUMBER, 2, monthDayText), lp(0, 4))
        }
        // For hourly schedules this is the time of the first run; for the others it is the daily
        // run time.
        label(if (freq == "hourly") "FIRST RUN TIME (24-HOUR, LAGOS)" else "TIME OF DAY (24-HOUR, LAGOS)")
        page.addView(textBox("time", "09:00", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME, 5, timeText), lp(0, 4))

        // The first run is today or tomorrow.
        label("START")
        // startToday picks which Lagos date submit() sends as start_date.
        page.addView(choice(listOf("today" to "Today", "tomorrow" to "Tomorrow"),
            if (startToday) "today" else "tomorrow") { startToday = it == "today"; render() }, lp(0, 6))

        label("STOP AFTER THIS MANY RUNS (OPTIONAL)")
        page.addView(textBox("ends", "Leave empty to keep going", InputType.TYPE_CLASS_NUMBER, 4, endsText), lp(0, 4))

        // ---- safety limits ----
        // Blank limits fall back to the defaults shown in the hints.
        label("SPENDING LIMITS (NAIRA, OPTIONAL)")
        // Both defaults follow the current choice, so the hints change as an amount, plan, package
        // or listing is picked. defaultCap() adds 20% and rounds up with integer maths: a 500
        // naira amount is 50000 kobo, and (50000 × 12 + 9) / 10 gives 60000 kobo, shown as 600
        // naira.
        val defCap = defaultCap()
        val defDayCap = defaultDayCap()
        // A zero default means nothing priced is chosen yet, so the hint asks for a choice instead
        // of showing a default.
        val capHint = if (defCap > 0) "Per renewal. Default ${money(defCap / 100)}" else "Per renewal. Pick what to renew first"
        val dayHint = if (defDayCap > 0) "Per day. Default ${money(defDayCap / 100)}" else "Per day"
        page.addView(textBox("cap", capHint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 9, capText), lp(0, 4))
        page.addView(textBox("daycap", dayHint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 9, dayCapText), lp(6, 4))
        page.addView(tv("Renvio will never spend more than these limits.", 12f, MUTED), lp(2, 8))

        // A tappable text row acts as the consent checkbox.
        val box = tv(if (consent) "\u2611  I agree that Renvio may buy this automatically from my wallet on this schedule, up to the limits above. I can pause or cancel at any time." else "\u2610  I agree that Renvio may buy this automatically from my wallet on this schedule, up to the limits above. I can pause or cancel at any time.", 14f, INK)
        // Typed fields are saved before the toggle because the re-render rebuilds every box.
        box.setOnClickListener { saveFields(); consent = !consent; render() }
        page.addView(box, lp(8, 8))

        label("YOUR TRANSACTION PIN")
        // The box is refilled from pin on every render, so the PIN survives re-renders until a
        // successful submit or startNew() clears it.
        page.addView(textBox("pin", "4-digit PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, pin), lp(0, 8))

        if (formError.isNotEmpty()) page.addView(tv(formError, 14f, RED, bold = true), lp(0, 8))
        page.addView(
            button(if (busy) "Please wait..." else "Create auto-renew", true) {
                if (!busy) submit()
            }, lp(6, 0)
        )
    }

    private fun renderDataPlans() {
        label("DATA PLAN")
        // Loading starts from inside rendering: the first render after a network change calls
        // loadPlans(), draws the loading line, and loadPlans() renders again when its reply
        // arrives.
        if (plansFor != network && !plansBusy) loadPlans(network)
        if (plansBusy) { page.addView(tv("Loading plans...", 14f, MUTED), lp(0, 4)); return }
        if (plans.isEmpty()) { page.addView(tv("No plans found for this network right now.", 14f, MUTED), lp(0, 4)); return }
        // At most 80 plans are drawn.
        for (p in plans.take(80)) {
            val pid = p.optString("plan_id")
            val name = p.optString("name")
            val size = p.optString("size") + " \u00B7 " + p.optString("validity")
            // The plan's price is in naira.
            val priceKobo = koboOf(p.optString("price"))
            // money() gets whole naira here, so kobo are dropped from the shown price but kept in
            // planPriceKobo.
            page.addView(optionRow(name, size, money(priceKobo / 100L), planId == pid) {
                planId = pid; planLabel = name; planPriceKobo = priceKobo; render()
            }, lp(0, 6))
        }
    }

    private fun renderCable() {
        label("TV PROVIDER")
        // A new provider clears the chosen package, since service codes belong to one provider's
        // list.
        page.addView(choice(listOf("DSTV" to "DStv", "GOTV" to "GOtv", "STARTIMES" to "StarTimes"),
            cableProvider) { cableProvider = it; serviceCode = ""; packageLabel = ""; packagePriceKobo = 0L; render() }, lp(0, 6))

        label("PACKAGE")
        if (packagesFor != cableProvider && !packagesBusy) loadPackages(cableProvider)
        if (packagesBusy) {
            page.addView(tv("Loading packages...", 14f, MUTED), lp(0, 4))
        } else if (packages.isEmpty()) {
            page.addView(tv("Could not load packages right now.", 14f, MUTED), lp(0, 4))
        } else {
            for (pkg in packages.take(80)) {
                // Packages may spell their code, name and price in several ways.
                val code = pick(pkg, "service_code", "code", "id", "package_code")
                val name = pick(pkg, "name", "package_name", "title", "label", "description")
                val priceKobo = koboOf(pick(pkg, "price", "amount", "selling_price"))
                page.addView(optionRow(name.ifBlank { code }, "",
                    if (priceKobo > 0) money(priceKobo / 100L) else "",
                    serviceCode == code && code.isNotBlank()) {
                    serviceCode = code; packageLabel = name; packagePriceKobo = priceKobo; render()
                }, lp(0, 6))
            }
        }

        label("DECODER / SMARTCARD NUMBER")
        page.addView(textBox("decoder", "Decoder number", InputType.TYPE_CLASS_NUMBER, 20, decoder), lp(0, 4))
        // The check needs a chosen package and a decoder number, which checkDecoder() tests before
        // calling.
        page.addView(button("Check decoder name", false) { checkDecoder() }, lp(6, 4))
        if (decoderNote.isNotBlank()) page.addView(tv(decoderNote, 13f, MUTED), lp(0, 4))

        label("NAME ON THE DECODER")
        page.addView(textBox("cname", "Name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, customerName), lp(0, 4))

        label("PHONE NUMBER")
        page.addView(textBox("phone", "08012345678", InputType.TYPE_CLASS_PHONE, 14, phone), lp(0, 4))
    }

    private fun renderJara() {
        label("SUBSCRIPTION")
        // The catalogue is fetched on the first render of this section only; jaraLoaded stays true
        // afterwards, so a failed or empty reply is not fetched again on this screen.
        if (!jaraLoaded && !jaraBusy) loadJara()
        if (jaraBusy) { page.addView(tv("Loading...", 14f, MUTED), lp(0, 4)); return }
        if (!jaraEnabled) { page.addView(tv("Renvio Jara is not available yet.", 14f, AMBER, bold = true), lp(0, 4)); return }
        if (jaraItems.isEmpty()) { page.addView(tv("Nothing available right now.", 14f, MUTED), lp(0, 4)); return }
        for (item in jaraItems.take(80)) {
            val lid = item.optString("id")
            val name = item.optString("name")
            val priceKobo = item.optLong("price_kobo", 0L)
            // in_stock defaults to true; out-of-stock items can still be picked and are only
            // marked in the subtitle.
            val inStock = item.optBoolean("in_stock", true)
            val cycle = cycleText(item.optString("cycle"))
            val needEmail = item.optBoolean("needs_email", false)
            val sub = (if (inStock) "" else "Out of stock \u00B7 ") + cycle
            page.addView(optionRow(name, sub, money(priceKobo / 100L), listingId == lid) {
                listingId = lid; listingLabel = name; listingPriceKobo = priceKobo
                needsEmail = needEmail; jaraCycle = item.optString("cycle"); render()
            }, lp(0, 6))
        }
        // One-time, custom or unknown cycles are bought again as a new purchase on every run.
        if (listingId.isNotBlank() && (jaraCycle == "one_time" || jaraCycle == "custom" || jaraCycle.isBlank())) {
            page.addView(
                tv(
                    "Heads up: this is a one-time item, not a subscription. Auto-renew " +
                        "will buy it again as a NEW purchase on every run. Set a " +
                        "schedule and spending limit you are happy with, or stop it " +
                        "after a few runs.",
                    13f, AMBER, bold = true
                ), lp(4, 6)
            )
        }
        // needsEmail is set when an item is picked, so the email box appears only after a choice.
        if (needsEmail) {
            label("EMAIL FOR THIS SUBSCRIPTION")
            page.addView(textBox("email", "you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 120, jaraEmail), lp(0, 4))
        }
    }

    /** Price of one purchase of the chosen item, in kobo. */
    private fun priceKobo(): Long = when (service) {
        "airtime" -> (amountText.toLongOrNull() ?: 0L) * 100L
        "data" -> planPriceKobo
        "cable" -> packagePriceKobo
        else -> listingPriceKobo
    }

    /** How many runs the schedule can make in a day. */
    private fun runsPerDay(): Long {
        // Only hourly schedules can run more than once a day. Every 5 gives 24 / 5 = 4 runs; every
        // 30 gives 0, raised to 1; blank text counts as 1 and gives 24; zero or negative text also
        // gives 24.
        if (freq != "hourly") return 1L
        val every = intervalText.toLongOrNull() ?: 1L
        return if (every >= 1L) (24L / every).coerceAtLeast(1L) else 24L
    }

    /** Default per-renewal limit: the price plus 20%, rounded up. */
    private fun defaultCap(): Long = (priceKobo() * 12L + 9L) / 10L

    /** Default daily limit: the per-renewal limit times runs per day, at most 50,000 naira. */
    private fun defaultDayCap(): Long = (defaultCap() * runsPerDay()).coerceAtMost(5000000L)

    /**
     * loading is set before the request so the list shows its loading line; render is skipped
     * while the form is open, so a reload never draws over the form.
     */
    private fun loadList() {
        loading = true
        loadError = ""
        if (mode == "list") render()
        thread {
            val r = call("POST", "customer-renewals.php", JSONObject().apply {
                put("action", "list")
            })
            ui {
                loading = false
                val b = r.second
                // Only a body with success true replaces the list and the flags; anything else
                // keeps them and shows the errorText() sentence with a retry button.
                if (b != null && b.optBoolean("success", false)) {
                    renewals = jlist(b.optJSONArray("renewals"))
                    enabled = b.optBoolean("enabled", false)
                    // hourly_allowed defaults to true when the reply leaves it out.
                    hourlyAllowed = b.optBoolean("hourly_allowed", true)
                } else {
                    loadError = errorText(r)
                }
                if (mode == "list") render()
            }
        }
    }

    /**
     * plansBusy stops renderDataPlans() from starting a second load while this one runs.
     */
    private fun loadPlans(net: String) {
        plansBusy = true
        thread {
            val r = call("GET", "data-plans.php?network=$net", null)
            ui {
                plansBusy = false
                // plansFor is recorded even when the reply failed, so a failed load shows the
                // no-plans message and is not tried again until the network changes.
                plansFor = net
                plans = jlist(r.second?.optJSONArray("plans"))
                // The form is re-rendered only if it is still open.
                if (mode == "new") render()
            }
        }
    }

    /**
     * Works like loadPlans(), keyed by provider instead of network.
     */
    private fun loadPackages(provider: String) {
        packagesBusy = true
        thread {
            val r = call("GET", "customer-cable-plans.php?provider=$provider", null)
            ui {
                packagesBusy = false
                packagesFor = provider
                packages = jlist(r.second?.optJSONArray("packages"))
                if (mode == "new") render()
            }
        }
    }

    private fun loadJara() {
        jaraBusy = true
        thread {
            val r = call("GET", "customer-jara-catalog.php", null)
            ui {
                jaraBusy = false
                jaraLoaded = true
                // A missing body gives enabled false and an empty item list.
                jaraEnabled = r.second?.optBoolean("enabled", false) ?: false
                jaraItems = jlist(r.second?.optJSONArray("items"))
                if (mode == "new") render()
            }
        }
    }

    /** Checks the decoder and pre-fills the customer name when one is returned. */
    private fun checkDecoder() {
        // Saving first makes the decoder number just typed the one that gets checked. The check
        // needs at least 5 characters and a chosen package, since the request sends its service
        // code.
        saveFields()
        if (decoder.length < 5 || serviceCode.isBlank()) {
            toast("Choose a package and enter the decoder number first."); return
        }
        thread {
            val r = call("POST", "customer-cable-validate.php", JSONObject().apply {
                put("provider", cableProvider)
                put("decoder", decoder)
                put("service_code", serviceCode)
            })
            ui {
                val b = r.second
                // A name from the server replaces whatever was typed in the name box; otherwise
                // the server's message or a fallback line asks the customer to type it.
                if (b != null && b.optBoolean("success", false)) {
                    val name = b.optString("customer_name", "")
                    if (name.isNotBlank() && name != "null") {
                        customerName = name
                        decoderNote = "Name found: $name"
                    } else {
                        decoderNote = b.optString("message", "Could not read the name. Type it yourself.")
                    }
                } else {
                    decoderNote = "Could not check the decoder. Type the name yourself."
                }
                render()
            }
        }
    }

    // ---- actions ---------------------------------------------------------------

    private fun act(id: Long, action: String, pin: String?) {
        // busy is shared with submit(), so only one of pause, resume, cancel or create runs at a
        // time, and a tap while busy is dropped without a message.
        if (busy) return
        busy = true
        thread {
            val r = call("POST", "customer-renewals.php", JSONObject().apply {
                put("action", action)
                put("id", id)
                // Only resume passes a PIN; pause and cancel send just the id and action.
                if (pin != null) put("pin", pin)
            })
            ui {
                busy = false
                if (r.second?.optBoolean("success", false) == true) {
                    toast(
                        when (action) {
                            "pause" -> "Paused."
                            "resume" -> "Resumed."
                            else -> "Cancelled."
                        }
                    )
                    // A success reloads the list so the card moves to its new group.
                    loadList()
                } else toast(errorText(r))
            }
        }
    }

    /**
     * No busy flag is used here, so history can be opened while another action runs; each tap
     * starts its own request.
     */
    private fun showRuns(id: Long) {
        thread {
            val r = call("POST", "customer-renewals.php", JSONObject().apply {
                put("action", "runs")
                put("id", id)
            })
            ui {
                if (r.second?.optBoolean("success", false) != true) { toast(errorText(r)); return@ui }
                val runs = jlist(r.second?.optJSONArray("runs"))
                // Each line is the first 16 characters of run_at followed by the runText()
                // sentence; no runs gives one sentence instead.
                val msg = if (runs.isEmpty()) "Nothing has run yet." else
                    runs.joinToString("") { rr ->
                        val at = rr.optString("run_at").take(16)
                        "$at  ${runText(rr.optString("state"), rr.optString("reason"))}\n"
                    }
                AlertDialog.Builder(context)
                    .setTitle("History")
                    .setMessage(msg)
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    // ---- submit ------------------------------------------------------------------

    private fun submit() {
        // Checks run in order and stop at the first failure, each setting formError and
        // re-rendering: target fields, time format, limits, consent, then PIN. Only after all pass
        // is the request sent.
        saveFields()
        formError = ""

        // target
        val target = JSONObject()
        when (service) {
            "airtime" -> {
                if (phone.isBlank() || amountText.isBlank()) {
                    formError = "Enter the phone number and the amount."; render(); return
                }
                target.put("network", network)
                target.put("phone", phone)
                // Sent as typed.
                target.put("amount", amountText)
            }
            "data" -> {
                if (phone.isBlank() || planId.isBlank()) {
                    formError = "Enter the phone number and choose a plan."; render(); return
                }
                // The data target carries the plan id and phone only; the chosen network is not
                // sent with it.
                target.put("plan_id", planId)
                target.put("phone", phone)
            }
            "cable" -> {
                // All four cable fields must be filled; customerName may come from checkDecoder()
                // or from typing.
                if (serviceCode.isBlank() || decoder.isBlank() || customerName.isBlank() || phone.isBlank()) {
                    formError = "Choose a package, then enter the decoder number, the name and your phone number."; render(); return
                }
                target.put("provider", cableProvider)
                target.put("decoder", decoder)
                target.put("service_code", serviceCode)
                target.put("phone", phone)
                target.put("customer_name", customerName)
            }
            else -> {
                if (listingId.isBlank()) {
                    formError = "Choose a subscription."; render(); return
                }
                target.put("listing_id", listingId)
                // The email is sent only when the chosen item needs one and something was typed; a
                // blank email is not stopped here.
                if (needsEmail && jaraEmail.isNotBlank()) target.put("email", jaraEmail)
            }
        }

        // Accepts 24-hour HH:MM from 00:00 to 23:59 with two-digit hours, so "9:00" and "24:00"
        // are refused.
        if (!Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(timeText)) {
            formError = "Use the time like 09:00 (24-hour)."; render(); return
        }
        // Blank caps fall back to the same default the hints showed, so
        // typing nothing can never mean "no limit".
        val capKobo = if (capText.isBlank()) defaultCap() else nairaToKobo(capText) ?: 0L
        // A typed limit that is not a positive number becomes 0 and stops the form below.
        // defaultDayCap() multiplies the default cap by runsPerDay() and stops at 5000000 kobo:
        // 60000 kobo every 5 hours gives 240000. When the day box is blank and the typed
        // per-renewal limit is higher, say 100000 against a 60000 default, the day limit is raised
        // to 100000.
        val dayCapKobo = if (dayCapText.isBlank()) defaultDayCap() else nairaToKobo(dayCapText) ?: 0L
        // A defaulted daily limit is never lower than the per-renewal limit.
        val dayCapFinal = if (dayCapText.isBlank() && dayCapKobo < capKobo) capKobo else dayCapKobo
        // Zero here means either nothing priced is chosen and the box was blank, or the typed
        // value was not a positive number.
        if (capKobo <= 0) {
            formError = "Choose what to renew first, or type your spending limits."; render(); return
        }
        if (dayCapFinal <= 0) {
            formError = "Choose what to renew first, or type your spending limits."; render(); return
        }
        if (!consent) {
            formError = "Please tick the agreement box."; render(); return
        }
        // Only the length is checked here; the digits are left to the input type and the server.
        if (pin.length != 4) {
            formError = "Enter your 4-digit PIN."; render(); return
        }

        // schedule
        val sched = JSONObject()
        sched.put("freq", freq)
        // Text that is not a number is sent as 1; range checks are left to the server, which
        // answers with codes such as invalid_interval.
        sched.put("interval", intervalText.toIntOrNull() ?: 1)
        if (freq == "weekly") sched.put("weekday", weekday)
        if (freq == "monthly") {
            sched.put("month_day", monthDayText.toIntOrNull() ?: 1)
        }
        sched.put("run_time", timeText)
        // start_date is today's or tomorrow's Lagos date, worked out at the moment of submitting.
        sched.put("start_date", lagosDate(if (startToday) 0 else 1))
        // A blank box sends no stop count, while text that is not a number sends 0.
        if (endsText.isNotBlank()) sched.put("ends_after_runs", endsText.toIntOrNull() ?: 0)

        val body = JSONObject()
        body.put("action", "create")
        // One id is made per form in startNew(), so tapping Create again after a lost reply sends
        // the same request_id and the server answers with the schedule it already stored.
        body.put("request_id", requestId)
        body.put("consent", true)
        body.put("service", service)
        body.put("target", target)
        // Both limits go as kobo strings, for example "60000".
        body.put("amount_cap_kobo", capKobo.toString())
        body.put("daily_cap_kobo", dayCapFinal.toString())
        body.put("schedule", sched)
        body.put("pin", pin)

        // Setting busy and re-rendering switches the button to "Please wait..." before the request
        // starts.
        busy = true
        render()
        thread {
            val r = call("POST", "customer-renewals.php", body)
            ui {
                busy = false
                if (r.second?.optBoolean("success", false) == true) {
                    // PIN and consent are wiped only on success; on failure they stay, so the
                    // customer can correct one field and submit again with the same request id.
                    pin = ""
                    consent = false
                    val nextRun = r.second?.optString("next_run_at", "")
                    toast("Auto-renew created. First run: ${nextRun!!.take(16)} (Lagos time)")
                    // The toast shows the first 16 characters of next_run_at; mode is set to list
                    // before loadList() so its render draws the list.
                    mode = "list"
                    loadList()
                } else {
                    formError = errorText(r)
                    render()
                }
            }
        }
    }
}
