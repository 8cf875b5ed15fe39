/*
 * Runs the invoices, quotes and receipts screen as a small state machine: `mode` picks which
 * render function rebuilds the whole page from fields, and the fields are filled by server replies
 * and by text watchers. Every server exchange except the two PDF fetches goes through api, which
 * posts to one endpoint on a worker thread and hands the reply back on the UI thread. Home loads
 * the dashboard and then the current tab's list. Detail loads one document, and the form, action
 * and profile pages collect input, post it, and then go back to detail or home. `busy`,
 * `formError` and `doc` are shared by all pages. The counters searchSeq and calcSeq let debounced
 * requests throw away stale replies, and PDFs arrive as base64, are written to the cache
 * directory, and are handed to other apps through content-URI intents.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invoices, quotes and receipts.
 *
 * Totals, VAT, rounding, document numbers, payment recording and PDFs are computed on
 * the server, so this screen only collects the input and lets the user preview the
 * totals. All money is kobo integers; item quantities are milli units (qty x 1000).
 *
 * Create and payment actions carry their own idempotency key (client_request_id).
 * PDF bytes are written to cacheDir/invoices/ and shared through a content URI; nothing
 * leaves the device without the user choosing where to send it.
 */
class InvoicesScreen(context: Context, private val onBack: () -> Unit) : AskBase(context) {

    /**
     * Every request in this screen is a POST to this one endpoint. The body's "action" field picks
     * the operation, so a new server operation needs a new action name, not a new URL.
     */
    private val ENDPOINT = "customer-invoices.php"

    // Navigation. "home" lists, "detail" shows one document, "form" creates/edits,
    // "action" runs one money operation (pay, adjust, void, reverse), "profile" is setup.
    private var mode = "home"
    /**
     * Picks which server list loadHome and searchNow ask for and which of docs or receipts
     * fillList draws. The tab chips change it and always call loadHome straight after.
     */
    private var tab = "invoice" // invoice | quote | receipt
    /**
     * The dashboard block from the last successful dashboard reply. While it is null, each of the
     * three summary cards shows zero, and a failed reload keeps the earlier value.
     */
    private var dash: JSONObject? = null
    /**
     * Rows for the invoice and quote tabs. The two tabs share this one list, and each list reply
     * for either tab replaces it.
     */
    private var docs: List<JSONObject> = emptyList()
    /**
     * Rows for the receipt tab, kept apart from docs because receipt rows carry their own fields
     * such as receipt_number, paid_on and document_id.
     */
    private var receipts: List<JSONObject> = emptyList()
    /**
     * The document open in detail and action modes. renderAction goes back to home when it is
     * null, and successful actions replace it with the server's updated copy.
     */
    private var doc: JSONObject? = null
    /**
     * Business profile, cached after the first successful profile_get. startForm reads its VAT
     * defaults and summaryText its business name, so both use fallbacks until a fetch has filled
     * it.
     */
    private var profile: JSONObject? = null
    /**
     * Starts true so the first render, before any reply, shows the skeleton and not an empty-list
     * card. loadHome sets it again, and only the list reply for the current tab clears it.
     */
    private var loading = true
    private var loadError = ""
    /**
     * One in-flight flag shared by saves, issues, money actions, duplicates, profile saves, bank
     * removal and PDF requests. Buttons that read it skip their action while it is set and show a
     * waiting label, so a second tap during a request does nothing.
     */
    private var busy = false
    /**
     * Validation or server error text that errLine prints on the form, detail, action and profile
     * pages. Most entries into one of those modes clear it, so an old error does not follow the
     * user to another page.
     */
    private var formError = ""

    // Home search. searchSeq makes only the newest debounced query apply its response,
    // so a slow old response can never overwrite what the user is looking at now.
    private var searchQ = ""
    /**
     * Bumped by each keystroke in the search box, by searchNow and by loadHome. A pending request
     * or delayed search keeps its own copy and gives up when the two no longer match.
     */
    private var searchSeq = 0

    // The list container, refilled without rebuilding the search input so the
    // keyboard stays open while typing.
    private var listHost: LinearLayout? = null

    // Building form state. clients are offered as chips; editId > 0 means editing a
    // draft instead of creating one.
    private var clients: List<JSONObject> = emptyList()
    /**
     * With an id here, docBody sends "id" in place of a client_request_id, and renderForm hides
     * "Save and issue now".
     */
    private var editId = 0L
    private var fType = "invoice"
    /**
     * Set only by tapping a client chip, and reset to 0 by any edit of the name box, so a typed
     * name never goes out with the id of a different saved client.
     */
    private var fClientId = 0L
    private var fClientName = ""
    /**
     * Never empty while the form is shown: startForm and editForm each seed one blank row when
     * there would be none, and Remove is offered only while more than one row exists.
     */
    private var fItems = mutableListOf<Item>()
    /**
     * Due date as YYYY-MM-DD text. A blank value means no due_date key is sent.
     */
    private var fDue = ""
    private var fVat = false
    /**
     * The rate as the user typed it. It is turned into basis points by toBp only when a preview or
     * save body is built, so partial input stays in the box unchanged.
     */
    private var fVatRate = "7.5"
    private var fDiscType = "none" // none | percent | fixed
    /**
     * Read as a percentage when fDiscType is percent and as a money amount when it is fixed. The
     * same text is reinterpreted if the user switches between those two chips.
     */
    private var fDiscValue = ""
    /**
     * Withholding rate in basis points, only ever 0, 500 or 1000, set by the two WHT chips.
     */
    private var fWht = 0
    private var fNotes = ""
    /**
     * Idempotency key for creating a new document. It is drawn again only when a form is opened,
     * so repeated Save taps after a failed create resend the same key.
     */
    private var fReqId = UUID.randomUUID().toString()

    // A monotonically increasing token so a slower, older calc_preview response can
    // never overwrite a newer one. scheduleCalc bumps it on every call and the callback
    // drops any response whose token is no longer current.
    private var calcSeq = 0
    /**
     * The totals line of the form page now on screen. Each renderForm replaces it, which is how a
     * scheduleCalc reply recognises that the page it was meant for has been rebuilt.
     */
    private var totalsView: TextView? = null

    // Profile form state.
    private var pName = ""
    private var pPhone = ""
    private var pEmail = ""
    private var pAddress = ""
    private var pTin = ""
    private var pVat = false
    private var pVatRate = "7.5"
    private var bBank = ""
    private var bNumber = ""
    private var bAccName = ""
    private var bEditId = 0L // > 0 means editing an existing bank account, 0 means adding one
    /**
     * Accounts listed on the profile page. openProfile loads them, and a successful Remove trims
     * the local copy without refetching.
     */
    private var banks: List<JSONObject> = emptyList()

    // Money action state.
    private var actKind = ""
    /**
     * actKind above chooses the action page: pay, wht, void, delete, or "reverse:" followed by a
     * payment id. actAmount is the typed amount for pay and wht, and for wht it starts as the
     * expected WHT in plain decimal form.
     */
    private var actAmount = ""
    private var actMethod = "transfer"
    private var actPayer = ""
    private var actReason = ""
    /**
     * Idempotency key for payment_record. A new one is drawn each time "Record a payment" is
     * tapped, so retrying Save on the same action page resends the same key.
     */
    private var actReqId = UUID.randomUUID().toString()

    /**
     * The order matters: render needs the page that newPage makes, and render runs before loadHome
     * so the skeleton shows at once while the first requests are still out.
     */
    fun create(): View { val v = newPage(); render(); loadHome(); return v }

    // ---------- small helpers ----------

    private class Item(var desc: String, var qty: String, var price: String, var taxable: Boolean)

    /**
     * Null gives an empty list, and entries that are not JSON objects are skipped by mapNotNull,
     * so callers never see nulls.
     */
    private fun jlist(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /** Display money from kobo. */
    private fun fmt(kobo: Long): String {
        // The sign is taken off first so the grouping and the two-digit fraction work on the
        // magnitude, then put back in front of the currency sign.
        val neg = kobo < 0
        val a = abs(kobo)
        // Integer division gives whole units and the remainder gives the fraction. For example,
        // -123456 kobo becomes a minus sign, 1,234 and .56, while 150000 kobo shows as 1,500 with
        // no fraction at all.
        val whole = NumberFormat.getNumberInstance(Locale.US).format(a / 100)
        val k = (a % 100).toInt()
        val s = "\u20A6" + whole + (if (k != 0) String.format(Locale.US, ".%02d", k) else "")
        return if (neg) "-$s" else s
    }

    /** Amount input -> kobo. Accepts optional thousands separators. */
    private fun toKobo(s: String): Long? = try {
        val c = s.trim().replace(",", "")
        // Commas are removed before parsing, so "1,234.5" becomes 1234.5, moves two places to
        // 123450 kobo, and HALF_UP makes "0.005" round to 1. Empty or unparseable text gives null,
        // which callers treat as invalid.
        if (c.isEmpty()) null else BigDecimal(c).movePointRight(2)
            .setScale(0, RoundingMode.HALF_UP).toLong()
    } catch (_: Exception) { null }

    /** Quantity -> milli units (qty x 1000). 1.5 becomes 1500, never a float in the total. */
    private fun toMilli(s: String): Long? = try {
        val c = s.trim().replace(",", "")
        // "2.5" moves three places to 2500. A tiny quantity like "0.0004" rounds to 0, which
        // docBody and scheduleCalc then reject because a quantity must be above zero.
        if (c.isEmpty()) null else BigDecimal(c).movePointRight(3)
            .setScale(0, RoundingMode.HALF_UP).toLong()
    } catch (_: Exception) { null }

    /** Percentage -> basis points (7.5% becomes 750). */
    private fun toBp(s: String): Long? = try {
        // Unlike toKobo and toMilli, commas are not removed here, so "1,000" fails to parse and
        // returns null.
        val c = s.trim()
        // "7.5" moves two places to 750 basis points, and "7.555" becomes 755.5, which HALF_UP
        // rounds to 756.
        if (c.isEmpty()) null else BigDecimal(c).movePointRight(2)
            .setScale(0, RoundingMode.HALF_UP).toLong()
    } catch (_: Exception) { null }

    /**
     * 1500 milli shows as "1.5". toPlainString after stripTrailingZeros keeps 10000 milli as "10"
     * and not exponent form.
     */
    private fun milliText(m: Long): String =
        BigDecimal(m).movePointLeft(3).stripTrailingZeros().toPlainString()

    /**
     * Turns kobo back into the amount the user would type, so 150000 becomes "1500" and 150050
     * becomes "1500.5".
     */
    private fun koboText(k: Long): String =
        BigDecimal(k).movePointLeft(2).stripTrailingZeros().toPlainString()

    /**
     * Basis points back to a percentage for display and editing, so 750 becomes "7.5".
     */
    private fun rateText(bp: Int): String =
        BigDecimal(bp).movePointLeft(2).stripTrailingZeros().toPlainString()

    /** A YYYY-MM-DD due date N days ahead on the Lagos calendar. */
    private fun dayPlus(days: Int): String {
        // The calendar and the formatter both use the same zone, so the date is the Lagos calendar
        // day whatever the device zone is. Near midnight it can differ from the device's local
        // date.
        val c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Lagos"))
        c.add(Calendar.DAY_OF_YEAR, days)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Africa/Lagos")
        }.format(c.time)
    }

    /** Turns the API's machine codes into sentences a user can act on. */
    private fun errText(o: JSONObject): String {
        return when (val e = o.optString("error", "")) {
            "has_payments" -> "Reverse the payments first, then you can cancel it."
            "exceeds_balance" -> "That is more than the invoice balance."
            "profile_incomplete" -> "Add your business details first."
            "email_not_verified" -> "Verify your email first."
            "monthly_limit" -> "You have reached this month's limit."
            "not_a_draft" -> "This document is already issued and cannot be edited."
            "invalid_amounts" -> o.optString("message", "Check the amounts.")
            "" -> "Could not reach Billam. Check your connection and try again."
            else -> { val m = o.optString("message", e); if (m.isBlank()) e else m }
        }
    }

    /** The one way this screen talks to the server. done always runs on the main thread. */
    private fun api(body: JSONObject, done: (Boolean, JSONObject) -> Unit) {
        thread {
            // call runs on this worker thread and returns the HTTP status together with a parsed
            // body that may be null.
            val (code, json) = call("POST", ENDPOINT, body)
            // A missing body becomes an empty object, so every callback can use opt* reads without
            // null checks.
            val safe = json ?: JSONObject()
            // Success needs a 2xx status and success:true, so a 200 reply with success false still
            // reaches done as a failure, with its body kept for errText.
            val ok = code in 200..299 && safe.optBoolean("success", false)
            // ui hands done back to the main thread, because every callback here touches views and
            // screen fields.
            ui { done(ok, safe) }
        }
    }

    private fun toast(t: String) = Toast.makeText(context, t, Toast.LENGTH_SHORT).show()

    /** A bordered white card. */
    private fun card(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        // White background with a radius of 18 and the BORDER colour. Every card on every page of
        // this screen is built by this helper.
        background = box(Color.WHITE, 18, BORDER)
    }

    /** Left label, right figure. Used by the totals, payment rows and document rows. */
    private fun row(left: String, right: String, bold: Boolean = false, color: Int = INK): LinearLayout {
        val r = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // The left text gets a 1f weight argument and the right text does not, which pushes the
        // figure to the right edge of the row.
        r.addView(tv(left, 14f, if (bold) INK else MUTED, bold), lp(0, 0, 1f))
        r.addView(tv(right, 14f, color, bold))
        return r
    }

    /** The status pill for a document. Derived from the document status and, for
     *  invoices, the server-computed money block. */
    private fun statusLabel(d: JSONObject): Pair<String, Int> {
        val st = d.optString("status", "")
        val money = d.optJSONObject("money")
        val fin = money?.optString("financial_status", "") ?: ""
        val overdue = money?.optBoolean("overdue", false) ?: false
        // Branch order settles ties. Draft and void win over everything, and quotes never look at
        // money. For invoices, Paid beats Overdue, so a settled invoice past its due date shows
        // Paid, while an overdue, partly paid one shows Overdue rather than Part paid.
        return when {
            st == "draft" -> "Draft" to MUTED
            st == "void" -> "Cancelled" to MUTED
            d.optString("doc_type") == "quote" -> when (st) {
                "accepted" -> "Accepted" to GREEN
                "declined" -> "Declined" to RED
                "sent" -> "Sent" to ORANGE
                else -> "Ready" to ORANGE
            }
            fin == "paid" -> "Paid" to GREEN
            overdue -> "Overdue" to RED
            fin == "partially_paid" -> "Part paid" to AMBER
            st == "sent" -> "Sent" to ORANGE
            else -> "Unpaid" to ORANGE
        }
    }

    private fun primaryBtn(label: String, onClick: () -> Unit) {
        // Primary buttons get a larger top margin than secondary ones, so the main action stands
        // apart from the list below it.
        page.addView(button(label, primary = true, onClick = onClick), lp(14, 0))
    }

    private fun secondaryBtn(label: String, onClick: () -> Unit) {
        page.addView(button(label, primary = false, onClick = onClick), lp(8, 0))
    }

    private fun errLine() {
        // Prints nothing when there is no error, so pages can call it unconditionally just above
        // their action buttons.
        if (formError.isNotBlank())
            page.addView(tv(formError, 13f, RED, bold = true), lp(10, 0))
    }

    // ---------- home ----------

    private fun loadHome() {
        // The list is fetched only after the dashboard reply arrives, and it is fetched whether or
        // not the dashboard call succeeded.
        // Bumping searchSeq drops a search still in flight for the tab being left.
        loading = true; loadError = ""; searchSeq++
        render()
        val body = JSONObject().put("action", "dashboard")
        // The list request is nested in this callback and runs on either outcome. A failed
        // dashboard only leaves dash at its previous value.
        api(body) { ok, d ->
            if (ok) dash = d.optJSONObject("dashboard")
            // The documents list loads after the dashboard cards.
            val listTab = tab; val listQ = searchQ
            // listTab and listQ record what this request asked for, because listBody reads tab and
            // searchQ at this moment and the user may change them before the reply.
            api(listBody()) { ok2, d2 ->
                // A reply for a tab the user has since left is dropped; that tab's own load fills
                // the list.
                if (listTab != tab) return@api
                // loading is cleared only by the reply for the current tab, so quick tab switches
                // keep the skeleton up until the newest tab answers.
                loading = false
                if (ok2) {
                    if (tab == "receipt") receipts = jlist(d2.optJSONArray("receipts"))
                    else docs = jlist(d2.optJSONArray("documents"))
                } else loadError = errText(d2)
                // Re-render only on home, so a late reply cannot rebuild a form or detail page the
                // user has moved to.
                if (mode == "home") render()
                // A query typed after the list request went out was held back, so it is sent now.
                if (mode == "home" && searchQ != listQ) searchNow()
            }
        }
    }

    private fun listBody(): JSONObject {
        // Receipts use their own list action, while invoices and quotes share doc_list, told apart
        // by doc_type.
        val b = if (tab == "receipt") JSONObject().put("action", "receipts_list")
                else JSONObject().put("action", "doc_list").put("doc_type", tab)
        // Asks for at most 100 rows and carries no offset, so a long history shows only what the
        // server returns for this one request.
        b.put("limit", 100)
        // A blank query sends no q key at all. Others are trimmed here, while searchQ keeps the
        // raw text the box shows.
        if (searchQ.isNotBlank()) b.put("q", searchQ.trim())
        return b
    }

    /** Debounced search. This deliberately does NOT re-render the page: the search box
     *  keeps focus and the keyboard stays open, and only the list region updates. */
    private fun searchNow() {
        // Takes a fresh number. Any later keystroke, search or tab load bumps the counter again
        // and makes this reply stale.
        val seq = ++searchSeq
        api(listBody()) { ok, d ->
            if (seq != searchSeq || mode != "home") return@api // a newer query superseded this one
            if (ok) {
                loadError = ""
                if (tab == "receipt") receipts = jlist(d.optJSONArray("receipts"))
                else docs = jlist(d.optJSONArray("documents"))
            } else loadError = errText(d)
            // Only the list host is redrawn, never the search box above it.
            fillList()
        }
    }

    private fun openDoc(id: Long) {
        // doc is cleared and busy set before the first render, so renderDetail shows the skeleton
        // and not the previous document while the fetch runs.
        mode = "detail"; busy = true; formError = ""; doc = null
        render()
        api(JSONObject().put("action", "doc_get").put("id", id)) { ok, d ->
            busy = false
            // On failure doc stays null, so the detail page shows only its header and the error
            // line.
            if (ok) doc = d.optJSONObject("document") else formError = errText(d)
            render()
        }
    }

    private fun loadClients() {
        // A failure is silent: the form still works without chips and the user types the name. The
        // re-render happens only while the form is still open.
        api(JSONObject().put("action", "clients_list")) { ok, d ->
            if (ok) {
                clients = jlist(d.optJSONArray("clients"))
                if (mode == "form") render()
            }
        }
    }

    private fun render() {
        // Every mode rebuilds the whole page from fields, which is why typed text is copied into
        // fields by watch callbacks as it changes. Any mode value other than the four named ones
        // falls to home.
        page.removeAllViews()
        when (mode) {
            "form" -> renderForm()
            "detail" -> renderDetail()
            "action" -> renderAction()
            "profile" -> renderProfile()
            else -> renderHome()
        }
    }

    // ---------- home render ----------

    /** One label + value card of the owed / overdue / collected summary strip. */
    private fun statCard(title: String, value: String, valueColor: Int): LinearLayout =
        card().apply {
            addView(tv(title, 12f, MUTED, bold = true))
            addView(tv(value, 17f, valueColor, bold = true), lp(4, 0))
        }

    private fun renderHome() {
        header("Invoices", onBack)

        // Dashboard: money owed to you and money collected this month (server-computed).
        val dashRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Each figure falls back to 0 when dash or its key is missing, and the overdue figure
        // turns red only when it is above zero.
        val owe = statCard("Owed to you", fmt(dash?.optLong("outstanding_kobo") ?: 0L), INK)
        val over = statCard("Overdue", fmt(dash?.optLong("overdue_kobo") ?: 0L),
            if ((dash?.optLong("overdue_kobo") ?: 0L) > 0L) RED else INK)
        val coll = statCard("This month", fmt(dash?.optLong("collected_this_month_kobo") ?: 0L), GREEN)
        // Three equal weights split the row into thirds, and only the first two cards get a right
        // margin, as a gap between cards.
        dashRow.addView(owe, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { rightMargin = dp(8) })
        dashRow.addView(over, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { rightMargin = dp(8) })
        dashRow.addView(coll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        page.addView(dashRow, lp(6, 0))

        // Tabs. A tab switch clears the search and pulls that tab's own list (these
        // are different queries server-side, not a filter on one loaded set).
        page.addView(chipRow(listOf(
            chip("Invoices", tab == "invoice") { tab = "invoice"; searchQ = ""; loadHome() },
            chip("Quotes", tab == "quote") { tab = "quote"; searchQ = ""; loadHome() },
            chip("Receipts", tab == "receipt") { tab = "receipt"; searchQ = ""; loadHome() }
        )), lp(14, 0))

        // Create actions and setup live on the list screen, not inside a document.
        if (tab != "receipt") {
            // The receipt tab has no create button, because receipts come only from recording
            // payments.
            primaryBtn(if (tab == "invoice") "+ New invoice" else "+ New quote") { startForm(tab) }
        }
        secondaryBtn("Business details & bank account") { openProfile() }

        val q = input("Search by client or number", InputType.TYPE_CLASS_TEXT, 60, searchQ)
        // Each keystroke stores the text, takes a new number and schedules a check 400 ms later.
        // Typing "abc" quickly therefore sends one request, because only the last keystroke still
        // matches searchSeq. While loading is true the search is held back, and loadHome sends it
        // when its list arrives.
        watch(q) {
            searchQ = it
            val seq = ++searchSeq
            page.postDelayed({
                if (seq == searchSeq && mode == "home" && !loading) searchNow()
            }, 400)
        }
        page.addView(q, lp(12, 0))

        // The list lives in its own host so it can be refilled without rebuilding the
        // search input (which would close the keyboard mid-query).
        val host = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Kept so fillList can refill this host later without touching the search box.
        listHost = host
        page.addView(host, lp(0, 0))
        fillList()
    }

    /** Fills the list host from loading / error / the current tab's rows. Called by
     *  renderHome and by searchNow when results arrive, so the search box is undisturbed. */
    private fun fillList() {
        // Does nothing until renderHome has built a host at least once.
        val host = listHost ?: return
        host.removeAllViews()
        when {
            // The order of checks gives loading priority over an error, and an error priority over
            // an empty list.
            loading -> host.addView(skeleton(3), lp(14, 0))
            loadError.isNotBlank() ->
                host.addView(tv(loadError, 13f, RED, bold = true), lp(14, 0))
            (if (tab == "receipt") receipts else docs).isEmpty() -> {
                val emptyCard = card()
                // A search with no hits gets its own message whatever the tab, so the user is not
                // told to create a first document.
                if (searchQ.isNotBlank()) {
                    emptyCard.addView(tv("Nothing matches that search", 16f, INK, bold = true))
                } else if (tab == "receipt") {
                    emptyCard.addView(tv("No receipts yet", 16f, INK, bold = true))
                    emptyCard.addView(tv("A numbered receipt is created every time you record a payment on an invoice. You can send it to your client as a PDF.", 13f, MUTED), lp(6, 0))
                } else {
                    emptyCard.addView(tv(
                        if (tab == "invoice") "No invoices yet" else "No quotes yet",
                        16f, INK, bold = true
                    ))
                    emptyCard.addView(tv(
                        "Create one in under a minute. Add your business details first so your name and bank account show on it.",
                        13f, MUTED
                    ), lp(6, 0))
                }
                host.addView(emptyCard, lp(14, 0))
            }
            else -> {
                if (tab == "receipt") for (r in receipts) host.addView(receiptCard(r), lp(10, 0))
                else for (d in docs) host.addView(docCard(d), lp(10, 0))
            }
        }
    }

    private fun receiptCard(r: JSONObject): View {
        val card = card()
        // A void receipt shows VOID in grey and gets no share action.
        val void = r.optString("status") == "void"
        val head = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(r.optString("receipt_number", ""), 14f, INK, bold = true), lp(0, 0, 1f))
        head.addView(pill(if (void) "VOID" else "PAID", if (void) MUTED else GREEN))
        card.addView(head)
        val payer = r.optString("payer_name", "")
        // A JSON null payer comes back from optString as the text "null", so that text counts as
        // missing and the client name is used instead.
        val line = (if (payer.isNotBlank() && payer != "null") payer else r.optString("client_name", "")) +
            " \u00B7 " + r.optString("invoice_number", "")
        card.addView(tv(line, 13f, MUTED), lp(4, 0))
        val money = fmt(r.optLong("amount_kobo", 0))
        val date = r.optString("paid_on", "")
        card.addView(row(money, date, bold = true), lp(8, 0))
        if (!void) {
            // A receipt that is not void can be sent to the client as a PDF.
            card.addView(tv("Share receipt (PDF + link)", 13f, ORANGE, bold = true).apply {
                setPadding(0, dp(10), 0, 0)
                setOnClickListener {
                    shareReceipt(r.optLong("id"), r.optString("receipt_number", ""),
                        fmt(r.optLong("amount_kobo", 0)), openOnly = false)
                }
            })
        }
        // Tapping the card outside the share text opens the invoice the receipt belongs to,
        // through document_id.
        card.setOnClickListener { openDoc(r.optLong("document_id")) }
        return card
    }

    private fun docCard(d: JSONObject): View {
        val card = card()
        // Drafts have no number yet. A JSON null arrives as the text "null" and is turned blank,
        // so the card heading reads Draft.
        val number = d.optString("doc_number", "").let { if (it == "null") "" else it }
        val head = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(if (number.isBlank()) "Draft" else number, 14f, INK, bold = true), lp(0, 0, 1f))
        val (plabel, pcolor) = statusLabel(d)
        head.addView(pill(plabel, pcolor))
        card.addView(head)
        card.addView(tv(d.optString("client_name", ""), 13f, MUTED), lp(4, 0))
        val gross = d.optLong("gross_total_kobo", 0)
        val money = d.optJSONObject("money")
        // Without a money block, the gross total stands in for the outstanding amount.
        val out = money?.optLong("outstanding_kobo", gross) ?: gross
        // Owing shows only on issued invoices with a positive balance. For example, a gross of
        // 500000 with 200000 outstanding shows the total on the left and "Owing" with 2,000 on the
        // right, while drafts, void documents and quotes show the total alone.
        val owing = d.optString("doc_type") == "invoice" && out > 0 &&
            d.optString("status") !in listOf("draft", "void")
        card.addView(row(fmt(gross), if (owing) "Owing ${fmt(out)}" else "", bold = true), lp(8, 0))
        card.setOnClickListener { openDoc(d.optLong("id")) }
        return card
    }

    // ---------- building form ----------

    private fun startForm(type: String) {
        editId = 0L; fType = type
        // The first item row starts with quantity 1 and taxable set.
        fClientId = 0; fClientName = ""; fItems = mutableListOf(Item("", "1", "", true))
        // Invoices start due in 7 days, quotes in 14.
        fDue = dayPlus(if (type == "invoice") 7 else 14)
        // VAT defaults come from the cached profile, or off and 7.5 when none is cached. The
        // profile_get below replaces both once it answers.
        fVat = (profile?.optInt("vat_enabled", 0) ?: 0) == 1
        fVatRate = rateText(profile?.optInt("vat_bp", 750) ?: 750)
        fDiscType = "none"; fDiscValue = ""; fWht = 0; fNotes = ""
        fReqId = UUID.randomUUID().toString()
        // The form renders at once and the client chips appear when clients_list answers, through
        // loadClients' own re-render.
        formError = ""; mode = "form"; render(); loadClients()
        // Fetched only when no profile is cached. On success it also caches the profile for
        // summaryText and later forms.
        if (profile == null) api(JSONObject().put("action", "profile_get")) { ok, d ->
            if (ok) { profile = d.optJSONObject("profile"); fVat = profile?.optInt("vat_enabled", 0) == 1
                fVatRate = rateText(profile?.optInt("vat_bp", 750) ?: 750)
                if (mode == "form") render() }
        }
    }

    private fun editForm(d: JSONObject) {
        // The edit form is filled from the document as the server sent it, not from the last form
        // state.
        editId = d.optLong("id"); fType = d.optString("doc_type", "invoice")
        fClientId = d.optLong("client_id", 0); fClientName = d.optString("client_name", "")
        fItems = mutableListOf()
        // Stored values convert back to typed text, so qty_milli 2500 becomes "2.5" and
        // unit_price_kobo 150000 becomes "1500".
        d.optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) {
                val item = a.getJSONObject(i)
                fItems.add(Item(item.optString("description", ""),
                    milliText(item.optLong("qty_milli", 1000)),
                    koboText(item.optLong("unit_price_kobo", 0)),
                    item.optInt("taxable", 1) == 1))
            }
        }
        // A draft with no items still gets one blank row, keeping the form's rule that at least
        // one row exists.
        if (fItems.isEmpty()) fItems.add(Item("", "1", "", true))
        // A null due date arrives as the text "null" and is turned blank, so no due line shows and
        // none is sent.
        fDue = d.optString("due_date", "").let { if (it == "null") "" else it }
        fVat = d.optInt("vat_enabled", 0) == 1
        fVatRate = rateText(d.optInt("vat_bp", 750))
        fDiscType = d.optString("discount_type", "none")
        val dv = d.optLong("discount_value", 0)
        // Percent discounts are held in basis points, so 1000 shows as "10". Fixed discounts are
        // kobo, shown through koboText.
        fDiscValue = when (fDiscType) {
            "percent" -> BigDecimal(dv).movePointLeft(2).stripTrailingZeros().toPlainString()
            "fixed" -> koboText(dv)
            else -> ""
        }
        fWht = d.optInt("wht_bp", 0); fNotes = d.optString("notes", "")
        // A fresh key is drawn here too, although edits send the draft id in place of it.
        fReqId = UUID.randomUUID().toString()
        formError = ""; mode = "form"; render(); loadClients()
    }

    private fun renderForm() {
        val isEdit = editId > 0
        val kind = if (fType == "invoice") "invoice" else "quote"
        // Going back reloads home. Unsaved input stays in the fields until the next startForm or
        // editForm resets them.
        header(if (isEdit) "Edit draft" else "New $kind") { mode = "home"; loadHome() }

        label("Client")
        val clientIn = input("Client or business name", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160, fClientName)
        // Any edit of the name clears the chosen client id, so the name is saved as typed.
        watch(clientIn) { txt -> fClientName = txt; fClientId = 0 }
        page.addView(clientIn, lp(0, 0))
        if (clients.isNotEmpty()) {
            // Only the first 12 clients become chips. Tapping one sets both the id and the name
            // and re-renders, so the chip shows as selected and the box shows the name.
            page.addView(chipRow(clients.take(12).map { c ->
                val cid = c.optLong("id"); val nm = c.optString("name")
                chip(nm, fClientId == cid) { fClientId = cid; fClientName = nm; render() }
            }), lp(8, 0))
        }

        label("Items")
        // Each row's watchers write straight into its Item object, so typed values survive the
        // re-renders that chips, Add and Remove cause.
        fItems.forEachIndexed { i, item ->
            val ic = card()
            val desc = input("What is it for?", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 300, item.desc)
            watch(desc) { t -> item.desc = t }
            ic.addView(desc)
            // Quantity and price side by side.
            val nums = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val qty = input("Qty", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 9, item.qty)
            // Quantity and price changes schedule a preview 500 ms later. Description changes do
            // not, since the preview body carries no descriptions.
            watch(qty) { t -> item.qty = t; scheduleCalc(500L) }
            val price = input("Price (\u20A6)", InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL, 14, item.price)
            watch(price) { t -> item.price = t; scheduleCalc(500L) }
            nums.addView(qty, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { rightMargin = dp(8) })
            nums.addView(price, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
            ic.addView(nums, lp(8, 0))
            // Per-item VAT flag and remove.
            val tail = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // The per-item VAT chip shows only while VAT is on, but each item's taxable flag is
            // still sent in every body.
            if (fVat) tail.addView(chip(if (item.taxable) "VAT applies" else "No VAT", item.taxable) {
                item.taxable = !item.taxable; render() })
            tail.addView(View(context), lp(0, 0, 1f))
            // The row's index is captured from this render. The re-render after a removal rebuilds
            // every row, so the indices are fresh on the next tap.
            if (fItems.size > 1) tail.addView(tv("Remove", 13f, RED, bold = true).apply {
                setPadding(dp(8), dp(8), dp(4), dp(8)); setOnClickListener { fItems.removeAt(i); render() }
            })
            ic.addView(tail, lp(6, 0))
            page.addView(ic, lp(8, 0))
        }
        // Add is offered only below 50 rows, so the list stops growing at 50 items.
        if (fItems.size < 50) secondaryBtn("+ Add another item") {
            fItems.add(Item("", "1", "", true)); render()
        }

        label("Due date")
        // The chips compare against freshly computed dates. A draft with some other due date shows
        // no chip selected, but its date still appears in the line below.
        page.addView(chipRow(listOf(
            chip("Today", fDue == dayPlus(0)) { fDue = dayPlus(0); render() },
            chip("7 days", fDue == dayPlus(7)) { fDue = dayPlus(7); render() },
            chip("14 days", fDue == dayPlus(14)) { fDue = dayPlus(14); render() },
            chip("30 days", fDue == dayPlus(30)) { fDue = dayPlus(30); render() }
        )), lp(0, 0))
        if (fDue.isNotBlank()) page.addView(tv("Due $fDue", 12f, MUTED), lp(4, 0))

        label("Tax and discount")
        // The two WHT chips act as one group. Tapping the selected one clears WHT to 0, and
        // tapping the other switches to that rate.
        page.addView(chipRow(listOf(
            chip(if (fVat) "VAT on" else "VAT off", fVat) { fVat = !fVat; render() },
            chip("WHT 5%", fWht == 500) { fWht = if (fWht == 500) 0 else 500; render() },
            chip("WHT 10%", fWht == 1000) { fWht = if (fWht == 1000) 0 else 1000; render() }
        )), lp(0, 0))
        // No discount also clears the typed value. Switching between percent and fixed keeps the
        // same number and reads it in the new unit.
        page.addView(chipRow(listOf(
            chip("No discount", fDiscType == "none") { fDiscType = "none"; fDiscValue = ""; render() },
            chip("Discount %", fDiscType == "percent") { fDiscType = "percent"; render() },
            chip("Discount \u20A6", fDiscType == "fixed") { fDiscType = "fixed"; render() }
        )), lp(8, 0))
        // The value box exists only while a discount type is chosen, so fDiscValue has no input
        // while the type is none.
        if (fDiscType != "none") {
            val dv = input(if (fDiscType == "percent") "Percent off (e.g. 10)" else "Amount off (\u20A6)",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 12, fDiscValue)
            watch(dv) { t -> fDiscValue = t; scheduleCalc(500L) }
            page.addView(dv, lp(8, 0))
        }

        // The document's own VAT rate, defaulting to the profile's.
        if (fVat) {
            // Shown only while VAT is on. The rate field keeps its text while VAT is off and comes
            // back when VAT is turned on again.
            label("VAT rate (%)")
            val rate = input("e.g. 7.5", InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL, 6, fVatRate)
            watch(rate) { t -> fVatRate = t; scheduleCalc(500L) }
            page.addView(rate, lp(0, 0))
            page.addView(tv("Set your own VAT rate. Nigeria's standard rate is 7.5%.",
                12f, MUTED), lp(4, 0))
        }

        // WHT is not collected here; name the difference so nobody thinks tapping it
        // withholds money from anyone.
        if (fWht > 0) page.addView(tv(
            "Withholding tax is what your client may deduct and pay to the tax office for you. It is tracked as a credit, not a payment.",
            12f, MUTED), lp(6, 0))

        // Live totals: the server computes the numbers, this is only the preview.
        val summary = card()
        val totals = tv("", 13f, INK, bold = true)
        totalsView = totals
        summary.addView(totals)
        page.addView(summary, lp(12, 0))
        // Every render asks for a fresh preview at once. This also bumps calcSeq, so a preview
        // scheduled from the previous page is dropped.
        scheduleCalc(0L)

        label("Note for your client (optional)")
        val notes = input("e.g. Thank you for your business",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1000, fNotes)
        watch(notes) { t -> fNotes = t }
        page.addView(notes, lp(0, 0))

        page.addView(tv("Totals, VAT and the final number are worked out by Billam when you save.",
            12f, MUTED), lp(12, 0))
        errLine()
        primaryBtn(if (busy) "Saving\u2026" else "Save draft") { if (!busy) saveDoc(issue = false) }
        // Save and issue is offered only when creating. An edited draft is issued from the detail
        // page.
        if (editId == 0L) secondaryBtn("Save and issue now") { if (!busy) saveDoc(issue = true) }
    }

    private fun docBody(): JSONObject? {
        formError = ""
        // Only the client name is required. A blank name stops the save before any item is
        // checked.
        if (fClientName.isBlank()) { formError = "Add your client's name."; return null }
        val items = JSONArray()
        for (item in fItems) {
            val qm = toMilli(item.qty); val pk = toKobo(item.price)
            // An item fails when its description is blank, its quantity is unparseable or rounds
            // to zero or less, or its price is unparseable or negative. A price of 0 is accepted.
            if (item.desc.isBlank() || qm == null || qm <= 0 || pk == null || pk < 0) {
                formError = "Check every item: what it is for, quantity and price."; return null
            }
            items.put(JSONObject().put("description", item.desc.trim())
                .put("qty_milli", qm).put("unit_price_kobo", pk)
                .put("taxable", item.taxable))
        }
        val vbp = toBp(fVatRate)
        // The rate is checked only when VAT is on. 10000 basis points is 100%, so "150" fails
        // here, while "100" passes.
        if (fVat && (vbp == null || vbp < 0 || vbp > 10000)) {
            formError = "Enter a VAT rate between 0 and 100."; return null
        }
        // With VAT off, the body still carries vat_bp 750 next to vat_enabled 0. The same rule
        // appears in scheduleCalc and saveProfile.
        val body = JSONObject().put("action", "doc_save").put("doc_type", fType).put("items", items)
            .put("client_name", fClientName.trim())
            .put("vat_enabled", if (fVat) 1 else 0)
            .put("vat_bp", if (fVat && vbp != null) vbp else 750L)
            .put("wht_bp", fWht).put("notes", fNotes.trim())
        if (fClientId > 0) body.put("client_id", fClientId)
        if (fDue.isNotBlank()) body.put("due_date", fDue)
        if (fDiscType != "none") {
            // A percent discount goes as basis points, so "10" becomes 1000, and a fixed discount
            // goes as kobo. Empty or zero values stop the save instead of silently dropping the
            // discount.
            val dv = if (fDiscType == "percent") toBp(fDiscValue) else toKobo(fDiscValue)
            if (dv == null || dv <= 0) { formError = "Enter the discount amount, or choose No discount."; return null }
            body.put("discount_type", fDiscType).put("discount_value", dv)
        }
        // A create carries the form's idempotency key. An edit carries the draft id, since the
        // draft already exists.
        if (editId > 0) body.put("id", editId) else body.put("client_request_id", fReqId)
        return body
    }

    /** Saves the draft, and issues it too when asked. The saved document becomes the
     *  open one first, so a failed issue is reported against that draft. */
    private fun saveDoc(issue: Boolean) {
        // docBody has set formError when it returns null, and this render shows it.
        val body = docBody() ?: run { render(); return }
        // busy is set and the page re-rendered before the request, so the Save button shows its
        // waiting label.
        busy = true; render()
        api(body) { ok, d ->
            busy = false
            if (!ok) { formError = errText(d); render(); return@api }
            val saved = d.optJSONObject("document")
            if (saved == null) { formError = "Saved, but could not open it."; render(); return@api }
            // doc must hold the saved draft before issueDoc runs, because issueDoc's failure
            // branch compares doc's id with the one it issued.
            doc = saved
            if (issue) issueDoc(saved.optLong("id"))
            else { mode = "detail"; render() }
        }
    }

    // ---------- detail ----------

    private fun issueDoc(id: Long) {
        busy = true; render()
        api(JSONObject().put("action", "doc_issue").put("id", id)) { ok, d ->
            busy = false
            if (ok) { doc = d.optJSONObject("document"); mode = "detail"; formError = ""
                toast("Issued"); render() }
            else if (d.optString("error") == "profile_incomplete") {
                // openProfile clears formError as it switches mode, so the error is set after it.
                // The profile page then shows why the user was sent there.
                openProfile(); formError = errText(d); render()
            } else {
                // A failed issue of the open document keeps it on screen with the error;
                // otherwise the document is read again.
                val open = doc
                // When the failed document is the open one, detail shows it again with the error.
                // Otherwise it is fetched fresh through openDoc.
                if (open != null && open.optLong("id") == id) {
                    formError = errText(d); mode = "detail"; render()
                } else openDoc(id)
            }
        }
    }

    private fun renderDetail() {
        header("Details") { mode = "home"; loadHome() }
        val d = doc
        // While the fetch runs, a skeleton shows. Once it ends with doc still null, only the error
        // line is left.
        if (busy && d == null) { page.addView(skeleton(3), lp(10, 0)); return }
        if (d == null) { errLine(); return }
        val type = d.optString("doc_type"); val status = d.optString("status")
        val rawNumber = d.optString("doc_number", "")
        // Both a JSON null number and a blank one show as Draft.
        val number = if (rawNumber == "null" || rawNumber.isBlank()) "Draft" else rawNumber
        val (pl, pc) = statusLabel(d)

        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(tv((if (type == "quote") "Quote " else "Invoice ") + number, 18f, INK, bold = true), lp(0, 0, 1f))
        top.addView(pill(pl, pc))
        page.addView(top, lp(6, 0))
        page.addView(tv(d.optString("client_name", ""), 14f, MUTED), lp(4, 0))
        val due = d.optString("due_date", "").let { if (it == "null") "" else it }
        if (due.isNotBlank()) page.addView(tv("Due $due", 13f, MUTED), lp(2, 0))

        // Items, then the server-computed totals block.
        val totalsCard = card()
        d.optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) {
                val item = a.getJSONObject(i)
                // The quantity shows in plain decimal form, so qty_milli 1500 reads as 1.5.
                val line = item.optString("description") + "  \u00D7" + milliText(item.optLong("qty_milli", 1000))
                totalsCard.addView(row(line, fmt(item.optLong("line_total_kobo", 0))), lp(if (i == 0) 0 else 8, 0))
            }
        }
        totalsCard.addView(View(context).apply { setBackgroundColor(BORDER) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { topMargin = dp(12); bottomMargin = dp(8) })
        totalsCard.addView(row("Subtotal", fmt(d.optLong("subtotal_kobo", 0))))
        // The discount line appears only for a positive discount and is printed with a leading
        // minus.
        if (d.optLong("discount_kobo", 0) > 0) totalsCard.addView(
            row("Discount", "-" + fmt(d.optLong("discount_kobo", 0))), lp(4, 0))
        // The VAT line appears when VAT was charged or enabled, so an enabled rate of zero still
        // shows its line.
        if (d.optLong("vat_kobo", 0) > 0 || d.optInt("vat_enabled", 0) == 1)
            totalsCard.addView(row("VAT (${rateText(d.optInt("vat_bp", 750))}%)", fmt(d.optLong("vat_kobo", 0))), lp(4, 0))
        totalsCard.addView(row("Total", fmt(d.optLong("gross_total_kobo", 0)), bold = true), lp(8, 0))
        // Expected WHT is shown only as information under the total. It is not subtracted from it.
        if (d.optLong("wht_expected_kobo", 0) > 0) totalsCard.addView(
            row("WHT your client may deduct", fmt(d.optLong("wht_expected_kobo", 0))), lp(6, 0))
        page.addView(totalsCard, lp(12, 0))

        // Money block and payment history (invoices only), all from the server.
        val money = d.optJSONObject("money")
        // The money block and payments show only for issued, non-void invoices that carry a money
        // object.
        if (type == "invoice" && status !in listOf("draft", "void") && money != null) {
            val m = card()
            m.addView(row("Paid", fmt(money.optLong("paid_kobo", 0)), color = GREEN))
            if (money.optLong("credited_kobo", 0) > 0)
                m.addView(row("WHT credit", fmt(money.optLong("credited_kobo", 0))), lp(4, 0))
            m.addView(row("Balance", fmt(money.optLong("outstanding_kobo", 0)), bold = true,
                color = if (money.optLong("outstanding_kobo", 0) > 0) INK else GREEN), lp(6, 0))
            page.addView(m, lp(10, 0))

            val payments = d.optJSONArray("payments")
            if (payments != null && payments.length() > 0) {
                // Payments that already have a matching reversal do not offer reversal again.
                val reversed = HashSet<Long>()
                for (i in 0 until payments.length()) {
                    val p = payments.getJSONObject(i)
                    if (!p.isNull("reverses_id")) reversed.add(p.optLong("reverses_id"))
                }
                // Receipts for this invoice, keyed by allocation, so a payment line can
                // offer to send its own receipt PDF.
                val rcByAlloc = HashMap<Long, JSONObject>()
                // A receipt's allocation_id matches the id of the payment row it was issued for,
                // so each row can find its own receipt.
                d.optJSONArray("receipts")?.let { ra ->
                    for (i in 0 until ra.length()) {
                        val r = ra.getJSONObject(i)
                        rcByAlloc[r.optLong("allocation_id")] = r
                    }
                }
                label("Payments")
                for (i in 0 until payments.length()) {
                    val p = payments.getJSONObject(i)
                    val amt = p.optLong("amount_kobo", 0)
                    val payCard = card()
                    // Reversal rows show "Reversed" with no payer and no receipt, and their
                    // negative amount is drawn in red.
                    val isRev = !p.isNull("reverses_id")
                    // Method and payer on one line.
                    val method = if (isRev) "Reversed" else
                        p.optString("method", "").replaceFirstChar { it.uppercase() }
                    val payer = p.optString("payer_name", "")
                    val who = if (payer.isBlank() || payer == "null" || isRev) "" else " \u00B7 $payer"
                    payCard.addView(row("$method$who", fmt(amt), color = if (amt < 0) RED else INK))
                    val rc = rcByAlloc[p.optLong("id")]
                    if (!isRev && rc != null) {
                        val void = rc.optString("status") == "void"
                        payCard.addView(tv("Receipt ${rc.optString("receipt_number")}" +
                            (if (void) " (void)" else ""), 12f, MUTED), lp(4, 0))
                        if (!void) payCard.addView(tv("Share receipt (PDF + link)", 13f, ORANGE, bold = true).apply {
                            setPadding(0, dp(8), 0, 0)
                            setOnClickListener {
                                shareReceipt(rc.optLong("id"), rc.optString("receipt_number"),
                                    fmt(amt), openOnly = false)
                            }
                        })
                    }
                    // Reverse is offered only on an original payment that has not been reversed.
                    // actKind carries the payment id, for example reverse:42, which submitAction
                    // parses back.
                    if (!isRev && p.optLong("id") !in reversed) payCard.addView(tv("Reverse this payment", 12f, RED, bold = true).apply {
                        setPadding(0, dp(8), 0, 0)
                        setOnClickListener {
                            actKind = "reverse:${p.optLong("id")}"; actReason = ""
                            formError = ""; mode = "action"; render()
                        }
                    })
                    page.addView(payCard, lp(6, 0))
                }
            }
        }

        // Bank account shown to the client.
        d.optJSONObject("bank")?.let { b ->
            label("Pay to")
            // The account the server attached to this document, shown so the user sees what the
            // client is told to pay into.
            val bc = card()
            bc.addView(tv(b.optString("account_name"), 14f, INK, bold = true))
            bc.addView(tv("${b.optString("bank_name")} \u00B7 ${b.optString("account_number")}", 13f, MUTED), lp(2, 0))
            page.addView(bc, lp(0, 0))
        }

        errLine()

        // State actions; only drafts can be deleted.
        if (status == "draft") {
            // Drafts get Issue, Edit and Delete. Issued documents never offer Delete.
            primaryBtn(if (busy) "Please wait\u2026" else "Issue " + if (type == "quote") "quote" else "invoice") {
                if (!busy) issueDoc(d.optLong("id"))
            }
            secondaryBtn("Edit") { editForm(d) }
            secondaryBtn("Delete draft") { actKind = "delete"; formError = ""; mode = "action"; render() }
        } else if (status != "void") {
            if (type == "invoice") {
                // With no money block, the balance counts as 0, so neither payment button appears.
                val out = money?.optLong("outstanding_kobo", 0) ?: 0L
                if (out > 0) primaryBtn("Record a payment") {
                    actKind = "pay"; actAmount = ""; actPayer = ""; actMethod = "transfer"
                    actReqId = UUID.randomUUID().toString(); formError = ""; mode = "action"; render()
                }
                if (out > 0 && d.optLong("wht_expected_kobo", 0) > 0)
                    secondaryBtn("Client deducted WHT") {
                        // The amount is prefilled with the expected WHT as plain decimal text,
                        // which the user can change before saving.
                        actKind = "wht"; actAmount = koboText(d.optLong("wht_expected_kobo", 0)); formError = ""; mode = "action"; render()
                    }
                // Mark as sent is offered only from issued, so it does not repeat on a document
                // already sent.
                if (status == "issued") secondaryBtn("Mark as sent") { statusTo(d.optLong("id"), "sent") }
            } else {
                // Accepted quotes go straight to conversion. Issued, sent and viewed quotes offer
                // accept and decline, and a declined quote offers neither.
                if (status == "accepted")
                    primaryBtn("Make invoice") { convert(d.optLong("id")) }
                else if (status in listOf("issued", "sent", "viewed")) {
                    primaryBtn("Client accepted - make invoice") { convert(d.optLong("id")) }
                    if (status == "issued") secondaryBtn("Mark as sent") { statusTo(d.optLong("id"), "sent") }
                    secondaryBtn("Client declined") { statusTo(d.optLong("id"), "declined") }
                }
            }
            // PDF: generated on the server, written to the app cache and shared through a
            // content URI. The share sheet is where the destination is chosen.
            secondaryBtn(if (type == "quote") "Share quote (PDF + link)" else "Share invoice (PDF + link)") {
                // Share sends the PDF through the share sheet, while Open PDF below hands it to a
                // viewer app.
                sharePdf(d, openOnly = false)
            }
            secondaryBtn("Open PDF") { sharePdf(d, openOnly = true) }
            // The public customer link exists only once the document has been issued.
            secondaryBtn("Copy customer link") {
                // A link is built only from a 32-character token. Anything else, including the
                // empty default on drafts, shows "Issue it first".
                val t = d.optString("public_token", "")
                if (t.length == 32) { copy("https://invoices.example/inv/?t=$t"); toast("Link copied") }
                else toast("Issue it first")
            }
            secondaryBtn("Duplicate as a new draft") { duplicateDoc(d.optLong("id")) }
            secondaryBtn("Cancel this " + if (type == "quote") "quote" else "invoice") {
                actKind = "void"; actReason = ""; formError = ""; mode = "action"; render()
            }
        }
    }

    /** Generates the PDF server side, writes it to cacheDir/invoices and shares it.
     *  Cached files are the rendered documents only, never an API response body. */
    private fun sharePdf(d: JSONObject, openOnly: Boolean) {
        // A second PDF request while one is running, or while any other action is busy, is
        // ignored.
        if (busy) return
        busy = true; toast("Preparing PDF\u2026")
        val id = d.optLong("id")
        thread {
            // call is used directly instead of api so the reply can be checked and the file
            // written on this worker thread before anything goes to the UI.
            val (code, json) = call("POST", ENDPOINT,
                JSONObject().put("action", "doc_pdf").put("id", id))
            // A failed PDF still lets the user share something: a plain-text summary of the
            // document goes to the share sheet instead.
            if (code !in 200..299 || json == null || !json.optBoolean("success", false)) {
                ui { busy = false; toast("Could not prepare the PDF. Sharing a text summary instead."); share(summaryText(d)) }
                return@thread
            }
            try {
                // Malformed base64 throws here, and the catch below turns that into a toast plus
                // the text fallback.
                val bytes = Base64.decode(json.optString("pdf_base64", ""), Base64.DEFAULT)
                // Anything but letters, digits, dot, underscore and dash is dropped first. The
                // result must then match the strict pattern, or a name built from the document
                // type and id is used.
                val safeName = "Billam-" + json.optString("filename", "")
                    .replace(Regex("[^A-Za-z0-9._-]"), "")
                // The file name is part of the content URI, so fall back to a fixed name
                // when the server's name is not of the expected form.
                val fname = if (safeName.matches(
                        Regex("Billam-(?:Invoice|Quote|Receipt)-[A-Za-z0-9_-]{1,80}\\.pdf"))) safeName
                    else "Billam-" + (if (d.optString("doc_type") == "quote") "Quote" else "Invoice") + "-$id.pdf"
                // mkdirs leaves an existing folder alone, so a second PDF reuses the same
                // directory.
                val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
                // Sweep anything older than a day before writing a fresh document.
                dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000L) it.delete() }
                val file = File(dir, fname)
                // Writing under the same name replaces the earlier file, so sharing the same
                // document twice leaves one copy.
                file.writeBytes(bytes)
                // A JSON null URL arrives as the text "null" and is treated as none, so no "View
                // online" line is added.
                val purl = json.optString("public_url", "").let { if (it == "null") "" else it }
                ui { busy = false; launchPdf(d, fname, purl, openOnly) }
            } catch (_: Exception) {
                ui { busy = false; toast("Could not prepare the PDF."); share(summaryText(d)) }
            }
        }
    }

    private fun launchPdf(d: JSONObject, fname: String, purl: String, openOnly: Boolean) {
        try {
            // The cache file name becomes the last segment of the content URI, which is why fname
            // was restricted to a fixed pattern.
            val uri = Uri.parse("content://com.garnotec.vtu.invoices/$fname")
            if (openOnly) {
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    // The read grant lets the receiving app open this content URI without holding
                    // its own permission for it.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Outside an Activity context a new-task flag is required or
                    // startActivity throws.
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Open-only stops here and never builds the share text.
                context.startActivity(view); return
            }
            val isQuote = d.optString("doc_type") == "quote"
            // The share text holds the number, the total, and a due or valid-until date and online
            // link when present, and it goes along with the attached PDF.
            val text = buildString {
                append(if (isQuote) "Quote " else "Invoice "); append(d.optString("doc_number", ""))
                append(" - "); append(fmt(d.optLong("gross_total_kobo", 0)))
                val due = d.optString("due_date", "").let { if (it == "null") "" else it }
                if (due.isNotBlank()) { append(if (isQuote) ", valid until " else ", due "); append(due) }
                if (purl.isNotBlank()) { append("\nView online: "); append(purl) }
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_SUBJECT, (if (isQuote) "Quote " else "Invoice ") + d.optString("doc_number", ""))
                // Putting the stream URI in clipData as well lets the read-grant flag cover it
                // when the chooser passes the intent to the chosen app.
                clipData = ClipData.newRawUri("Invoice", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser asks every time instead of using a default app, so the user picks where
            // the PDF goes.
            val choose = Intent.createChooser(send, if (isQuote) "Share quote" else "Share invoice")
            if (context !is Activity) choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(choose)
        } catch (_: ActivityNotFoundException) {
            toast("No app found to open the PDF. Use Share instead.")
        } catch (_: Exception) {
            toast("Could not open the PDF."); share(summaryText(d))
        }
    }

    /** Asks the server for a totals preview and sets the live totals line. The page is
     *  not rebuilt on each keystroke (that would close the keyboard mid-typing), so only
     *  the totals TextView is updated. A short delay coalesces a burst of typing into a
     *  single request, and the seq token means a slow old response can never overwrite
     *  a newer one. */
    private fun scheduleCalc(delayMs: Long) {
        // Each call takes the next token. With a 500 ms delay, three quick keystrokes schedule
        // three runs, and only the last finds its token still current.
        val seq = ++calcSeq
        page.postDelayed({
            // Gives up when a newer call has taken over or the form has been left.
            if (seq != calcSeq || mode != "form") return@postDelayed
            val target = totalsView ?: return@postDelayed
            val items = JSONArray()
            // Unlike docBody, invalid rows are skipped instead of reported, so the preview shows
            // the total of the valid rows while the user is still typing.
            for (item in fItems) {
                val qm = toMilli(item.qty); val pk = toKobo(item.price)
                if (qm != null && qm > 0 && pk != null && pk >= 0)
                    items.put(JSONObject().put("qty_milli", qm).put("unit_price_kobo", pk)
                        .put("taxable", item.taxable))
            }
            // With no valid row, no request is sent, and the line asks for an item.
            if (items.length() == 0) { target.text = "Add an item to see the total"; return@postDelayed }
            val vbp = toBp(fVatRate)
            val body = JSONObject().put("action", "calc_preview").put("items", items)
                .put("vat_enabled", if (fVat) 1 else 0)
                .put("vat_bp", if (fVat && vbp != null) vbp else 750L)
                .put("wht_bp", fWht)
            if (fDiscType != "none") {
                val dv = if (fDiscType == "percent") toBp(fDiscValue) else toKobo(fDiscValue)
                // An empty or zero discount is simply left out of the preview, where docBody would
                // refuse to save.
                if (dv != null && dv > 0) body.put("discount_type", fDiscType).put("discount_value", dv)
            }
            api(body) { ok, d ->
                if (seq != calcSeq || mode != "form" || totalsView != target) return@api
                val t = d.optJSONObject("totals")
                // A failed preview blanks the line instead of leaving older totals that no longer
                // match the input.
                if (!ok || t == null) { target.text = ""; return@api }
                val sb = StringBuilder()
                sb.append("Subtotal  ").append(fmt(t.optLong("subtotal_kobo", 0)))
                if (t.optLong("discount_kobo", 0) > 0)
                    sb.append("\nDiscount  -").append(fmt(t.optLong("discount_kobo", 0)))
                // The VAT line shows whenever VAT is on, even when it comes to zero.
                if (fVat) sb.append("\nVAT  ").append(fmt(t.optLong("vat_kobo", 0)))
                sb.append("\nTotal  ").append(fmt(t.optLong("gross_total_kobo", 0)))
                target.text = sb.toString()
            }
        }, delayMs)
    }

    private fun duplicateDoc(id: Long) {
        // A fresh key is drawn on every call, unlike the form's key, which lasts for one form.
        if (busy) return; busy = true
        val body = JSONObject().put("action", "doc_duplicate").put("id", id)
            .put("client_request_id", UUID.randomUUID().toString())
        api(body) { ok, d ->
            busy = false
            val nd = d.optJSONObject("document")
            // The new draft opens at once through openDoc, which fetches it fresh.
            if (ok && nd != null) { toast("Copied to a new draft"); openDoc(nd.optLong("id")) }
            else { formError = errText(d); render() }
        }
    }

    /** Fetches one receipt's PDF, writes it to cache, and shares it. Mirrors sharePdf:
     *  the bytes never touch disk except as the rendered receipt, and the user chooses
     *  where they go. */
    private fun shareReceipt(rid: Long, number: String, amountText: String, openOnly: Boolean) {
        if (busy) return
        busy = true; toast("Preparing receipt\u2026")
        thread {
            val (code, json) = call("POST", ENDPOINT,
                JSONObject().put("action", "receipt_pdf").put("id", rid))
            // On failure there is no text fallback here, only a retry message.
            if (code !in 200..299 || json == null || !json.optBoolean("success", false)) {
                ui { busy = false; toast("Could not prepare the receipt. Try again.") }
                return@thread
            }
            try {
                val bytes = Base64.decode(json.optString("pdf_base64", ""), Base64.DEFAULT)
                val srv = "Billam-" + json.optString("filename", "")
                    .replace(Regex("[^A-Za-z0-9._-]"), "")
                // Fall back to a fixed name when the server's name is not of the expected form.
                val fname = if (srv.matches(Regex("Billam-Receipt-[A-Za-z0-9_-]{1,80}\\.pdf"))) srv
                            else "Billam-Receipt-$rid.pdf"
                val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
                // Receipts share the invoices cache folder, so this sweep also removes old invoice
                // and quote PDFs.
                dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000L) it.delete() }
                File(dir, fname).writeBytes(bytes)
                val purl = json.optString("public_url", "").let { if (it == "null") "" else it }
                // The receipt number and amount text came from the caller, so the share text does
                // not depend on the PDF reply.
                ui { busy = false; launchReceipt(fname, number, amountText, purl, openOnly) }
            } catch (_: Exception) {
                ui { busy = false; toast("Could not prepare the receipt.") }
            }
        }
    }

    private fun launchReceipt(fname: String, number: String, amountText: String, purl: String, openOnly: Boolean) {
        try {
            // Same URI scheme and authority as launchPdf, so both kinds of PDF resolve from the
            // same folder.
            val uri = Uri.parse("content://com.garnotec.vtu.invoices/$fname")
            if (openOnly) {
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(view); return
            }
            // The text holds the receipt number and the amount the caller formatted, plus the
            // online link when the server gave one.
            val text = buildString {
                append("Receipt "); append(number); append(" - "); append(amountText)
                if (purl.isNotBlank()) { append("\nView online: "); append(purl) }
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_SUBJECT, "Receipt $number")
                // As in launchPdf, the URI goes into clipData so the grant flag covers the
                // attached stream.
                clipData = ClipData.newRawUri("Receipt", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val choose = Intent.createChooser(send, "Share receipt")
            if (context !is Activity) choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(choose)
        } catch (_: ActivityNotFoundException) { toast("No app found to open the PDF.") }
        catch (_: Exception) { toast("Could not open the receipt.") }
    }

    private fun summaryText(d: JSONObject): String {
        val isQuote = d.optString("doc_type") == "quote"
        val sb = StringBuilder()
        // The business name line appears only once a profile has been cached by startForm,
        // openProfile or saveProfile.
        val biz = profile?.optString("business_name", "") ?: ""
        if (biz.isNotBlank()) sb.append(biz).append("\n")
        sb.append(if (isQuote) "Quote " else "Invoice ").append(d.optString("doc_number", ""))
            .append("\nFor: ").append(d.optString("client_name", "")).append("\n")
        d.optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) {
                val item = a.getJSONObject(i)
                sb.append("- ").append(item.optString("description")).append(" x")
                    .append(milliText(item.optLong("qty_milli", 1000))).append(": ")
                    .append(fmt(item.optLong("line_total_kobo", 0))).append("\n")
            }
        }
        sb.append("Total: ").append(fmt(d.optLong("gross_total_kobo", 0))).append("\n")
        // A due line is added only for a real date, not for blank or the text "null".
        d.optString("due_date", "").let { if (it.isNotBlank() && it != "null") sb.append("Due: ").append(it).append("\n") }
        d.optJSONObject("bank")?.let { b ->
            sb.append("Pay to: ").append(b.optString("account_name")).append(", ")
                .append(b.optString("bank_name")).append(" ").append(b.optString("account_number")).append("\n")
        }
        // The summary always ends with a fixed sign-off line, after the bank details when a bank
        // is attached.
        sb.append("Sent with Billam")
        return sb.toString()
    }

    private fun statusTo(id: Long, to: String) {
        val body = JSONObject().put("action", "doc_status").put("id", id).put("status", to)
        // On success the server's copy replaces doc and the error clears. On failure doc stays and
        // the error shows. Both paths re-render the detail page.
        api(body) { ok, d -> formError = if (ok) { doc = d.optJSONObject("document"); "" } else errText(d); render() }
    }

    private fun convert(id: Long) {
        busy = true; render()
        api(JSONObject().put("action", "doc_convert").put("id", id)) { ok, d ->
            busy = false
            // The new invoice draft becomes the open document and tab moves to invoice, so going
            // back lists invoices, where the draft now sits.
            if (ok) { doc = d.optJSONObject("document"); formError = ""; toast("Invoice draft created"); tab = "invoice" }
            else formError = errText(d)
            render()
        }
    }

    // ---------- money actions ----------

    private fun renderAction() {
        // Without an open document there is nothing to act on, so the screen drops back to home.
        val d = doc ?: run { mode = "home"; render(); return }
        // Any actKind not named here is a reverse:id value, since those are the only other values
        // set.
        val title = when {
            actKind == "pay" -> "Record a payment"
            actKind == "wht" -> "WHT deducted by client"
            actKind == "void" -> "Cancel document"
            actKind == "delete" -> "Delete draft"
            else -> "Reverse payment"
        }
        // Back returns to detail without refetching, using the document already held.
        header(title) { mode = "detail"; formError = ""; render() }

        if (actKind == "pay" || actKind == "wht") {
            // The balance shown comes from the server's money block, with 0 when it is missing.
            val out = d.optJSONObject("money")?.optLong("outstanding_kobo", 0) ?: 0L
            page.addView(tv("Balance on this invoice: ${fmt(out)}", 14f, MUTED, bold = true), lp(6, 0))
            label("Amount (\u20A6)")
            // The amount box starts with actAmount, which is empty for payments and the expected
            // WHT for a WHT credit.
            val amt = input("0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 14, actAmount)
            watch(amt) { t -> actAmount = t }
            page.addView(amt, lp(0, 0))
            // Only payments ask for a method and payer. A WHT credit has neither.
            if (actKind == "pay") {
                page.addView(chipRow(listOf(
                    chip("Transfer", actMethod == "transfer") { actMethod = "transfer"; render() },
                    chip("Cash", actMethod == "cash") { actMethod = "cash"; render() },
                    chip("POS", actMethod == "pos") { actMethod = "pos"; render() }
                )), lp(10, 0))
                label("Who paid (optional)")
                val payer = input("Name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160, actPayer)
                watch(payer) { t -> actPayer = t }
                page.addView(payer, lp(0, 0))
                page.addView(tv("This records money you already received. It does not move money in your wallet.", 12f, MUTED), lp(8, 0))
            } else {
                // WHT is a credit against the receivable, never cash. Say so.
                page.addView(tv("Use this when your client paid less because they deducted withholding tax. It reduces the balance but is not counted as money received.", 12f, MUTED), lp(8, 0))
            }
            errLine()
            primaryBtn(if (busy) "Saving\u2026" else "Save") { if (!busy) submitAction(d) }
            return
        }

        // Void and reverse both need a written reason, which submitAction checks before sending.
        if (actKind == "void" || actKind.startsWith("reverse:")) {
            page.addView(tv(
                if (actKind == "void") "Cancelled documents keep their number and stay on record. This cannot be undone."
                else "The payment is cancelled by adding a matching reversal. Both stay on record.",
                13f, MUTED), lp(6, 0))
            label("Reason")
            val reason = input("Why?", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 200, actReason)
            watch(reason) { t -> actReason = t }
            page.addView(reason, lp(0, 0))
            errLine()
            primaryBtn(if (busy) "Please wait\u2026" else "Confirm") { if (!busy) submitAction(d) }
            return
        }

        // Delete draft.
        page.addView(tv("This draft will be removed. Issued documents can never be deleted.", 13f, MUTED), lp(6, 0))
        errLine()
        // Deleting a draft needs no input beyond this confirmation tap.
        primaryBtn(if (busy) "Please wait\u2026" else "Delete draft") { if (!busy) submitAction(d) }
    }

    private fun submitAction(d: JSONObject) {
        formError = ""
        val id = d.optLong("id")
        val body = JSONObject()
        when {
            actKind == "pay" || actKind == "wht" -> {
                // The same parser as item prices, so "2,500" becomes 250000 kobo. A zero, negative
                // or unparseable amount stops here.
                val amt = toKobo(actAmount)
                if (amt == null || amt <= 0) { formError = "Enter the amount."; render(); return }
                if (actKind == "pay")
                    // Only the payment carries the idempotency key drawn when this page was
                    // opened. The WHT credit goes as an adjustment of type wht_credit.
                    body.put("action", "payment_record").put("id", id).put("amount_kobo", amt)
                        .put("method", actMethod).put("payer_name", actPayer.trim())
                        .put("client_request_id", actReqId)
                else
                    body.put("action", "adjustment_add").put("id", id).put("amount_kobo", amt).put("type", "wht_credit")
            }
            actKind == "void" -> {
                if (actReason.isBlank()) { formError = "Give a short reason."; render(); return }
                body.put("action", "doc_void").put("id", id).put("reason", actReason.trim())
            }
            actKind.startsWith("reverse:") -> {
                if (actReason.isBlank()) { formError = "Give a short reason."; render(); return }
                // The payment id is read back out of actKind, so "reverse:42" sends allocation_id
                // 42.
                body.put("action", "payment_reverse").put("allocation_id", actKind.substringAfter(":").toLong())
                    .put("reason", actReason.trim())
            }
            else -> body.put("action", "doc_delete_draft").put("id", id)
        }
        // busy is set only after validation has passed, so a local error never leaves the button
        // stuck on its waiting label.
        busy = true; render()
        api(body) { ok, d2 ->
            busy = false
            if (!ok) { formError = errText(d2); render(); return@api }
            // A deleted draft has no page to return to, so the screen reloads home.
            if (actKind == "delete") { mode = "home"; loadHome(); return@api }
            // When the reply has no document, the previous doc is kept, so detail still has
            // something to show.
            doc = d2.optJSONObject("document") ?: doc
            mode = "detail"; formError = ""
            toast(when {
                actKind == "pay" -> "Payment recorded"
                actKind == "wht" -> "WHT credit added"
                actKind == "void" -> "Cancelled"
                else -> "Payment reversed"
            })
            render()
        }
    }

    // ---------- profile ----------

    private fun openProfile() {
        // The page renders at once with whatever the profile fields hold, then fills in when the
        // fetch answers.
        mode = "profile"; formError = ""; render()
        api(JSONObject().put("action", "profile_get")) { ok, d ->
            if (ok) {
                profile = d.optJSONObject("profile")
                pName = profile?.optString("business_name", "") ?: ""
                pPhone = profile?.optString("phone", "") ?: ""
                pEmail = profile?.optString("email", "") ?: ""
                pAddress = profile?.optString("address", "") ?: ""
                pTin = profile?.optString("tin", "") ?: ""
                // The form fields are replaced only on success, so a failed fetch leaves earlier
                // values in place.
                pVat = (profile?.optInt("vat_enabled", 0) ?: 0) == 1
                pVatRate = rateText(profile?.optInt("vat_bp", 750) ?: 750)
            }
            // The bank list is requested on either outcome, and the page re-renders only if the
            // user is still on it.
            api(JSONObject().put("action", "bank_list")) { ok2, d2 ->
                if (ok2) banks = jlist(d2.optJSONArray("banks"))
                if (mode == "profile") render()
            }
        }
    }

    private fun renderProfile() {
        header("Business details") { mode = "home"; loadHome() }
        page.addView(tv("This appears at the top of your invoices and quotes.", 13f, MUTED), lp(4, 0))

        label("Business name")
        val name = input("e.g. Ade Crafts", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160, pName)
        watch(name) { t -> pName = t }
        page.addView(name, lp(0, 0))

        label("Phone")
        val phone = input("Phone number", InputType.TYPE_CLASS_PHONE, 40, pPhone)
        watch(phone) { t -> pPhone = t }
        page.addView(phone, lp(0, 0))

        label("Email")
        val email = input("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 160, pEmail)
        watch(email) { t -> pEmail = t }
        page.addView(email, lp(0, 0))

        label("Address")
        val addr = input("Address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 300, pAddress)
        watch(addr) { t -> pAddress = t }
        page.addView(addr, lp(0, 0))

        label("Tax ID (optional)")
        val tin = input("TIN", InputType.TYPE_CLASS_TEXT, 40, pTin)
        watch(tin) { t -> pTin = t }
        page.addView(tin, lp(0, 0))

        // Turning VAT off hides the rate box but keeps its text, and saveProfile then sends 750 as
        // the rate.
        page.addView(chipRow(listOf(
            chip(if (pVat) "I charge VAT" else "I do not charge VAT", pVat) { pVat = !pVat; render() }
        )), lp(12, 0))
        // The user's own VAT rate, saved with the profile and used as the default on new
        // documents. Each document can still override it.
        if (pVat) {
            label("My VAT rate (%)")
            val vr = input("e.g. 7.5", InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL, 6, pVatRate)
            watch(vr) { t -> pVatRate = t }
            page.addView(vr, lp(0, 0))
            page.addView(tv("You can change this any time. New invoices use it by default, and you can still change the rate on each invoice.",
                12f, MUTED), lp(4, 0))
        }

        label("Bank accounts (shown on invoices)")
        for (b in banks) {
            val bc = card()
            // is_default 1 appends a default marker after the account name.
            bc.addView(tv("${b.optString("account_name")}" +
                (if (b.optInt("is_default", 0) == 1) "  \u00B7 default" else ""), 14f, INK, bold = true))
            bc.addView(tv("${b.optString("bank_name")} \u00B7 ${b.optString("account_number")}", 13f, MUTED), lp(2, 0))
            // Edit fills the form below so a typo can be corrected instead of forcing a
            // delete-and-retype; Remove deletes this one specific account.
            val acts = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            acts.addView(tv("Edit", 13f, ORANGE, bold = true).apply {
                setPadding(0, dp(8), dp(20), dp(4))
                setOnClickListener {
                    // Edit copies the account into the form and sets bEditId, so the next Save
                    // updates this account instead of adding one.
                    bEditId = b.optLong("id"); bBank = b.optString("bank_name")
                    bNumber = b.optString("account_number"); bAccName = b.optString("account_name")
                    formError = ""; render()
                }
            })
            acts.addView(tv("Remove", 13f, RED, bold = true).apply {
                setPadding(0, dp(8), 0, dp(4))
                setOnClickListener {
                    // One removal at a time: a tap while any request is busy is ignored.
                    if (busy) return@setOnClickListener; busy = true
                    api(JSONObject().put("action", "bank_delete").put("id", b.optLong("id"))) { ok2, d2 ->
                        busy = false
                        // Filter by id rather than by position, so the right row goes even
                        // if the list has changed underneath.
                        if (ok2) {
                            banks = banks.filter { it.optLong("id") != b.optLong("id") }
                            // When the removed account was the one being edited, the form is
                            // cleared so Save cannot send an id that no longer exists.
                            if (bEditId == b.optLong("id")) { bEditId = 0; bBank = ""; bNumber = ""; bAccName = "" }
                            toast("Removed")
                        } else formError = errText(d2)
                        render()
                    }
                }
            })
            bc.addView(acts)
            page.addView(bc, lp(6, 0))
        }
        // The hint follows bEditId, so the user can see whether Save will edit an account or add a
        // new one.
        page.addView(tv(
            if (bEditId > 0) "Editing this account. Change what is wrong, then tap Save."
            else "Add a bank account. Fill the three boxes below exactly as your bank shows them.",
            12f, MUTED), lp(10, 0))

        label("Bank name (for example GTBank, Access, Opay)")
        val bn = input("Bank name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, bBank)
        watch(bn) { t -> bBank = t }
        page.addView(bn, lp(8, 0))
        label("Account number")
        // The box limits input to 10 characters, and saveProfile requires exactly 10 when any bank
        // field is filled.
        val an = input("Account number (10 digits)", InputType.TYPE_CLASS_NUMBER, 10, bNumber)
        watch(an) { t -> bNumber = t }
        page.addView(an, lp(8, 0))
        label("Account name (the person or business the account belongs to)")
        val aname = input("Account name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160, bAccName)
        watch(aname) { t -> bAccName = t }
        page.addView(aname, lp(8, 0))

        errLine()
        // One Save covers both the profile and the bank form, and saveProfile decides whether the
        // second call is needed.
        primaryBtn(if (busy) "Saving\u2026" else "Save") { if (!busy) saveProfile() }
    }

    private fun saveProfile() {
        formError = ""
        // The business name is the only profile field this screen requires.
        if (pName.isBlank()) { formError = "Add your business name."; render(); return }
        val vbp = toBp(pVatRate)
        // The same VAT range check as docBody: 0 to 10000 basis points, and only while VAT is on.
        if (pVat && (vbp == null || vbp < 0 || vbp > 10000)) {
            formError = "Enter a VAT rate between 0 and 100."; render(); return
        }
        // A bank account is saved only when something was typed; an empty bank form
        // means "profile only", not "delete the account".
        val anyBank = bBank.isNotBlank() || bNumber.isNotBlank() || bAccName.isNotBlank()
        // Filling only the bank name fails here, as does a 9-digit account number. All three
        // fields must be given together.
        if (anyBank && (bBank.isBlank() || bNumber.length != 10 || bAccName.isBlank())) {
            formError = "For a bank account, fill all three fields; the number must be 10 digits."
            render(); return
        }
        // busy stays set across both calls when a bank is saved and is cleared only where the
        // chain ends.
        busy = true; render()
        val body = JSONObject().put("action", "profile_save")
            .put("business_name", pName.trim()).put("phone", pPhone.trim()).put("email", pEmail.trim())
            .put("address", pAddress.trim()).put("tin", pTin.trim())
            .put("vat_enabled", if (pVat) 1 else 0)
            .put("vat_bp", if (pVat && vbp != null) vbp else 750L)
        api(body) { ok, d ->
            if (!ok) { busy = false; formError = errText(d); render(); return@api }
            // The saved profile replaces the cache, so later forms take their VAT defaults from
            // it.
            profile = d.optJSONObject("profile")
            if (!anyBank) { busy = false; toast("Saved"); mode = "home"; loadHome(); return@api }
            // Save the bank account too, so one Save button covers both. bEditId picks
            // an edit of the account being corrected over adding a new one.
            val bankBody = JSONObject().put("action", "bank_save")
                .put("bank_name", bBank.trim()).put("account_number", bNumber.trim())
                .put("account_name", bAccName.trim())
            // With bEditId set, the id goes along so the server updates that account; without it,
            // a new account is added.
            if (bEditId > 0) bankBody.put("id", bEditId)
            api(bankBody) { ok2, d2 ->
                busy = false
                if (!ok2) { formError = errText(d2); render(); return@api }
                // Clear the bank form after a successful save.
                bBank = ""; bNumber = ""; bAccName = ""; bEditId = 0
                toast("Saved"); mode = "home"; loadHome()
            }
        }
    }
}
