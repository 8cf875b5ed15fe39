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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garnotec.app.CustomerSession
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * What the airtime, data, electricity, TV and Jara screens share: the page with its back header,
 * the summary box, the error line and Continue, loads off the main thread, the meter or decoder check,
 * and the PIN sheet that sends the purchase and shows its receipt.
 */
abstract class PurchaseScreen(
    protected val context: Context,
    private val onBack: () -> Unit,
    private val onSuccess: () -> Unit,
    private val title: String,
    private val subtitle: String,
    private val keyPrefix: String,
) {
    private var purchasing = false
    /** Kept for the same details while the outcome is unknown (no reply, or still processing); replaced once the server has settled it. */
    private var idempotencyKey = newKey()
    /** The confirmed rows and total [idempotencyKey] was made for; other details get a new key. */
    private var keyDetails = emptyList<Pair<String, String>>()
    /** current() when the server last found the meter or decoder, and its customer's name. */
    private var checked = ""
    protected var customerName = ""
    private lateinit var error: TextView
    protected lateinit var summary: LinearLayout

    private fun newKey() = "$keyPrefix-" + UUID.randomUUID().toString()
    protected fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    protected fun params(top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    protected fun money(value: Double) = ServiceUi.money(value)
    protected fun validPhone(value: String) = Regex("^0\\d{10}$").matches(value)
    /** What a meter or decoder check covers; the check holds while it stays the same. */
    protected open fun current() = ""
    protected fun verified() = checked == current()

    /** Adds the screen's fields to the page and starts its loads. */
    protected abstract fun build(page: LinearLayout)
    /** Refills [summary] from the current choices. */
    protected abstract fun renderSummary()
    /** Checks the form, then calls purchase(). */
    protected abstract fun confirm()

    fun create(): View {
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(14), dp(20), dp(28)); setBackgroundColor(TeleclaspDesign.background)
        }
        page.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = "‹"; textSize = 34f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.ink); contentDescription = "Back"; setOnClickListener { onBack() } }, LinearLayout.LayoutParams(dp(42), dp(50)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = title; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.ink) })
                addView(TextView(context).apply { text = subtitle; textSize = 10f; setTextColor(TeleclaspDesign.secondary) })
            })
        })
        summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.bg(context, Color.WHITE, 16, TeleclaspDesign.border)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        error = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#C53B4C")); visibility = View.GONE }
        build(page)
        page.addView(summary, params(17))
        page.addView(error, params(10))
        page.addView(UiKit.primary(context, "Continue").apply { setOnClickListener { clearError(); confirm() } }, params(16, 20))
        renderSummary()
        return ScrollView(context).apply { isFillViewport = true; addView(page) }
    }

    protected fun label(value: String) = TextView(context).apply { text = value; textSize = 9f; letterSpacing = 0.09f; setTypeface(typeface, Typeface.BOLD); setTextColor(TeleclaspDesign.secondary) }
    protected fun input(hint: String, digits: Boolean = true): EditText = UiKit.input(context, hint).apply { inputType = if (digits) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
    /** A holder the screen empties and refills when a selector's choice changes. */
    protected fun holder() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** The line under a meter or decoder: the checked customer's name, or [hint] while unchecked. */
    protected fun note(view: TextView, name: String?, hint: String) {
        view.text = if (name != null) "✓ $name" else hint
        view.textSize = 10.5f
        view.setTextColor(if (name != null) TeleclaspDesign.success else TeleclaspDesign.secondary)
        view.background = if (name != null) UiKit.bg(context, TeleclaspDesign.successSoft, 14, Color.parseColor("#BFE7D5")) else UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border)
        view.setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    /** Asks the server to find the meter or decoder of current() and keeps its customer's name. */
    protected fun verify(call: (String) -> JSONObject?, failText: String) {
        val key = current()
        load(call) { response ->
            if (response?.optBoolean("success") == true) { checked = key; customerName = response.optString("customer_name") }
            else showError(response?.optString("message")?.takeIf { it.isNotBlank() } ?: failText)
            renderSummary()
        }
    }

    /** Runs [call] with the session token off the main thread and hands its reply to [done] on it. */
    protected fun load(call: (String) -> JSONObject?, done: (JSONObject?) -> Unit) {
        clearError()
        val token = CustomerSession.getToken(context)
        if (token.isNullOrBlank()) return showError("Your session has expired. Sign in again.")
        thread { val reply = call(token); (context as? Activity)?.runOnUiThread { done(reply) } }
    }

    /** The PIN sheet; a wrong PIN or any refusal keeps it open with the server's message. */
    protected fun purchase(
        sheetTitle: String, sheetSubtitle: String, rows: List<Pair<String, String>>, total: String,
        call: (token: String, pin: String, key: String) -> JSONObject?, receipt: (JSONObject) -> Unit,
    ) {
        val details = rows + ("Total debit" to total)
        if (details != keyDetails) { keyDetails = details; idempotencyKey = newKey() }
        TransactionSheet.show(context, sheetTitle, sheetSubtitle, rows, "Total debit", total, "Confirm payment") { pin, controller ->
            if (purchasing) return@show
            if (!Regex("^\\d{4}$").matches(pin)) return@show controller.error("Enter your 4-digit transaction PIN.")
            val token = CustomerSession.getToken(context)
            if (token.isNullOrBlank()) return@show controller.error("Your session has expired. Sign in again.")
            purchasing = true; controller.processing(true)
            val key = idempotencyKey
            thread {
                val response = call(token, pin, key)
                (context as? Activity)?.runOnUiThread {
                    purchasing = false
                    if (response != null && response.optString("error") != "purchase_processing") idempotencyKey = newKey()
                    if (response?.optBoolean("success") == true) { controller.dismiss(); receipt(response) }
                    else {
                        controller.processing(false)
                        controller.error(response?.optString("message")?.takeIf { it.isNotBlank() } ?: "No response. Check Activity before trying again.")
                    }
                }
            }
        }
    }

    protected fun receipt(title: String, subtitle: String, rows: List<Pair<String, String>>, reference: String, extraActions: List<Pair<String, () -> Unit>> = emptyList()) =
        ServiceReceiptSheet.show(context, title, subtitle, rows + ("Status" to "Successful"), reference, extraActions = extraActions, onDone = onSuccess)

    protected fun watcher(action: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { action() }
    }

    protected fun showError(message: String) { error.text = message; error.visibility = View.VISIBLE }
    private fun clearError() { error.text = ""; error.visibility = View.GONE }
}
