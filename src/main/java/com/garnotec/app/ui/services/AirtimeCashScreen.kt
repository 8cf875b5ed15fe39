/*
 * Builds a form in code that runs quote, then send. getQuote asks the server on a worker thread,
 * and showQuote stores the result and reveals the quote box, PIN field and send button. Any edit
 * to the number, amount or network calls dropQuote, which hides them again. send builds a
 * TransferRequest from the stored quote and typed PIN, runs it through the TransferQueue off the
 * main thread, and shows that transfer's attempts. create() assigns every view field, so it must
 * run before any other method.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.garnotec.app.ApiClient
import com.garnotec.app.CustomerSession
import com.garnotec.app.DeviceTransferAuthorizer
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import garnotec.app.transfer.AirtimeCashQuote
import garnotec.app.transfer.CarrierProfiles
import garnotec.app.transfer.ExistingUssdExecutor
import garnotec.app.transfer.TransferAttempt
import garnotec.app.transfer.TransferException
import garnotec.app.transfer.TransferQueue
import garnotec.app.transfer.TransferRepository
import garnotec.app.transfer.TransferRequest
import garnotec.app.transfer.UssdTransferExecutor
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Airtime to Cash: the server quotes a designated number for the chosen network and amount, and
 * the airtime is sent there from the customer's SIM through the carrier with the carrier's transfer
 * PIN, after the device's own security check. Attempts are kept on the device.
 */
class AirtimeCashScreen(
    private val context: Context,
    private val onBack: () -> Unit
) {
    private val repository = TransferRepository(context)
    /**
     * context is cast to Activity here and in getQuote, so the screen needs an Activity context to
     * be built. The queue and renderRecent share this one repository.
     */
    private val queue = TransferQueue(UssdTransferExecutor(ExistingUssdExecutor(context)), DeviceTransferAuthorizer(context as Activity), repository)
    /**
     * The dispatcher posts each task to the main looper, so code in scope.launch runs on the UI
     * thread except inside withContext blocks.
     */
    private val scope = CoroutineScope(Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher())
    /**
     * Non-null only while the quote views are shown; showQuote sets it, send reads it, and
     * dropQuote clears it.
     */
    private var quote: AirtimeCashQuote? = null
    /**
     * quoting and sending ignore repeat taps while a request is in flight; both are set and
     * cleared on the main thread.
     */
    private var quoting = false
    private var sending = false

    private lateinit var networkSpinner: Spinner
    private lateinit var sentFrom: EditText
    private lateinit var amount: EditText
    private lateinit var quoteButton: TextView
    private lateinit var quoteBox: LinearLayout
    private lateinit var pinLabel: TextView
    private lateinit var pin: EditText
    private lateinit var sendButton: TextView
    private lateinit var error: TextView
    private lateinit var attempts: LinearLayout
    private lateinit var recent: LinearLayout

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    /**
     * US grouping with up to two decimals and no forced zeros: 1500.5 gives "₦1,500.5" and 2000.0
     * gives "₦2,000".
     */
    private fun money(value: Double) = "₦" + NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 2 }.format(value)
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins are given in dp.
     */
    private fun params(top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    /**
     * The spinner position indexes CarrierProfiles.all because the adapter lists names in the same
     * order; position -1 (nothing selected) is coerced to 0.
     */
    private fun carrier() = CarrierProfiles.all[networkSpinner.selectedItemPosition.coerceAtLeast(0)]

    fun create(): View {
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(14), dp(20), dp(28)); setBackgroundColor(TeleclaspDesign.background)
        }
        page.addView(header())
        page.addView(label("NETWORK"), params(18))
        networkSpinner = Spinner(context).apply {
            background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border); setPadding(dp(10), dp(7), dp(10), dp(7))
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, CarrierProfiles.all.map { it.name })
        }
        page.addView(networkSpinner, params(6))
        page.addView(label("YOUR NUMBER"), params(16))
        sentFrom = UiKit.input(context, "Number sending the airtime").apply { inputType = InputType.TYPE_CLASS_PHONE }
        page.addView(sentFrom, params(6))
        page.addView(label("AMOUNT"), params(16))
        amount = UiKit.input(context, "Airtime amount (₦)").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        page.addView(amount, params(6))
        quoteButton = UiKit.secondary(context, "Get quote").apply { setOnClickListener { getQuote() } }
        page.addView(quoteButton, params(12))

        quoteBox = box().apply { visibility = View.GONE }
        page.addView(quoteBox, params(14))
        pinLabel = label("TRANSFER PIN").apply { visibility = View.GONE }
        page.addView(pinLabel, params(16))
        // The digits are masked. The hint is set per carrier in showQuote.
        pin = UiKit.input(context, "").apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; visibility = View.GONE }
        page.addView(pin, params(6))
        error = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#C53B4C")); visibility = View.GONE }
        page.addView(error, params(10))
        sendButton = UiKit.primary(context, "Send airtime").apply { visibility = View.GONE; setOnClickListener { send() } }
        page.addView(sendButton, params(12))
        attempts = box().apply { visibility = View.GONE }
        page.addView(attempts, params(14))

        page.addView(label("RECENT ATTEMPTS"), params(22))
        recent = box()
        page.addView(recent, params(6, 20))

        // A quote is for one network, number and amount; changing any of them needs a new one.
        listOf(sentFrom, amount).forEach { it.addTextChangedListener(watcher { dropQuote() }) }
        // Selections call dropQuote, which returns early while no quote is held.
        networkSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { dropQuote() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // renderRecent reads the repository on the calling thread here, before the page is
        // returned.
        renderRecent()
        return ScrollView(context).apply { isFillViewport = true; addView(page) }
    }

    private fun header() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply { text = "‹"; textSize = 34f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.ink); contentDescription = "Back"; setOnClickListener { onBack() } }, LinearLayout.LayoutParams(dp(42), dp(50)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Airtime to Cash"; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.ink) })
            addView(TextView(context).apply { text = "Turn spare airtime into wallet cash"; textSize = 10f; setTextColor(TeleclaspDesign.secondary) })
        })
    }

    private fun label(value: String) = TextView(context).apply { text = value; textSize = 9f; letterSpacing = 0.09f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.secondary) }
    private fun box() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; background = UiKit.bg(context, Color.WHITE, 16, TeleclaspDesign.border); setPadding(dp(14), dp(12), dp(14), dp(12)) }

    private fun getQuote() {
        if (quoting) return
        // Without a token only the error is shown; no request starts and quoting stays false.
        val token = CustomerSession.getToken(context) ?: return showError("Your session has expired. Sign in again.")
        // An empty or non-numeric amount becomes 0 and is still sent, leaving the server's reply
        // to decide whether a quote comes back.
        val carrier = carrier(); val number = sentFrom.text.toString().trim(); val value = amount.text.toString().trim().toIntOrNull() ?: 0
        quoting = true; clearError(); quoteButton.text = "Getting quote…"
        // getAirtimeCashQuote blocks, so it runs on a worker thread; the reply is handled on the
        // UI thread.
        thread {
            val response = ApiClient.getAirtimeCashQuote(token, carrier.id, value, number)
            (context as Activity).runOnUiThread {
                // quoting is reset before parsing, so a failed or rejected quote can be retried.
                quoting = false; quoteButton.text = "Get quote"
                // A null response, or one that fromResponse turns into null, shows the server's
                // non-blank message or the default text.
                val result = response?.let { AirtimeCashQuote.fromResponse(it) }
                    ?: return@runOnUiThread showError(response?.optString("message")?.ifBlank { null } ?: "Could not get a quote. Please try again.")
                // Uses the carrier captured when the request began, so the PIN length and name
                // match the network that was quoted.
                showQuote(result, carrier.pinLength, carrier.name)
            }
        }
    }

    private fun showQuote(result: AirtimeCashQuote, pinLength: Int, carrierName: String) {
        quote = result
        quoteBox.removeAllViews()
        quoteBox.addView(ServiceUi.summaryRow(context, "Send airtime to", result.designatedNumber))
        quoteBox.addView(ServiceUi.summaryRow(context, "Airtime", money(result.amount.toDouble())))
        // feeRate is a fraction shown as a rounded percent, so 0.15 shows "15%"; payoutPercent is
        // already a percent and is only rounded.
        quoteBox.addView(ServiceUi.summaryRow(context, "Fee", "${Math.round(result.feeRate * 100)}%"))
        quoteBox.addView(ServiceUi.summaryRow(context, "Payout", "${Math.round(result.payoutPercent)}%"))
        quoteBox.addView(ServiceUi.summaryRow(context, "Credited to wallet", money(result.creditedAmount), true))
        // Clearing the field keeps a PIN typed for an earlier quote from going out with this one.
        pin.setText(""); pin.hint = "$pinLength-digit $carrierName transfer PIN"
        listOf(quoteBox, pinLabel, pin, sendButton).forEach { it.visibility = View.VISIBLE }
    }

    private fun dropQuote() {
        // Returns quietly if create() hasn't built the views yet, or if there is no quote to hide.
        if (!::sendButton.isInitialized || quote == null) return
        quote = null
        listOf(quoteBox, pinLabel, pin, sendButton).forEach { it.visibility = View.GONE }
    }

    private fun send() {
        if (sending) return
        val current = quote ?: return
        // The quote's id names the request, so its attempts are kept under the server's txn_id.
        val request = TransferRequest(current.txnId, current.sentFrom, current.designatedNumber, current.amount, 1, current.network, 0, pin.text.toString())
        // clearError hides any earlier message before the new attempt.
        sending = true; clearError(); sendButton.text = "Sending…"
        scope.launch {
            try {
                // queue.execute runs on the IO dispatcher; its result or exception comes back into
                // this main-thread coroutine.
                val result = withContext(Dispatchers.IO) { queue.execute(request) }
                // The quote is used; another transfer needs a new one.
                dropQuote()
                showAttempts(result)
            } catch (e: IllegalArgumentException) {
                showError(e.message ?: "Check the transfer details.")
            } catch (e: TransferException) {
                showError(e.message ?: "Transfer was not authorized.")
            } finally {
                // Runs on every outcome, so the button resets and a failed send still lists
                // whatever the repository recorded.
                sending = false; sendButton.text = "Send airtime"
                renderRecent()
            }
        }
    }

    private fun showAttempts(result: List<TransferAttempt>) {
        // Replaces the previous transfer's rows with each attempt the queue returned.
        attempts.removeAllViews()
        attempts.addView(label("THIS TRANSFER"))
        result.forEach { attempts.addView(attemptRow(it)) }
        attempts.visibility = View.VISIBLE
    }

    private fun renderRecent() {
        recent.removeAllViews()
        // With no stored rows a placeholder is added, and the loop below then adds nothing.
        val rows = repository.recent()
        if (rows.isEmpty()) recent.addView(TextView(context).apply { text = "No transfers yet."; textSize = 11f; setTextColor(TeleclaspDesign.secondary) })
        rows.forEach { recent.addView(attemptRow(it)) }
    }

    private fun attemptRow(attempt: TransferAttempt) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(6))
        // The status enum name is lowercased and its first letter capitalised.
        addView(ServiceUi.summaryRow(context, "${attempt.network} ${money(attempt.amount.toDouble())} to ${attempt.recipient}", attempt.status.name.lowercase().replaceFirstChar { it.uppercase() }))
        // An error takes precedence over the provider reference; with neither, no note line is
        // added.
        val note = attempt.error ?: attempt.providerReference
        if (note != null) addView(TextView(context).apply { text = note; textSize = 10f; setTextColor(TeleclaspDesign.secondary) })
    }

    private fun watcher(action: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Only afterTextChanged acts, so the action runs once per edit, including programmatic
        // setText.
        override fun afterTextChanged(s: Editable?) { action() }
    }

    private fun showError(message: String) { error.text = message; error.visibility = View.VISIBLE }
    private fun clearError() { error.text = ""; error.visibility = View.GONE }
}
