package com.garnotec.app

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

/**
 * Pay My People ("Billam" tab, index 2): a wallet-to-wallet transfer by phone number through
 * TcTransferApi in four steps: phone → lookup shows the recipient's partly hidden name → amount in
 * naira → transaction PIN → send. The idempotency key is kept while the phone and amount stay the
 * same, so a retry cannot pay twice; a new transfer gets a fresh key. Failures show Res.error.
 */
class TcTransferActivity : Activity() {

    private val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    private val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

    private var step = 0                               // 0 phone · 1 amount · 2 PIN · 3 sent
    private var phone = ""
    private var recipient = ""                         // partly hidden name from the lookup
    private var amount = 0L                            // naira
    private var reference = ""
    private var idemKey: String? = null
    private var idemFor = ""                           // "<phone>|<naira>"
    private var busy = false
    private var error: String? = null
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (CustomerSession.getToken(this).isNullOrBlank()) {
            Toast.makeText(this, "Please log in again", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(20)) }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(content) }
        setContentView(TcUi.wrapWithTabs(this, scroll, listOf("Bank","Card","Billam"), 2) { if (!busy) TcNav.go(this, it) })
        render()
    }

    // Back steps back through amount and PIN; it is ignored while a request is running.
    override fun onBackPressed() {
        if (busy) return
        if (step == 1 || step == 2) { step--; error = null; render() } else super.onBackPressed()
    }

    private fun dp(v: Int) = TcUi.dp(this, v)
    private fun lp(w: Int = MATCH, h: Int = WRAP) = LinearLayout.LayoutParams(w, h)
    private fun gap(v: Int) { content.addView(View(this), lp(h = dp(v))) }
    private fun fmt(n: Long): String = "\u20A6" + NumberFormat.getIntegerInstance(Locale.US).format(n)

    /** A text field with the input border, orange while focused. */
    private fun input(hint: String, type: Int, sp: Float, maxLength: Int): EditText = EditText(this).apply {
        // The password variation would switch to a monospace face; the default face is kept.
        this.hint = hint; inputType = type; typeface = Typeface.DEFAULT; textSize = sp; setTextColor(TcTheme.TEXT); setHintTextColor(TcTheme.HINT)
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = TcUi.rect(context, TcTheme.CARD, TcTheme.R_INPUT, TcTheme.INPUT_BORDER, 1)
        setOnFocusChangeListener { _, focused ->
            background = TcUi.rect(context, TcTheme.CARD, TcTheme.R_INPUT, if (focused) TcTheme.INPUT_FOCUS else TcTheme.INPUT_BORDER, if (focused) 2 else 1)
        }
    }

    private fun button(label: String, busyLabel: String, onClick: () -> Unit) {
        val btn = TcUi.primaryButton(this, if (busy) busyLabel else label)
        TcUi.setEnabledBtn(btn, !busy)
        btn.setOnClickListener { onClick() }
        content.addView(btn, lp())
    }

    private fun render() {
        content.removeAllViews()
        content.addView(TcUi.premiumHero(this, "Billam to Billam", "Pay My People",
            "Send money to any Billam wallet with a phone number.", "⇄"), lp())
        gap(14)
        // Step bar: the orange part grows by a quarter with each step.
        val track = LinearLayout(this).apply { background = TcUi.rect(this@TcTransferActivity, TcTheme.PROGRESS_TRACK, 2) }
        track.addView(View(this).apply { background = TcUi.rect(this@TcTransferActivity, TcTheme.ORANGE, 2) }, LinearLayout.LayoutParams(0, MATCH, step + 1f))
        track.addView(View(this), LinearLayout.LayoutParams(0, MATCH, 3f - step))
        content.addView(track, lp(h = dp(TcTheme.PROGRESS_H)))
        gap(10)
        when (step) { 0 -> renderPhone(); 1 -> renderAmount(); 2 -> renderPin(); else -> renderSent() }
    }

    private fun errorBox() {
        val e = error ?: return
        content.addView(TcUi.text(this, "!  $e", 15f, TcTheme.ERROR, true).apply {
            setPadding(dp(16), dp(14), dp(16), dp(14)); background = TcUi.rect(this@TcTransferActivity, TcTheme.ERROR_TINT, 16) }, lp())
        gap(10)
    }

    private fun recipientCard() {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
            background = TcUi.rect(this@TcTransferActivity, TcTheme.CARD, TcTheme.R_CARD, TcTheme.CARD_BORDER, 1)
        }
        val tint = TcTheme.AVATARS[Math.floorMod(phone.hashCode(), TcTheme.AVATARS.size)]
        card.addView(TcUi.text(this, recipient.take(1).uppercase(), 18f, TcTheme.ON_NAVY, true).apply {
            gravity = Gravity.CENTER; background = TcUi.oval(this@TcTransferActivity, tint) }, lp(dp(44), dp(44)))
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14), 0, 0, 0)
            addView(TcUi.text(this@TcTransferActivity, recipient, 17f, TcTheme.TEXT, true))
            addView(TcUi.text(this@TcTransferActivity, phone, 13f, TcTheme.TEXT_SOFT))
        }, lp(0, WRAP).apply { weight = 1f })
        content.addView(card, lp())
        gap(14)
    }

    // ---------- STEP 0 phone ----------

    private fun renderPhone() {
        content.addView(TcUi.premiumSection(this, "Who are you paying?", "Enter the phone number of their Billam account."), lp())
        val phoneInput = input("Phone number", InputType.TYPE_CLASS_PHONE, 18f, 14).apply { setText(phone) }
        content.addView(phoneInput, lp()); gap(14)
        errorBox()
        button("Find recipient", "Finding recipient…") { lookup(phoneInput.text.toString().trim()) }
        gap(14)
        content.addView(TcUi.premiumInfoCard(this, "Free and final",
            "Transfers between Billam wallets are free. Check the name shown before you confirm: a transfer confirmed with your PIN cannot be reversed."), lp())
    }

    private fun lookup(number: String) {
        if (busy) return
        if (number.isEmpty()) { error = "Enter the recipient's phone number."; render(); return }
        val token = CustomerSession.getToken(this) ?: return
        phone = number; busy = true; error = null; render()
        Thread {
            val res = TcTransferApi.lookup(token, number)
            runOnUiThread {
                busy = false
                if (isFinishing) return@runOnUiThread
                if (res.ok) { recipient = res.json.optJSONObject("recipient")?.optString("name", "").orEmpty(); amount = 0L; step = 1 }
                else error = res.error
                render()
            }
        }.start()
    }

    // ---------- STEP 1 amount ----------

    private fun renderAmount() {
        recipientCard()
        content.addView(TcUi.label(this, "Amount"), lp()); gap(8)
        val amountInput = input("₦0", InputType.TYPE_CLASS_NUMBER, TcTheme.AMOUNT_SP.toFloat(), 7).apply {
            gravity = Gravity.CENTER; if (amount > 0) setText(amount.toString()) }
        content.addView(amountInput, lp()); gap(14)
        errorBox()
        button("Continue  →", "") {
            val naira = amountInput.text.toString().trim().toLongOrNull() ?: 0L
            if (naira <= 0L) error = "Enter the amount in naira." else { amount = naira; error = null; step = 2 }
            render()
        }
    }

    // ---------- STEP 2 PIN ----------

    private fun renderPin() {
        recipientCard()
        content.addView(TcUi.text(this, fmt(amount), TcTheme.AMOUNT_SP.toFloat(), TcTheme.TEXT, true).apply { gravity = Gravity.CENTER }, lp())
        content.addView(TcUi.text(this, "Transfer fee: Free", 13f, TcTheme.TEXT_SOFT).apply { gravity = Gravity.CENTER }, lp())
        gap(14)
        val pinInput = input("4-digit transaction PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 18f, 4)
        content.addView(pinInput, lp()); gap(14)
        errorBox()
        button("Send ${fmt(amount)}", "Sending…") { send(pinInput.text.toString()) }
    }

    private fun send(pin: String) {
        if (busy) return
        if (!pin.matches(Regex("^[0-9]{4}$"))) { error = "Enter your 4-digit transaction PIN."; render(); return }
        val token = CustomerSession.getToken(this) ?: return
        val sig = "$phone|$amount"
        if (idemKey == null || idemFor != sig) { idemKey = UUID.randomUUID().toString(); idemFor = sig }
        val key = idemKey!!
        busy = true; error = null; render()
        Thread {
            val res = TcTransferApi.send(token, phone, amount, pin, key)
            runOnUiThread {
                busy = false
                if (isFinishing) return@runOnUiThread
                // A completed transfer drops its key, so the next one starts with a fresh key.
                if (res.ok) { reference = res.json.optString("reference", ""); idemKey = null; idemFor = ""; step = 3 }
                else error = res.error
                render()
            }
        }.start()
    }

    // ---------- STEP 3 sent ----------

    private fun renderSent() {
        content.addView(TcUi.premiumInfoCard(this, "Transfer successful",
            "${fmt(amount)} sent to $recipient.\nReference: $reference"), lp())
        gap(14)
        button("Send another", "") { step = 0; phone = ""; recipient = ""; amount = 0L; error = null; render() }
        gap(10)
        val done = TcUi.darkButton(this, "Done")
        done.setOnClickListener { finish() }
        content.addView(done, lp())
    }
}
