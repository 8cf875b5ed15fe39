/*
 * Runs a three-step card wallet top-up inside one rebuilt content column: an amount entry, a
 * confirmation page that opens TcFlutterwaveActivity, and a verification page driven by server
 * reconciliation. The `step` and `outcome` fields choose what render() draws, and handlers change
 * those fields before calling render(), which rebuilds the column from scratch. Network calls run
 * on plain threads and post results back with runOnUiThread, where `busy`, isFinishing and step
 * checks decide whether the result still applies. An unresolved payment uid is kept in private
 * SharedPreferences, so a later visit routes the user to check it before another charge can be
 * created.
 */
package com.garnotec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garnotec.app.ui.TeleclaspSpinner
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

/**
 * Native card funding in three steps: amount, pay, verify.
 * The payment is created on the server, paid through TcFlutterwaveActivity and then
 * confirmed / polled on the server; success is shown only when the server reports
 * the payment as credited.
 */
class TcCardActivity : Activity() {

    private val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    private val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    private val CARD_METHOD = "card"
    private val MOMO_METHOD = "mobile_money"
    /**
     * onActivityResult handles only results that carry this code and ignores all others.
     */
    private val REQ_CHECKOUT = 7421                    // request code for TcFlutterwaveActivity
    /**
     * Bounds are in whole naira. refreshAmount enables Continue only inside them and startPayment
     * checks them again, so the server receives between 10,000 and 100,000,000 kobo.
     */
    private val MIN_NAIRA = 100L
    private val MAX_NAIRA = 1_000_000L

    /**
     * render() switches on this value, and any value other than 0 or 1 draws the verify page.
     */
    private var step = 0                               // 0 amount · 1 pay · 2 verify
    /**
     * Holds digits only, at most 7 from the keypad, while a chip replaces it whole. It is parsed
     * with toLongOrNull, so an empty string counts as zero.
     */
    private var amountStr = ""                         // wallet input (naira)
    private var method = CARD_METHOD                    // paymentMethod for current QUOTE
    private var paymentUid: String? = null              // reused by SDK callback, reconciliation, and history
    private var checkoutUrl = ""                        // hosted checkout URL, cleared for native payments
    private var sdkLaunched = false                     // prevents rapid double launch of the same payment
    private var idemKey: String? = null
    private var idemFor = ""                            // "<naira>|<method>"
    /**
     * True only while the create-payment request is outstanding. It blocks Back, tab switches, a
     * second Continue and the payment launch.
     */
    private var busy = false
    private var notice: String? = null                 // quote/pay error
    /**
     * Read only while step is 2.
     */
    private var outcome = 0                            // 0 confirming · 1 confirmed · 2 failed · 3 pending
    /**
     * Counts reconcile responses that had no final status; it is reset to 0 whenever verification
     * restarts.
     */
    private var polls = 0

    /**
     * Opened lazily so the prefs are read only once the Context is attached. Each save overwrites
     * the same keys, so the file holds at most one unresolved attempt.
     */
    private val pendingPrefs by lazy { getSharedPreferences("tc_native_card_pending", MODE_PRIVATE) }

    /**
     * Does nothing without a uid. It runs after the server creates the payment and again after
     * sdkLaunched becomes true, so the stored flag follows the launch.
     */
    private fun savePendingPayment() {
        val uid = paymentUid ?: return
        pendingPrefs.edit()
            .putString("payment_uid", uid)
            .putString("tx_ref", sdkReference)
            .putString("amount", amountStr)
            .putBoolean("sdk_launched", sdkLaunched)
            .apply()
    }
    /**
     * A stored non-blank uid is what makes startPayment show the previous-payment dialog instead
     * of creating a payment.
     */
    private fun hasUnresolvedPayment(): Boolean =
        !pendingPrefs.getString("payment_uid", null).isNullOrBlank()

    /**
     * Wipes every key in this prefs file. Runs on a credited or failed status, on Back to amount
     * before launch, and before a forced new payment.
     */
    private fun clearPendingPayment() {
        pendingPrefs.edit().clear().apply()
    }

    /**
     * Loads the stored attempt into the fields but parks the screen on the amount step with a
     * fresh verify state. The user therefore sees the stored amount, and Continue leads to the
     * dialog. Returns false for a missing or blank uid and leaves the fields untouched.
     */
    private fun restorePendingPayment(): Boolean {
        val uid = pendingPrefs.getString("payment_uid", null) ?: return false
        if (uid.isBlank()) return false
        paymentUid = uid
        sdkReference = pendingPrefs.getString("tx_ref", "").orEmpty()
        amountStr = pendingPrefs.getString("amount", "").orEmpty()
        sdkLaunched = pendingPrefs.getBoolean("sdk_launched", false)
        step = 0
        outcome = 0
        polls = 0
        return true
    }

    /**
     * Copies only the abandoned uid into a separate history prefs file. It then clears the record,
     * uid, reference, launch flag, key and notice, so the following startPayment passes the
     * unresolved check and requests a new payment under a new key.
     */
    private fun startFreshCardPayment() {
        val previous = pendingPrefs.getString("payment_uid", null)
        if (!previous.isNullOrBlank()) {
            getSharedPreferences("tc_card_payment_history", MODE_PRIVATE)
                .edit().putString("previous_payment_uid", previous).apply()
        }
        clearPendingPayment()
        paymentUid = null
        sdkReference = ""
        sdkLaunched = false
        idemKey = null
        idemFor = ""
        notice = null
        startPayment()
    }

    /**
     * Main-looper handler for the 3-second poll retries. onDestroy removes all its callbacks, so
     * no retry fires after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var content: LinearLayout
    private val segs = ArrayList<View>()

    /**
     * Recreated by renderAmount each time step 0 is drawn. refreshAmount writes to these, so it
     * must run only after renderAmount has built them.
     */
    private lateinit var amountView: TextView
    private lateinit var amountErr: TextView
    private lateinit var contBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session token the screen closes.
        if (CustomerSession.getToken(this).isNullOrBlank()) {
            Toast.makeText(this, "Please log in again", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The return value is ignored: with or without a stored attempt, the screen opens on the
        // amount step.
        restorePendingPayment()
        buildShell()
        render()
    }

    override fun onDestroy() {
        // Worker threads already running are not stopped; their UI callbacks check isFinishing
        // instead.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Back is ignored while a request is running; from the pay step it returns to the amount step.
    override fun onBackPressed() {
        if (busy) return
        if (step == 1) { step = 0; notice = null; render() } else super.onBackPressed()
    }

    // ---------- view helpers ----------

    private fun dp(v: Int) = TcUi.dp(this, v)
    /**
     * Defaults to full width and wrap height. lp(0, WRAP) combined with a weight gives the
     * proportional columns in rows.
     */
    private fun lp(w: Int = MATCH, h: Int = WRAP) = LinearLayout.LayoutParams(w, h)
    /**
     * Adds an empty spacer v dp tall to the content column; gap(0) adds a zero-height view.
     */
    private fun gap(v: Int) { content.addView(View(this), lp(h = dp(v))) }
    /**
     * Example: 1000000 becomes "₦1,000,000". Locale.US fixes the comma grouping whatever the
     * device locale is.
     */
    private fun fmt(n: Long): String =
        "\u20A6" + NumberFormat.getIntegerInstance(Locale.US).format(n)

    /**
     * Replaces whatever the box holds with a single tinted message. ok chooses success colours and
     * a check mark; otherwise error colours and "!" are used.
     */
    private fun showBanner(box: LinearLayout, ok: Boolean, msg: String) {
        box.removeAllViews()
        box.addView(TcUi.text(this, (if (ok) "✓  " else "!  ") + msg, 15f,
            if (ok) TcTheme.SUCCESS else TcTheme.ERROR, true).apply {
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = TcUi.rect(this@TcCardActivity,
                if (ok) TcTheme.SUCCESS_TINT else TcTheme.ERROR_TINT, 16)
        }, lp())
    }

    /**
     * Adds the banner to content only when notice is set. The box is not kept, so every render
     * builds it again from the current notice.
     */
    private fun noticeBox() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (notice != null) { showBanner(box, false, notice!!); content.addView(box, lp()); gap(8) }
    }

    /**
     * The key column has weight 1 and the value 1.4, so the value gets about 58% of the width. A
     * 1-pixel divider in colour `line` follows unless `last` is true.
     */
    private fun row(parent: LinearLayout, k: String, v: String, kc: Int, vc: Int, line: Int, last: Boolean) {
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(14), 0, dp(14))
            addView(TcUi.text(this@TcCardActivity, k, 14f, kc),
                lp(0, WRAP).apply { weight = 1f })
            addView(TcUi.text(this@TcCardActivity, v, 15f, vc, true).apply {
                gravity = Gravity.END },
                lp(0, WRAP).apply { weight = 1.4f })
        }
        parent.addView(r, lp())
        if (!last) parent.addView(View(this).apply { setBackgroundColor(line) }, lp(MATCH, 1))
    }

    // ---------- shell ----------

    private fun buildShell() {
        // Builds the fixed frame once: a header whose arrow goes through onBackPressed, the tab
        // strip, and a scroll view. Its inner column `content` is the only part that render()
        // clears.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(TcTheme.PAGE)
            fitsSystemWindows = true
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(6), dp(20), 0)
            addView(TcUi.text(this@TcCardActivity, "‹", 30f, TcTheme.TEXT, true).apply {
                setPadding(0, 0, dp(16), dp(4)); setOnClickListener { onBackPressed() } })
            addView(TcUi.text(this@TcCardActivity, "Add money", 20f, TcTheme.TEXT, true))
        }, lp())
        // The Card tab (index 1) is preselected. A tap is passed to TcNav.go only while no request
        // is running.
        root.addView(TcUi.tabStrip(this, listOf("Bank","Card","Billam"), 1) { if (!busy) TcNav.go(this, it) }, lp())
        val scroll = ScrollView(this).apply { isFillViewport = true }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(16)) }
        scroll.addView(content, lp())
        // Zero height with weight 1 lets the scroll area fill the space left below the header and
        // tabs.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
        setContentView(root)
    }

    /**
     * Every screen change goes through here. Clearing content first means the previous step's
     * views and listeners are discarded, not updated.
     */
    private fun render() {
        content.removeAllViews()
        when (step) { 0 -> renderAmount(); 1 -> renderPay(); else -> renderVerify() }
    }

    // ---------- STEP 0 amount ----------

    private fun renderAmount() {
        content.addView(TcUi.text(this, "Fund with card", 23f, TcTheme.TEXT, true), lp())
        gap(5)
        content.addView(TcUi.text(this, "Add money securely to your Billam wallet",
            13f, TcTheme.TEXT_SOFT), lp())
        gap(18)

        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(18), dp(18), dp(18), dp(18)); background = TcUi.rect(this@TcCardActivity, TcTheme.CARD, 22, TcTheme.CARD_BORDER, 1) }
        card.addView(TcUi.label(this, "AMOUNT TO ADD").apply { gravity = Gravity.CENTER }, lp())
        amountView = TcUi.text(this, "₦0", 40f, TcTheme.TEXT, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(5)) }
        card.addView(amountView, lp())
        amountErr = TcUi.text(this, " ", 12f, TcTheme.ERROR).apply { gravity = Gravity.CENTER }
        card.addView(amountErr, lp())
        content.addView(card, lp())
        gap(14)

        // Quick-amount chips
        val chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each chip replaces the typed amount with its value and re-validates. For example, ₦5,000
        // sets amountStr to "5000". A short press animation follows.
        for (a in listOf(1000L, 5000L, 10000L)) {
            chips.addView(TcUi.text(this, fmt(a), 13f, TcTheme.ORANGE, true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(11), 0, dp(11))
                background = TcUi.rect(this@TcCardActivity, TcTheme.ORANGE_TINT, 14, TcTheme.ORANGE_TINT_BORDER, 1)
                setOnClickListener {
                    amountStr = a.toString(); refreshAmount()
                    val anim = this.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80)
                    anim.withEndAction { this.animate().scaleX(1f).scaleY(1f).setDuration(100).start() }.start()
                } }, lp(0, dp(44)).apply { weight = 1f; setMargins(dp(3), 0, dp(3), 0) })
        }
        content.addView(chips, lp())
        gap(12)

        // Custom keypad
        content.addView(TcUi.keypad(this) { k ->
            if (k == "⌫") { if (amountStr.isNotEmpty()) amountStr = amountStr.dropLast(1) }
            else if (amountStr.length < 7 && !(amountStr.isEmpty() && k == "0")) { amountStr += k }
            // Every key press re-runs validation, even an ignored one. Digits are appended only
            // below 7 digits and never as a leading zero. The longest entry, 9999999, is above
            // MAX_NAIRA and shows the maximum error, and backspace on an empty amount does
            // nothing.
            refreshAmount()
        }, lp())
        gap(14)

        noticeBox()
        contBtn = TcUi.primaryButton(this, "Continue securely  →")
        contBtn.setOnClickListener { startPayment() }
        content.addView(contBtn, lp())
        gap(12)
        content.addView(TcUi.text(this, "Secured by Flutterwave • Wallet credited after verification",
            11f, TcTheme.TEXT_SOFT).apply { gravity = Gravity.CENTER }, lp())

        // The card starts invisible and 12dp lower, then fades and slides into place over 220 ms
        // each time step 0 is drawn.
        card.alpha = 0f; card.translationY = dp(12).toFloat()
        card.animate().alpha(1f).translationY(0f).setDuration(220).start()
        // Sets the display, error text and button state for the current amountStr, including an
        // amount restored from storage.
        refreshAmount()
    }

    /**
     * Worked cases: "" shows ₦0 in the hint colour with no error and the button off. "50" shows
     * the minimum error, button off. "5000" shows ₦5,000 with the button on unless busy. "2000000"
     * shows the maximum error, button off.
     */
    private fun refreshAmount() {
        val amt = amountStr.toLongOrNull() ?: 0L
        amountView.text = if (amt > 0) fmt(amt) else "₦0"
        amountView.setTextColor(if (amt > 0) TcTheme.TEXT else TcTheme.HINT)
        amountErr.text = when {
            amt == 0L -> " "
            amt < MIN_NAIRA -> "Minimum is ₦100"
            amt > MAX_NAIRA -> "Maximum is ₦1,000,000"
            else -> " "
        }
        TcUi.setEnabledBtn(contBtn, amt in MIN_NAIRA..MAX_NAIRA && !busy)
    }

    // ---------- STEP 0 -> 1  (create payment) ----------

    private fun startPayment() {
        if (busy) return
        // Any stored uid blocks creation. The dialog offers three choices: check it (jump to
        // verify and poll), cancel, or force a new attempt.
        if (hasUnresolvedPayment()) {
            AlertDialog.Builder(this)
                .setTitle("Previous payment")
                .setMessage(
                    "You have an earlier payment whose final status may still be pending. " +
                        "Starting a new payment could result in another charge. Check the previous payment first."
                )
                .setPositiveButton("Check previous") { _, _ ->
                    paymentUid = pendingPrefs.getString("payment_uid", null)
                    // The success card shows the checked payment's own amount, not the one typed since.
                    amountStr = pendingPrefs.getString("amount", "").orEmpty()
                    // The verify state is reset, so polling starts a full round of up to 10 checks
                    // with the spinner showing.
                    step = 2
                    outcome = 0
                    polls = 0
                    render()
                    poll()
                }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Start new anyway") { _, _ -> startFreshCardPayment() }
                .show()
            return
        }
        // Returns silently for an unparsable or out-of-range amount; the disabled button normally
        // keeps this from being reached.
        val amt = amountStr.toLongOrNull() ?: return
        if (amt > MAX_NAIRA || amt < MIN_NAIRA) return
        val token = CustomerSession.getToken(this)
        if (token.isNullOrBlank()) { Toast.makeText(this, "Please sign in again.", Toast.LENGTH_SHORT).show(); return }
        // For example, ₦5,000 is sent as 500000.
        val amountKobo = amt * 100L                    // whole naira -> exact kobo
        val sig = "$amt|$method"
        // The same amount and method reuse the key, so retrying after a failed create sends it
        // again. A change such as 5000|card to 6000|card makes a new key: "tcf" followed by 32 hex
        // digits.
        if (idemKey == null || idemFor != sig) { idemKey = "tcf" + UUID.randomUUID().toString().replace("-", ""); idemFor = sig }
        val key = idemKey!!
        // The flag and button are set before the thread starts, so a second tap returns at the
        // busy check.
        busy = true; notice = null; contBtn.text = "Creating secure payment…"; TcUi.setEnabledBtn(contBtn, false)
        Thread {
            val q = ApiClient.initializeNativeCardFunding(token, amountKobo, key)
            runOnUiThread {
                // busy is cleared before the finishing check, so the flag cannot stay set even
                // when the result is discarded.
                busy = false
                if (isFinishing) return@runOnUiThread
                val payment = q?.optJSONObject("payment")
                val paymentUid = payment?.optString("payment_uid", "").orEmpty()
                val txRef = payment?.optString("tx_ref", "").orEmpty()
                // The payment is accepted only if success is true, uid and tx_ref are non-blank,
                // and sdk_ready is true. Otherwise the server's message, or a generic one, is
                // shown on the amount step and nothing is stored.
                if (q == null || !q.optBoolean("success", false) || paymentUid.isBlank() || txRef.isBlank() ||
                    payment == null || !payment.optBoolean("sdk_ready", false)) {
                    notice = q?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to prepare payment. Please try again."
                    render(); return@runOnUiThread
                }
                // `this.` writes the field rather than the local val of the same name.
                this.paymentUid = paymentUid
                checkoutUrl = ""
                sdkLaunched = false
                sdkReference = txRef
                sdkAmountMinor = payment.optLong("amount_minor", 0L)
                // Stored before the pay page appears, so an app restart between create and pay
                // still leaves a record to check.
                savePendingPayment()
                val customer = q.optJSONObject("customer"); val sdkConfig = q.optJSONObject("sdk_config")
                // Missing customer or config values become empty strings. launchNativePayment
                // refuses to start when the email or either key is blank.
                sdkEmail = customer?.optString("email", "").orEmpty()
                sdkFirstName = customer?.optString("first_name", "").orEmpty()
                sdkLastName = customer?.optString("last_name", "").orEmpty()
                sdkPublicKey = sdkConfig?.optString("public_key", "").orEmpty()
                sdkEncryptionKey = sdkConfig?.optString("encryption_key", "").orEmpty()
                step = 1; render()
            }
        }.start()
    }

    // ---------- STEP 1 PAY ----------

    private fun renderPay() {
        content.addView(TcUi.text(this, "Confirm card funding", 23f, TcTheme.TEXT, true), lp()); gap(8)
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)); background = TcUi.rect(this@TcCardActivity, TcTheme.CARD, TcTheme.R_CARD, TcTheme.CARD_BORDER, 1) }
        // The amount is re-parsed from amountStr, not taken from the server's amount_minor.
        val amt = amountStr.toLongOrNull() ?: 0L
        row(card, "Amount", fmt(amt), TcTheme.TEXT_SOFT, TcTheme.TEXT, TcTheme.CARD_BORDER, false)
        row(card, "Payment method", "Debit / Credit Card", TcTheme.TEXT_SOFT, TcTheme.TEXT, TcTheme.CARD_BORDER, false)
        row(card, "Currency", "NGN", TcTheme.TEXT_SOFT, TcTheme.TEXT, TcTheme.CARD_BORDER, true)
        content.addView(card, lp()); gap(10)
        content.addView(TcUi.text(this, "Your payment will be processed by Flutterwave. Your wallet will update only after verification.",
            14f, TcTheme.TEXT_SOFT), lp())
        gap(10)

        noticeBox()
        val payBtn = TcUi.primaryButton(this, "Pay securely  →")
        payBtn.setOnClickListener { launchNativePayment() }
        content.addView(payBtn, lp()); gap(8)
        val backBtn = TcUi.darkButton(this, "Back to amount")
        backBtn.setOnClickListener {
            // Once the SDK has been launched, going back is refused so that a second payment
            // cannot be created for the same attempt. Otherwise the uid, its stored record and the
            // key are dropped so the next Continue requests a new payment.
            if (sdkLaunched) { notice = "This payment has already been started. Check its status before creating another."; render() }
            else { clearPendingPayment(); paymentUid = null; idemKey = null; idemFor = ""; step = 0; notice = null; render() }
        }
        content.addView(backBtn, lp())
    }

    /**
     * Filled from the create response and read by launchNativePayment. sdkReference is also kept
     * in the pending record.
     */
    private var sdkEmail = ""
    private var sdkFirstName = ""
    private var sdkLastName = ""
    private var sdkPublicKey = ""
    private var sdkEncryptionKey = ""
    private var sdkReference = ""
    /**
     * Minor units (kobo) as returned by the server.
     */
    private var sdkAmountMinor = 0L

    private fun launchNativePayment() {
        if (busy) return
        // One launch per created payment. Once the flag is set, further taps only show a notice,
        // so a second checkout for the same tx_ref does not start.
        if (sdkLaunched) { notice = "Payment already started. Check its status before trying again."; render(); return }
        // 10000 minor units equals MIN_NAIRA after the ×100 conversion. If any required value is
        // missing, the bank-transfer notice is shown instead.
        if (sdkReference.isBlank() || sdkAmountMinor < 10000L || sdkEmail.isBlank() ||
            sdkPublicKey.isBlank() || sdkEncryptionKey.isBlank()) {
            notice = "Secure card payments are temporarily unavailable. Please use Bank Transfer while we complete payment configuration."; render(); return
        }
        val uid = paymentUid ?: return
        // The flag is set and persisted before the activity starts, so a record restored after the
        // app dies during checkout shows the attempt as launched.
        sdkLaunched = true
        savePendingPayment()
        val intent = Intent(this, TcFlutterwaveActivity::class.java).apply {
            putExtra("payment_uid", uid)
            putExtra("tx_ref", sdkReference)
            putExtra("amount_minor", sdkAmountMinor)
            putExtra("email", sdkEmail)
            putExtra("first_name", sdkFirstName)
            putExtra("last_name", sdkLastName)
            putExtra("public_key", sdkPublicKey)
            putExtra("encryption_key", sdkEncryptionKey)
        }
        // If the launch throws, the flag stays true, so the user must check the status rather than
        // launch again.
        try { startActivityForResult(intent, REQ_CHECKOUT) } catch (_: Exception) {
            notice = "Unable to open native payment. Check its status before trying again."; render()
        }
    }

    // Checkout result: a numeric transaction id is confirmed with the server, otherwise the server is polled.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CHECKOUT) return
        // A non-OK result, or no extra, gives an empty id, which goes straight to polling.
        val transactionId = if (resultCode == RESULT_OK) data?.getStringExtra("transaction_id").orEmpty() else ""
        step = 2; outcome = 0; polls = 0
        render()
        // Only 1 to 30 digits pass. For example, "123456" is confirmed first, while "" or "abc"
        // skip straight to polling.
        if (transactionId.matches(Regex("^[0-9]{1,30}$"))) confirmPayment(transactionId) else poll()
    }

    /**
     * Sends the checkout's transaction id to the server and ignores any error. It then polls if
     * the screen is still on the verify step, so the reconciled status, not this call, decides the
     * outcome.
     */
    private fun confirmPayment(transactionId: String) {
        val uid = paymentUid ?: return
        val token = CustomerSession.getToken(this) ?: return
        Thread {
            try { ApiClient.confirmNativeCardFunding(token, uid, transactionId) } catch (_: Exception) { }
            runOnUiThread { if (!isFinishing && step == 2) poll() }
        }.start()
    }

    // ---------- STEP 1 -> 2  (poll) ----------

    private fun poll() {
        // Each call makes one reconcile request for the current uid and returns early without a
        // uid or token. Retries are scheduled only from the non-final branch below.
        val uid = paymentUid ?: return
        val token = CustomerSession.getToken(this) ?: return
        Thread {
            val r = ApiClient.reconcileNativeCardFunding(token, uid)
            val payment = r?.optJSONObject("payment")
            val status = payment?.optString("status", "").orEmpty()
            runOnUiThread {
                // Late responses are dropped if the screen is closing or has left the verify step.
                if (isFinishing || step != 2) return@runOnUiThread
                when (status) {
                    "failed" -> {
                        // A failed status clears the stored record and the attempt fields, so the
                        // next Continue creates a new payment with a new key.
                        clearPendingPayment(); paymentUid = null; sdkReference = ""; sdkLaunched = false; idemKey = null; idemFor = ""; notice = null; outcome = 2; render()
                    }
                    "credited" -> { clearPendingPayment(); outcome = 1; setResult(RESULT_OK); render() }
                    "expired", "cancelled" -> { outcome = 2; render() }
                    else -> {
                        // An unknown or missing status, including a null response, counts as one
                        // poll. After polls 1 to 9 a retry is scheduled, so the 10th non-final
                        // answer, after about 27 seconds of waits, shows the still-pending screen.
                        polls++
                        if (polls < 10) handler.postDelayed({ poll() }, 3000L) else { outcome = 3; render() }
                    }
                }
            }
        }.start()
    }

    // ---------- STEP 2 VERIFY (confirmed / failed / pending) ----------

    private fun renderVerify() {
        when (outcome) {
            0, 3 -> {
                val stillPending = outcome == 3
                val spinner = TeleclaspSpinner(this).apply { start() }
                val col = LinearLayout(this).apply { gravity = Gravity.CENTER }
                // The spinner appears only while checking; the pending state shows Check again and
                // Done instead.
                if (!stillPending) col.addView(spinner, lp(dp(64), dp(64)))
                content.addView(col, lp()); gap(8)
                content.addView(TcUi.text(this, "Checking payment status", 22f, TcTheme.TEXT, true)
                    .apply { gravity = Gravity.CENTER }, lp())
                gap(8)
                content.addView(TcUi.text(this,
                    if (stillPending)
                        "Your payment is still pending. You can leave this screen and check again later. Your wallet will update only after successful verification."
                    else
                        "Checking your payment securely. You can leave this screen; your wallet will update after confirmation.",
                    14f, TcTheme.TEXT_SOFT).apply { gravity = Gravity.CENTER }, lp())
                if (stillPending) {
                    gap(10)
                    val checkAgainBtn = TcUi.primaryButton(this, "Check again")
                    // Check again restarts a full round of up to 10 polls.
                    checkAgainBtn.setOnClickListener { outcome = 0; polls = 0; render(); poll() }
                    content.addView(checkAgainBtn, lp()); gap(10)
                    val doneBtn = TcUi.darkButton(this, "Done")
                    doneBtn.setOnClickListener { finish() }
                    content.addView(doneBtn, lp())
                }
            }
            1 -> {
                // The amount comes from amountStr, which the Check previous path reloads from
                // storage. The payment uid serves as the displayed reference.
                val amt = amountStr.toLongOrNull() ?: 0L
                val amtLabel = fmt(amt)
                val txLabel = paymentUid ?: ""
                val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(20), dp(24), dp(20), dp(20)); background = TcUi.rect(this@TcCardActivity, TcTheme.NAVY, TcTheme.R_CARD) }
                card.addView(TcUi.text(this, "✓", 27f, TcTheme.ON_NAVY, true).apply {
                    gravity = Gravity.CENTER; background = TcUi.oval(this@TcCardActivity, TcTheme.SUCCESS) },
                    lp(dp(58), dp(58)))
                gap(0)
                card.addView(TcUi.text(this, "Payment successful", 19f, TcTheme.ON_NAVY, true)
                    .apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(5)) }, lp())
                card.addView(TcUi.text(this, "Your Billam wallet has been credited", 13f, TcTheme.ON_NAVY_MUTED)
                    .apply { gravity = Gravity.CENTER }, lp())
                card.addView(TcUi.text(this, amtLabel, 34f, TcTheme.ON_NAVY, true)
                    .apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(16)) }, lp())
                row(card, "Payment method", "Card", TcTheme.ON_NAVY_MUTED, TcTheme.ON_NAVY, 0xFF2A3446.toInt(), false)
                card.addView(TcUi.text(this, "TRANSACTION REFERENCE", 10f, TcTheme.ON_NAVY_MUTED, true)
                    .apply { setPadding(0, dp(14), 0, dp(7)); letterSpacing = 0.08f }, lp())
                card.addView(TcUi.text(this, txLabel, 12f, TcTheme.ON_NAVY, true).apply { gravity = Gravity.CENTER; setTextIsSelectable(true); maxLines = 2 }, lp())
                content.addView(card, lp()); gap(14)
                val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                val copyBtn = TcUi.darkButton(this, "Copy reference")
                copyBtn.setOnClickListener {
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Billam reference", txLabel))
                    Toast.makeText(this, "Reference copied", Toast.LENGTH_SHORT).show()
                }
                actions.addView(copyBtn, lp(0, dp(52)).apply { weight = 1f; rightMargin = dp(6) })
                val shareBtn = TcUi.darkButton(this, "Share receipt")
                shareBtn.setOnClickListener {
                    // The receipt text reuses the same amount and reference labels shown on the
                    // success card.
                    val msg = "Billam Wallet Funding\nStatus: Successful\nAmount: $amtLabel\nMethod: Card\nReference: $txLabel"
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg)
                    }, "Share receipt"))
                }
                actions.addView(shareBtn, lp(0, dp(52)).apply { weight = 1f; leftMargin = dp(6) })
                content.addView(actions, lp()); gap(12)
                val doneSuccessBtn = TcUi.primaryButton(this, "Done")
                // RESULT_OK was already set when the credited status arrived; it is set again
                // before closing.
                doneSuccessBtn.setOnClickListener { setResult(RESULT_OK); finish() }
                content.addView(doneSuccessBtn, lp())
            }
            else -> {
                content.addView(TcUi.text(this, "Card payment unsuccessful", 22f, TcTheme.TEXT, true), lp()); gap(8)
                val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                showBanner(box, false, "We could not confirm this payment. Check your wallet and transaction history before starting another payment.")
                content.addView(box, lp()); gap(8)
                val tryAgainBtn = TcUi.primaryButton(this, "Try again"); tryAgainBtn.text = "Back to Card"
                // Returns to the amount step without touching the stored record. After a failed
                // status the record is already cleared. After expired or cancelled it remains, so
                // Continue shows the previous-payment dialog.
                tryAgainBtn.setOnClickListener { step = 0; notice = null; render() }
                content.addView(tryAgainBtn, lp())
            }
        }
    }
}
