/*
 * Builds a scrollable screen for buying exam PINs: it fetches a product catalogue and the recent
 * orders on background threads, lets the user pick an available product and a quantity from 1 to
 * 10, checks a 4-digit transaction PIN and submits the purchase. Each network call runs in a plain
 * thread and posts its result back through runOnUiThread, so every view change happens on the UI
 * thread, and results are dropped when the context is not an Activity. The selection, quantity,
 * in-flight flag and idempotency key are shared mutable state. The key is kept across retries of
 * the same order and replaced whenever the order changes or ends. A successful or still-processing
 * purchase leads to an order lookup that, once the order is completed with items, shows the PINs
 * in a dialog with copy buttons, and create() must run first because it assigns every lateinit
 * view.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garnotec.app.ExamApiClient
import com.garnotec.app.ui.TeleclaspSkeleton
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is also the Activity used to post results back to the UI thread, and onBack is
 * invoked only from the header's back arrow.
 */
class EducationScreen(
    private val context: Context,
    private val onBack: () -> Unit,
) {
    /**
     * All views below are assigned only inside create(), so reading any of them before create()
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout
    private lateinit var productHost: FrameLayout
    private lateinit var priceText: TextView
    /**
     * Display only: it mirrors quantity and is rewritten by setQuantity and chooseProduct.
     */
    private lateinit var quantityText: EditText
    private lateinit var totalText: TextView
    /**
     * Cleared as soon as a purchase is submitted; the typed value is passed on as a parameter
     * instead.
     */
    private lateinit var pin: EditText
    private lateinit var error: TextView
    private lateinit var action: Button
    private lateinit var historyHost: FrameLayout

    /**
     * Holds only the entries that passed parsing in loadCatalogue, in response order, and this
     * order matches the chooser labels, so a dialog index maps straight back into this list.
     */
    private var products: List<ExamProduct> = emptyList()
    /**
     * Null until the catalogue yields an available product; it is only ever set to a product whose
     * available flag is true.
     */
    private var selected: ExamProduct? = null
    /**
     * Kept within 1..10 by setQuantity and reset to 1 when a different product is chosen.
     */
    private var quantity: Int = 1
    /**
     * Sent with each purchase so a retried request is recognised as the same order. It is replaced
     * on a product or quantity change, after a success and after the rejection codes listed in
     * submitPurchase. It is kept after a dropped connection or a still-processing answer, so the
     * retry reuses it.
     */
    private var idempotencyKey: String = newKey()
    /** Set while a purchase request is in flight, so a changed order cannot re-enable Buy. */
    private var purchasing = false

    /**
     * Builds the view tree top to bottom in display order, then shows skeletons and starts both
     * loads. The Buy button stays disabled until the catalogue renders an available selection.
     */
    fun create(): View {
        root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(22))
            setBackgroundColor(TeleclaspDesign.background)
        }
        root.addView(header())

        val subtitle = TextView(context).apply {
            text = "Exam PINs and result services."
            textSize = 12f
            setTextColor(TeleclaspDesign.secondary)
        }
        root.addView(subtitle, margin(top = 4, bottom = 8))

        root.addView(TextView(context).apply {
            text = "EDUCATION • Pay securely with your Corvana wallet"
            textSize = 10.5f
            setTextColor(TeleclaspDesign.orange)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = UiKit.bg(context, TeleclaspDesign.orangeSoft, 12)
            setPadding(dp(12), dp(9), dp(12), dp(9))
        }, margin(bottom = 8))

        section("Exam / service")
        productHost = FrameLayout(context)
        root.addView(productHost)

        section("Price", top = 14)
        priceText = TextView(context).apply {
            text = "—"
            textSize = 23f
            setTextColor(TeleclaspDesign.orange)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        root.addView(priceText)

        section("Quantity", top = 14)
        val quantityRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val minus = UiKit.secondary(context, "−").apply {
            setOnClickListener { setQuantity(quantity - 1) }
        }
        // Not focusable or clickable, so the quantity can change only through the minus and plus
        // buttons and their clamp.
        quantityText = UiKit.input(context, "1").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
            gravity = Gravity.CENTER
            isFocusable = false
            isClickable = false
        }
        val plus = UiKit.secondary(context, "+").apply {
            setOnClickListener { setQuantity(quantity + 1) }
        }
        quantityRow.addView(minus, LinearLayout.LayoutParams(dp(52), dp(50)))
        quantityRow.addView(quantityText, LinearLayout.LayoutParams(0, dp(50), 1f).apply {
            leftMargin = dp(8)
            rightMargin = dp(8)
        })
        quantityRow.addView(plus, LinearLayout.LayoutParams(dp(52), dp(50)))
        root.addView(quantityRow)

        section("Order summary", top = 14)
        val summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = UiKit.bg(context, Color.WHITE, 16, TeleclaspDesign.border)
        }
        totalText = TextView(context).apply {
            text = "Select a service"
            textSize = 14f
            setTextColor(TeleclaspDesign.ink)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        summary.addView(totalText)
        root.addView(summary)

        section("Transaction PIN", top = 14)
        // The input type gives a numeric keypad with masked digits; the exact 4-digit rule is
        // enforced later in confirmPurchase.
        pin = UiKit.input(context, "4-digit PIN").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
        }
        root.addView(pin)

        error = TextView(context).apply {
            textSize = 11f
            setTextColor(Color.parseColor("#C53B4C"))
            visibility = View.GONE
        }
        root.addView(error, margin(top = 10))

        // Starts disabled; refreshSummary, renderProductSelector, showCatalogueFailure and the
        // response handlers decide when it comes back on.
        action = UiKit.primary(context, "Buy PIN").apply {
            isEnabled = false
            setOnClickListener { confirmPurchase() }
        }
        root.addView(action, margin(top = 14, bottom = 18))

        section("Recent purchases", top = 4)
        historyHost = FrameLayout(context)
        root.addView(historyHost)

        // Skeletons go in first so neither host is empty while the two requests run on separate
        // threads.
        showCatalogueLoading()
        showHistoryLoading()
        loadCatalogue()
        loadHistory()

        return ScrollView(context).apply {
            isFillViewport = true
            addView(root)
        }
    }

    private fun header(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "‹"
                textSize = 34f
                gravity = Gravity.CENTER
                setTextColor(TeleclaspDesign.ink)
                contentDescription = "Back"
                setOnClickListener { onBack() }
            }, LinearLayout.LayoutParams(dp(42), dp(50)))
            addView(TextView(context).apply {
                text = "Education"
                textSize = 25f
                setTextColor(TeleclaspDesign.ink)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = "▣"
                textSize = 25f
                gravity = Gravity.CENTER
                setTextColor(TeleclaspDesign.orange)
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
    }

    /**
     * Adds an uppercase caption straight into root, so calls must come in the order the sections
     * should appear.
     */
    private fun section(value: String, top: Int = 14) {
        root.addView(TextView(context).apply {
            text = value.uppercase()
            textSize = 10f
            letterSpacing = 0.09f
            setTextColor(TeleclaspDesign.secondary)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, margin(top = top, bottom = 9))
    }

    /**
     * Also disables Buy so no purchase can start while the catalogue is being replaced.
     */
    private fun showCatalogueLoading() {
        productHost.removeAllViews()
        productHost.addView(TeleclaspSkeleton.serviceLoading(context, 1))
        action.isEnabled = false
    }

    private fun showHistoryLoading() {
        historyHost.removeAllViews()
        historyHost.addView(TeleclaspSkeleton.serviceLoading(context, 1))
    }

    /**
     * If the response is missing or its success flag is not true, the failure card shows with the
     * mapped error text. Otherwise, non-object entries are skipped, as are entries without a code,
     * a name or a positive unit_price_kobo. A missing available field counts as false.
     */
    private fun loadCatalogue() {
        thread {
            val response = ExamApiClient.catalogue(context)
            val current = activity() ?: return@thread
            current.runOnUiThread {
                if (response == null || !response.optBoolean("success", false)) {
                    val reason = response?.optString("error").orEmpty()
                    showCatalogueFailure(messageFor(reason))
                    return@runOnUiThread
                }
                val parsed = mutableListOf<ExamProduct>()
                val array = response.optJSONArray("products")
                if (array != null) {
                    for (index in 0 until array.length()) {
                        val product = array.optJSONObject(index) ?: continue
                        val code = product.optString("code").trim()
                        val name = product.optString("name").trim()
                        val price = product.optLong("unit_price_kobo", 0L)
                        if (code.isNotBlank() && name.isNotBlank() && price > 0L) {
                            parsed += ExamProduct(
                                code = code,
                                name = name,
                                priceKobo = price,
                                available = product.optBoolean("available", false),
                            )
                        }
                    }
                }
                products = parsed
                // Picks the first available product: with [A unavailable, B available, C
                // available], B is selected. If none is available, selected becomes null and Buy
                // stays disabled.
                selected = parsed.firstOrNull { it.available }
                // An empty list turns into the failure card here, and refreshSummary then still
                // resets price and total because nothing is selected.
                renderProductSelector()
                refreshSummary()
            }
        }
    }

    /**
     * Replaces the host content with a single button labelled with the current selection; tapping
     * it opens the chooser dialog.
     */
    private fun renderProductSelector() {
        productHost.removeAllViews()
        if (products.isEmpty()) {
            showCatalogueFailure("No Education services are available right now.")
            return
        }
        val select = UiKit.secondary(context, selected?.name ?: "Choose service").apply {
            setOnClickListener { chooseProduct() }
        }
        productHost.addView(select)
        action.isEnabled = selected?.available == true
    }

    private fun chooseProduct() {
        // Unavailable products still get a label so the indices line up with products, but they
        // show no price.
        val labels = products.map {
            if (it.available) "${it.name}  •  ${money(it.priceKobo)}"
            else "${it.name}  •  Unavailable"
        }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle("Choose Education service")
            .setItems(labels) { _, index ->
                val chosen = products.getOrNull(index) ?: return@setItems
                // An unavailable pick leaves the previous selection, quantity and key untouched.
                if (!chosen.available) {
                    showError("This service is temporarily unavailable.")
                    return@setItems
                }
                selected = chosen
                // Switching product starts a fresh order, with the quantity back at 1 and a new
                // idempotency key.
                quantity = 1
                quantityText.setText("1")
                idempotencyKey = newKey()
                clearError()
                renderProductSelector()
                refreshSummary()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Clamps to 1..10, so pressing plus at 10 asks for 11 and stays at 10. A new key is generated
     * on every press, even when the clamp leaves the number unchanged.
     */
    private fun setQuantity(value: Int) {
        quantity = value.coerceIn(1, 10)
        quantityText.setText(quantity.toString())
        idempotencyKey = newKey()
        refreshSummary()
    }

    /**
     * The total is the unit price times quantity in kobo, before formatting: 250000 kobo × 3 =
     * 750000, shown as ₦7,500. Buy is enabled only for an available selection with no purchase in
     * flight.
     */
    private fun refreshSummary() {
        val chosen = selected
        if (chosen == null) {
            priceText.text = "—"
            totalText.text = "Select a service"
            action.isEnabled = false
            return
        }
        priceText.text = money(chosen.priceKobo)
        val total = chosen.priceKobo * quantity
        totalText.text = "${chosen.name}\n${money(chosen.priceKobo)} × $quantity\nTotal  ${money(total)}"
        action.isEnabled = chosen.available && !purchasing
    }

    /**
     * Checks run in order: selection, availability, then the PIN, which after trimming must be
     * exactly four digits, so "12345" or "12a4" are refused. The dialog's Buy button passes on the
     * product and PIN captured here.
     */
    private fun confirmPurchase() {
        clearError()
        val chosen = selected
        if (chosen == null) {
            showError("Choose an Education service.")
            return
        }
        if (!chosen.available) {
            showError("This service is temporarily unavailable.")
            return
        }
        val enteredPin = pin.text?.toString()?.trim().orEmpty()
        if (!enteredPin.matches(Regex("^\\d{4}$"))) {
            showError("Enter your 4-digit transaction PIN.")
            return
        }

        val total = chosen.priceKobo * quantity
        AlertDialog.Builder(context)
            .setTitle("Confirm purchase")
            .setMessage("${chosen.name}\nQuantity: $quantity\nTotal: ${money(total)}\n\nYour Corvana wallet will be charged for this purchase.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Buy") { _, _ -> submitPurchase(chosen, enteredPin) }
            .show()
    }

    /**
     * The key and quantity are copied before the thread starts, so UI changes made while the
     * request runs cannot alter what is sent.
     */
    private fun submitPurchase(chosen: ExamProduct, enteredPin: String) {
        action.isEnabled = false
        action.text = "Processing…"
        // Set before the request so refreshSummary keeps Buy disabled until the response arrives.
        purchasing = true
        clearError()
        pin.setText("")
        val requestKey = idempotencyKey
        val orderedQuantity = quantity
        thread {
            val response = ExamApiClient.purchaseSandbox(
                context,
                chosen.code,
                orderedQuantity,
                enteredPin,
                requestKey,
            )
            val current = activity() ?: return@thread
            current.runOnUiThread {
                purchasing = false
                action.text = "Buy PIN"
                // A null response keeps the same key and re-enables Buy, so the next tap repeats
                // this exact request instead of starting a new order.
                if (response == null) {
                    action.isEnabled = true
                    showError("Connection interrupted. Do not start another purchase. Retry this same request.")
                    return@runOnUiThread
                }
                if (!response.optBoolean("success", false)) {
                    val errorCode = response.optString("error")
                    when (errorCode) {
                        "purchase_processing", "fulfillment_processing" -> {
                            action.isEnabled = true
                            showError("This purchase is still being processed. Do not start another purchase.")
                            response.optString("order_uid").takeIf { it.isNotBlank() }?.let(::loadOrder)
                            return@runOnUiThread
                        }
                        // Rejected requests get a fresh key so the next attempt is a new purchase.
                        "provider_rejected", "incorrect_pin", "invalid_quantity", "invalid_product", "invalid_pin_format" ->
                            idempotencyKey = newKey()
                    }
                    // Any other failure code, including idempotency_conflict or pin_not_set, keeps
                    // the current key; Buy comes back only for an available selection.
                    action.isEnabled = selected?.available == true
                    showError(messageFor(errorCode))
                    return@runOnUiThread
                }
                val orderUid = response.optString("order_uid")
                // Without an order uid there is nothing to look up, so the key is kept and Buy is
                // re-enabled.
                if (orderUid.isBlank()) {
                    action.isEnabled = true
                    showError("Purchase completed but the order reference was missing.")
                    return@runOnUiThread
                }
                // Success retires the key so the next purchase is a new order, and the history is
                // reloaded to include it.
                idempotencyKey = newKey()
                loadOrder(orderUid)
                loadHistory()
            }
        }
    }

    /**
     * Called after a purchase and from history rows. Buy is re-enabled for an available selection
     * whatever the outcome. The PIN dialog opens only when the status is exactly completed and at
     * least one item came back; a failed lookup or any other status only shows a message naming
     * the order uid.
     */
    private fun loadOrder(orderUid: String) {
        thread {
            val response = ExamApiClient.order(context, orderUid)
            val current = activity() ?: return@thread
            current.runOnUiThread {
                action.isEnabled = selected?.available == true
                if (response == null || !response.optBoolean("success", false)) {
                    showError("Order saved as $orderUid. Fulfillment is not ready yet.")
                    return@runOnUiThread
                }
                val order = response.optJSONObject("order")
                val status = order?.optString("status").orEmpty()
                val items = response.optJSONArray("items") ?: JSONArray()
                if (status != "completed" || items.length() == 0) {
                    showError("Order $orderUid is still being processed.")
                    return@runOnUiThread
                }
                showFulfillment(orderUid, order, items)
            }
        }
    }

    /**
     * Adds one card per item object and skips non-object entries. A missing pin or serial_no shows
     * as empty text because optString falls back to an empty string.
     */
    private fun showFulfillment(orderUid: String, order: JSONObject?, items: JSONArray) {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(4), dp(10), dp(4))
        }
        content.addView(TextView(context).apply {
            text = order?.optString("product_name").orEmpty()
            textSize = 16f
            setTextColor(TeleclaspDesign.ink)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        content.addView(TextView(context).apply {
            text = "Order $orderUid"
            textSize = 10f
            setTextColor(TeleclaspDesign.secondary)
        }, margin(top = 0, bottom = 10))
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val pinValue = item.optString("pin")
            val serial = item.optString("serial_no")
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(13), dp(12), dp(13), dp(12))
                background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border)
            }
            card.addView(TextView(context).apply {
                text = "PIN  $pinValue"
                textSize = 17f
                setTextColor(TeleclaspDesign.ink)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            card.addView(TextView(context).apply {
                text = "Serial  $serial"
                textSize = 11f
                setTextColor(TeleclaspDesign.secondary)
            }, margin(top = 4, bottom = 8))
            card.addView(UiKit.secondary(context, "Copy PIN").apply {
                // Each button captures its own card's pinValue, so it copies that item's PIN and
                // not the last one in the loop.
                setOnClickListener { copyPin(pinValue) }
            })
            content.addView(card, margin(top = 0, bottom = 8))
        }
        AlertDialog.Builder(context)
            .setTitle("Purchase complete")
            .setView(content)
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * Puts the PIN on the primary clip as plain text, replacing whatever was there, and confirms
     * with a short toast.
     */
    private fun copyPin(value: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Exam PIN", value))
        Toast.makeText(context, "PIN copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the skeleton again so repeated calls after purchases replace the old list. At most the
     * first 10 orders are listed, in response order.
     */
    private fun loadHistory() {
        showHistoryLoading()
        thread {
            val response = ExamApiClient.orders(context)
            val current = activity() ?: return@thread
            current.runOnUiThread {
                // The skeleton is removed before any outcome, so exactly one of the three states
                // below ends up in the host.
                historyHost.removeAllViews()
                val orders = response?.optJSONArray("orders")
                if (response == null || !response.optBoolean("success", false)) {
                    historyHost.addView(smallText("Order history is temporarily unavailable."))
                    return@runOnUiThread
                }
                if (orders == null || orders.length() == 0) {
                    historyHost.addView(smallText("No Education purchases yet."))
                    return@runOnUiThread
                }
                val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                val count = minOf(orders.length(), 10)
                for (index in 0 until count) {
                    val order = orders.optJSONObject(index) ?: continue
                    val uid = order.optString("order_uid")
                    val row = UiKit.secondary(
                        context,
                        "${order.optString("product_name")}  •  ${order.optString("status")}"
                    ).apply {
                        isAllCaps = false
                        // A row whose order_uid is blank does nothing when tapped.
                        setOnClickListener { if (uid.isNotBlank()) loadOrder(uid) }
                    }
                    list.addView(row, margin(top = 0, bottom = 7))
                }
                historyHost.addView(list)
            }
        }
    }

    private fun smallText(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 10.5f
        setTextColor(TeleclaspDesign.secondary)
    }

    /**
     * Retry puts the skeleton back and refetches. Buy is disabled because no usable product list
     * is on screen.
     */
    private fun showCatalogueFailure(message: String) {
        productHost.removeAllViews()
        val failure = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = UiKit.bg(context, Color.WHITE, 16, TeleclaspDesign.border)
        }
        failure.addView(smallText(message))
        failure.addView(UiKit.secondary(context, "Retry").apply {
            setOnClickListener {
                showCatalogueLoading()
                loadCatalogue()
            }
        }, LinearLayout.LayoutParams(dp(110), dp(42)).apply { topMargin = dp(10) })
        productHost.addView(failure)
        action.isEnabled = false
    }

    /**
     * Integer division drops the kobo part: 12345 kobo shows as ₦123 and 250000 as ₦2,500, with
     * digit grouping from the default locale.
     */
    private fun money(kobo: Long): String = "₦${String.format("%,d", kobo / 100)}"

    /**
     * Both margins are given in dp and converted here, with full width and content height.
     */
    private fun margin(top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    /**
     * Maps server error codes to user-facing text; any code not listed here gets the generic
     * failure line.
     */
    private fun messageFor(error: String): String = when (error) {
        "pin_not_set" -> "Set your transaction PIN before purchasing."
        "incorrect_pin" -> "Your transaction PIN is incorrect."
        "product_not_available", "invalid_product" -> "This Education service is currently unavailable."
        "invalid_quantity" -> "Choose a quantity from 1 to 10."
        "invalid_pin_format" -> "Enter your 4-digit transaction PIN."
        "provider_rejected" -> "The Education provider rejected this purchase."
        "idempotency_conflict" -> "This request conflicts with an earlier purchase."
        "network_error" -> "Connection interrupted. Do not start another purchase yet."
        "unauthenticated", "session_expired" -> "Your session has expired. Sign in again."
        "email_not_verified", "email_verification_required" -> "Verify your email to use Education services."
        else -> "The purchase could not be completed."
    }

    /**
     * A fixed prefix plus a random UUID gives a new key on each call; nothing in it is derived
     * from the order contents.
     */
    private fun newKey(): String = "android-exam-" + UUID.randomUUID().toString()
    /**
     * Hides the error line entirely so it takes no space in the layout.
     */
    private fun clearError() {
        error.text = ""
        error.visibility = View.GONE
    }
    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }
    /**
     * Truncates toward zero, so 18 dp at density 2.75 is 49.5 and becomes 49 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    /**
     * Returns null when the context is not an Activity, in which case every loader drops its
     * result without touching the views.
     */
    private fun activity(): Activity? = context as? Activity
}
