/*
 * Builds a screen that funds an account on a chosen betting platform: it loads the platform list,
 * verifies a user ID against the selected platform, then takes a PIN-confirmed payment. create()
 * must run first, because it assigns the lateinit views that the other methods use and it starts
 * the platform load. Network calls run on background threads and post their results back through
 * runOnUiThread, where the loading, verifying and purchasing flags are reset. The verified* fields
 * record which platform and ID last passed verification. renderSummary compares them with the
 * current inputs to enable Continue, and confirm checks them again before paying.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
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
import com.garnotec.app.ui.TeleclaspSkeleton
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * onBack is wired to the header's back arrow; onSuccess is handed to the receipt sheet as its
 * onDone callback after a successful purchase.
 */
class BettingPurchaseScreen(
    private val context: Context,
    private val onBack: () -> Unit,
    private val onSuccess: () -> Unit
) {
    /**
     * Limits come from the server response; loadPlatforms falls back to 100 and 500000 when a
     * limit is missing or not numeric.
     */
    private data class Platform(val code: String, val name: String, val minAmount: Double, val maxAmount: Double)

    /**
     * Entries are in the same order as the spinner adapter's items, so selectedPlatform can use
     * the spinner position directly as a list index.
     */
    private val platforms = mutableListOf<Platform>()
    /**
     * Each of these three flags blocks a second request of its kind while one is still in flight.
     */
    private var loading = false
    private var verifying = false
    private var purchasing = false
    /**
     * These three fields are set together only on a successful verification and cleared together
     * by invalidateVerification. A blank verifiedPlatform never equals a platform code, because
     * codes are filtered to non-blank, so Continue stays disabled until verification succeeds.
     */
    private var verifiedPlatform = ""
    private var verifiedCustomerId = ""
    private var verifiedCustomerName = ""
    /**
     * Sent with each purchase. It is kept after network_error or purchase_processing, so a retry
     * reuses the same key. It is replaced after a success or any other error.
     */
    private var idempotencyKey = newKey()

    private lateinit var platformSpinner: Spinner
    private lateinit var customerId: EditText
    private lateinit var amount: EditText
    private lateinit var verifyButton: TextView
    private lateinit var verification: TextView
    private lateinit var error: TextView
    private lateinit var continueButton: TextView
    private lateinit var serviceLoadingRow: View
    /**
     * Nullable so renderSummary can return early if it is called before create has built the box.
     */
    private var summary: LinearLayout? = null

    private fun newKey() = "bet-" + UUID.randomUUID().toString()
    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(20) gives 40 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    /**
     * Uses US grouping and NumberFormat's default of at most three fraction digits: 500000.0
     * becomes "₦500,000" and 1234.5 becomes "₦1,234.5".
     */
    private fun money(value: Double) = "₦" + NumberFormat.getNumberInstance(Locale.US).format(value)
    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the margins are given in dp.
     */
    private fun params(top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }

    fun create(): View {
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(14), dp(20), dp(28)); setBackgroundColor(TeleclaspDesign.background)
        }
        page.addView(header())
        page.addView(label("BETTING PLATFORM"), params(18))
        platformSpinner = Spinner(context).apply { background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border); setPadding(dp(10), dp(7), dp(10), dp(7)) }
        page.addView(platformSpinner, params(6))
        serviceLoadingRow = TeleclaspSkeleton.actionLoading(context, "Loading bookmakers…").apply {
            visibility = View.GONE
        }
        page.addView(
            serviceLoadingRow,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
        )

        page.addView(label("BETTING USER ID"), params(16))
        customerId = UiKit.input(context, "Enter your betting user ID").apply { inputType = InputType.TYPE_CLASS_TEXT }
        page.addView(customerId, params(6))
        verifyButton = UiKit.secondary(context, "Verify account").apply { setOnClickListener { verifyCustomer() } }
        page.addView(verifyButton, params(9))
        verification = TextView(context).apply {
            text = "Verify the betting account before funding."
            textSize = 10.5f
            setTextColor(TeleclaspDesign.secondary)
            background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        page.addView(verification, params(9))

        page.addView(label("AMOUNT"), params(16))
        amount = UiKit.input(context, "₦100 - ₦500,000").apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        page.addView(amount, params(6))
        page.addView(TextView(context).apply { text = "Minimum ₦100 • Maximum depends on the selected bookmaker."; textSize = 9.5f; setTextColor(TeleclaspDesign.secondary) }, params(5))

        summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.bg(context, Color.WHITE, 16, TeleclaspDesign.border)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }.also { page.addView(it, params(17)) }
        error = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#C53B4C")); visibility = View.GONE }
        page.addView(error, params(10))
        continueButton = UiKit.primary(context, "Continue").apply { isEnabled = false; setOnClickListener { confirm() } }
        page.addView(continueButton, params(16, 20))

        // Listeners are attached only after every view exists. Editing the ID or changing the
        // platform drops any verification, while editing the amount only re-renders the summary.
        customerId.addTextChangedListener(watcher { invalidateVerification() })
        amount.addTextChangedListener(watcher { renderSummary() })
        platformSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { invalidateVerification() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The first renderSummary runs with no platform loaded, so Continue starts disabled.
        loadPlatforms()
        renderSummary()
        // isFillViewport stretches the page to at least the scroll view's height.
        return ScrollView(context).apply { isFillViewport = true; addView(page) }
    }

    private fun header() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply { text = "‹"; textSize = 34f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.ink); contentDescription = "Back"; setOnClickListener { onBack() } }, LinearLayout.LayoutParams(dp(42), dp(50)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Fund Betting Account"; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.ink) })
            addView(TextView(context).apply { text = "Top up your betting wallet securely"; textSize = 10f; setTextColor(TeleclaspDesign.secondary) })
        })
    }

    private fun label(value: String) = TextView(context).apply { text = value; textSize = 9f; letterSpacing = 0.09f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.secondary) }
    /**
     * Returns null while the list is empty or nothing is selected, including when the spinner
     * shows a placeholder item at position 0.
     */
    private fun selectedPlatform() = platforms.getOrNull(platformSpinner.selectedItemPosition)

    private fun loadPlatforms() {
        if (loading) return
        val token = CustomerSession.getToken(context)
        // Without a token, no request is made and the loading flag is never set.
        if (token.isNullOrBlank()) return showError("Your session has expired. Sign in again.")
        loading = true
        serviceLoadingRow.visibility = View.VISIBLE
        // A one-item placeholder adapter fills the spinner while the request runs.
        platformSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Loading bookmakers…"))
        thread {
            // Any exception becomes null, so the UI block treats it the same as an unsuccessful
            // response.
            val response = try { ApiClient.getBettingPlatforms(token) } catch (e: Exception) { null }
            (context as? Activity)?.runOnUiThread {
                loading = false
                serviceLoadingRow.visibility = View.GONE
                // On failure, the existing platforms list is left untouched.
                if (response?.optBoolean("success") != true) return@runOnUiThread showError("Unable to load betting platforms.")
                platforms.clear()
                val rows = response.optJSONArray("platforms") ?: JSONArray()
                for (index in 0 until rows.length()) rows.optJSONObject(index)?.let { row ->
                    val code = row.optString("code"); val name = row.optString("name")
                    // Rows without a code or name are skipped. Limits are read as strings:
                    // "250.50" parses to 250.5, and a non-numeric value falls back to the default.
                    if (code.isNotBlank() && name.isNotBlank()) platforms += Platform(code, name, row.optString("min_amount", "100").toDoubleOrNull() ?: 100.0, row.optString("max_amount", "500000").toDoubleOrNull() ?: 500_000.0)
                }
                // Shows a single placeholder entry when no row survived the filter;
                // selectedPlatform then yields null for it.
                platformSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, platforms.map { it.name }.ifEmpty { listOf("No platforms available") })
                // Re-renders so Continue reflects the newly loaded list.
                clearError(); renderSummary()
            }
        }
    }

    private fun verifyCustomer() {
        if (verifying) return
        val platform = selectedPlatform() ?: return showError("Select a betting platform.")
        val id = customerId.text.toString().trim()
        // After trimming, the ID must be 3 to 64 letters, digits, plus signs, underscores, dots or
        // hyphens; "ab" fails and "user_01" passes.
        if (!Regex("^[A-Za-z0-9+_.-]{3,64}$").matches(id)) return showError("Enter a valid betting user ID.")
        val token = CustomerSession.getToken(context)
        if (token.isNullOrBlank()) return showError("Your session has expired. Sign in again.")
        // The button is disabled and relabelled until the response arrives.
        verifying = true; clearError(); verifyButton.text = "Verifying…"; verifyButton.isEnabled = false
        thread {
            val response = ApiClient.validateBettingCustomer(token, platform.code, id)
            (context as? Activity)?.runOnUiThread {
                verifying = false; verifyButton.text = "Verify account"; verifyButton.isEnabled = true
                if (response?.optBoolean("success") == true) {
                    // Stores the server's customer_id when present, otherwise the typed ID.
                    // renderSummary compares this value with the trimmed input, so if the server
                    // returns a different form of the ID, Continue stays disabled.
                    verifiedPlatform = platform.code; verifiedCustomerId = response.optString("customer_id", id); verifiedCustomerName = response.optString("customer_name", "Verified customer")
                    verification.text = "✓ $verifiedCustomerName"; verification.setTextColor(TeleclaspDesign.success)
                    verification.background = UiKit.bg(context, TeleclaspDesign.successSoft, 14, Color.parseColor("#BFE7D5"))
                    clearError(); renderSummary()
                } else { invalidateVerification(); showError(response?.optString("message", "We could not verify this betting account.") ?: "We could not verify this betting account.") }
            }
        }
    }

    private fun renderSummary() {
        val box = summary ?: return
        box.removeAllViews()
        // An unparseable amount counts as 0.0 and is shown as "—".
        val platform = selectedPlatform(); val value = amount.text.toString().toDoubleOrNull() ?: 0.0
        box.addView(ServiceUi.summaryRow(context, "Bookmaker", platform?.name ?: "—"))
        box.addView(ServiceUi.summaryRow(context, "Customer", verifiedCustomerName.ifBlank { "Not verified" }))
        box.addView(ServiceUi.summaryRow(context, "User ID", customerId.text.toString().trim().ifBlank { "—" }))
        box.addView(ServiceUi.summaryRow(context, "You pay", if (value > 0) money(value) else "—", true))
        // Example with limits 100 to 500000 on a verified account: "50" leaves Continue disabled,
        // and "100" enables it.
        val enabled = platform != null && verifiedPlatform == platform.code && verifiedCustomerId == customerId.text.toString().trim() && value >= platform.minAmount && value <= platform.maxAmount
        continueButton.isEnabled = enabled
    }

    private fun confirm() {
        if (purchasing) return
        val platform = selectedPlatform() ?: return
        val id = customerId.text.toString().trim(); val value = amount.text.toString().toDoubleOrNull()
        // Repeats the renderSummary checks so that a tap always meets the same rules, this time
        // with a specific error message.
        if (verifiedPlatform != platform.code || verifiedCustomerId != id) return showError("Verify this betting account again.")
        if (value == null || value < platform.minAmount || value > platform.maxAmount) return showError("Enter ${money(platform.minAmount)} to ${money(platform.maxAmount)}.")
        // Converts to hundredths with rounding, so 0.29 becomes 29 even though 0.29 * 100.0
        // evaluates to slightly less than 29.
        val kobo = Math.round(value * 100.0)
        TransactionSheet.show(context, "Confirm Betting Funding", "${platform.name} • $id", listOf("Bookmaker" to platform.name, "Customer" to verifiedCustomerName, "User ID" to id, "Amount" to money(value)), "Total debit", money(value), "Confirm payment") { pin, controller ->
            if (purchasing) return@show
            if (!Regex("^\\d{4}$").matches(pin)) return@show controller.error("Enter your 4-digit transaction PIN.")
            val token = CustomerSession.getToken(context)
            if (token.isNullOrBlank()) return@show controller.error("Your session has expired. Sign in again.")
            purchasing = true; controller.processing(true)
            // The key is captured before the thread starts, so the request uses the key that was
            // current when it was sent.
            val key = idempotencyKey
            thread {
                val response = ApiClient.purchaseBetting(token, platform.code, id, kobo, pin, key)
                (context as? Activity)?.runOnUiThread {
                    if (response?.optBoolean("success") == true) {
                        // A fresh key after success makes the next purchase a separate request.
                        purchasing = false; controller.dismiss(); idempotencyKey = newKey()
                        // Prefers the server's amount_kobo and falls back to the amount sent; it
                        // is divided by 100 for display.
                        val amountKobo = response.optLong("amount_kobo", kobo)
                        // The receipt reference falls back from reference to order_uid, then to an
                        // empty string.
                        ServiceReceiptSheet.show(context, "Betting account funded", "${platform.name} wallet funded successfully.", listOf("Bookmaker" to platform.name, "Customer" to response.optString("customer_name", verifiedCustomerName), "User ID" to id, "Amount" to money(amountKobo / 100.0), "Status" to "Successful"), response.optString("reference", response.optString("order_uid", "")), onDone = onSuccess)
                    } else {
                        // A null response is treated as network_error.
                        val code = response?.optString("error", "network_error") ?: "network_error"
                        // For network_error and purchase_processing, the outcome may be unknown,
                        // so the key is kept and a retry carries it again. Any other code gets a
                        // new key.
                        if (code !in setOf("network_error", "purchase_processing")) idempotencyKey = newKey()
                        purchasing = false; controller.processing(false); controller.error(errorMessage(code))
                    }
                }
            }
        }
    }

    private fun invalidateVerification() {
        verifiedPlatform = ""; verifiedCustomerId = ""; verifiedCustomerName = ""
        // The isInitialized checks let this run before create has assigned the views.
        if (::verification.isInitialized) {
            verification.text = "Verify the betting account before funding."
            verification.setTextColor(TeleclaspDesign.secondary)
            verification.background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border)
        }
        if (::continueButton.isInitialized) renderSummary()
    }

    private fun watcher(action: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Runs the action once after each completed edit.
        override fun afterTextChanged(s: Editable?) { action() }
    }

    /**
     * Maps server error codes to messages; any unlisted code gets the generic retry text.
     */
    private fun errorMessage(code: String) = when (code) {
        "verification_unavailable" -> "Betting account verification is temporarily unavailable."
        "customer_verification_failed" -> "The betting account could not be verified."
        "amount_below_minimum" -> "The minimum betting funding amount is ₦100."
        "amount_above_maximum" -> "The amount exceeds this bookmaker's funding limit."
        "insufficient_balance", "wallet_hold_failed" -> "Your available wallet balance is too low."
        "incorrect_pin" -> "The transaction PIN is incorrect."
        "pin_locked" -> "Too many incorrect PIN attempts. Try again later."
        "purchase_processing" -> "This funding is still processing. Check Activity before trying again."
        else -> "Betting funding could not be completed. Please try again."
    }

    /**
     * Returns Unit, so callers can write `return showError(...)` to report the error and exit in
     * one step.
     */
    private fun showError(message: String) { error.text = message; error.visibility = View.VISIBLE }
    private fun clearError() { error.text = ""; error.visibility = View.GONE }
}
