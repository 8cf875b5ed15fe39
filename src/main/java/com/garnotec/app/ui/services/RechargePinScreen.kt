/*
 * Builds a screen for buying printable mobile recharge PIN cards: the user picks a network, a
 * denomination, a quantity and a business name, then pays from the wallet after entering a
 * transaction PIN. Plans are fetched on a background thread and applied on the UI thread, then
 * filtered down to the chosen network. The fields network, allPlans, selected, quantity and
 * idempotencyKey are shared state, and every render method redraws its part of the screen from
 * them. create() has to run before anything else, because it assigns all the lateinit views. A
 * successful purchase opens a receipt sheet that can print the cards or share the PINs as text.
 */
package com.garnotec.app.ui.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garnotec.app.ApiClient
import com.garnotec.app.CustomerSession
import com.garnotec.app.ui.TeleclaspSkeleton
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * onBack is called from the header's back arrow, and onSuccess is handed to the receipt sheet as
 * its done action. Plan and purchase responses are applied only when context is an Activity,
 * because the safe cast to Activity is what reaches runOnUiThread.
 */
class RechargePinScreen(
    private val context: Context,
    private val onBack: () -> Unit,
    private val onSuccess: () -> Unit
) {
    /**
     * This order is the order of the selector. The starting value of network must be one of these
     * entries.
     */
    private val networks = listOf("MTN", "AIRTEL", "GLO", "9MOBILE")
    private var network = "MTN"
    /**
     * Holds the parsed plans for all networks; networkPlans() narrows them to the current network.
     */
    private var allPlans: List<RechargePlan> = emptyList()
    /**
     * Stays null until plans load, and is cleared on a network change; while it is null,
     * renderSummary keeps Continue disabled.
     */
    private var selected: RechargePlan? = null
    /**
     * setQuantity and the quantity text watcher keep this within 1 to 60.
     */
    private var quantity = 1
    /**
     * Sent with each purchase request. It is replaced when the network, denomination or quantity
     * changes, after a success, and after a failure that cannot be retried, so only a true retry
     * of the same order reuses it.
     */
    private var idempotencyKey = newKey()

    private lateinit var root: LinearLayout
    private lateinit var networkHost: FrameLayout
    private lateinit var denominationHost: FrameLayout
    private lateinit var quantityText: EditText
    private lateinit var businessName: EditText
    private lateinit var summary: LinearLayout
    private lateinit var error: TextView
    private lateinit var buy: Button

    /**
     * Truncates the result, so at a density of 2.75, dp(18) is 49.5 and becomes 49 pixels.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    private fun newKey(): String = "android-recharge-${UUID.randomUUID()}"

    /**
     * Views are added to root in the order they appear on screen. The quantity field gets its
     * initial "1" before the text watcher is attached, so that first setText does not fire the
     * watcher. The watcher is attached only after summary and buy exist, because renderSummary
     * uses both.
     */
    fun create(): View {
        root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(22))
            setBackgroundColor(TeleclaspDesign.background)
        }
        root.addView(header())

        root.addView(TextView(context).apply {
            text = "Create ready-to-print recharge cards from your Paywise wallet."
            textSize = 12f
            setTextColor(TeleclaspDesign.secondary)
        }, margins(4, 14))

        section("Network", 14)
        networkHost = FrameLayout(context)
        root.addView(networkHost)

        section("Card denomination", 14)
        denominationHost = FrameLayout(context)
        root.addView(denominationHost)

        section("Quantity", 14)
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // At a quantity of 1 this asks for 0, which setQuantity clamps back to 1.
            val minus = UiKit.secondary(context, "−").also { it.setOnClickListener { setQuantity(quantity - 1) } }
            quantityText = UiKit.input(context, "1").apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText("1")
                gravity = Gravity.CENTER
            }
            val plus = UiKit.secondary(context, "+").also { it.setOnClickListener { setQuantity(quantity + 1) } }
            addView(minus, LinearLayout.LayoutParams(dp(52), dp(50)))
            addView(quantityText, LinearLayout.LayoutParams(0, dp(50), 1f).apply {
                leftMargin = dp(8)
                rightMargin = dp(8)
            })
            addView(plus, LinearLayout.LayoutParams(dp(52), dp(50)))
        })

        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = 4f
            // Four quick-pick buttons of equal weight fill the row's weightSum of 4. Margins go
            // only between buttons: index 0 gets no left margin and index 3 gets no right margin,
            // so the row lines up with the full-width fields above it.
            listOf(1, 5, 10, 20).forEachIndexed { i, value ->
                addView(UiKit.secondary(context, value.toString()).apply {
                    setOnClickListener { setQuantity(value) }
                }, LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                    setMargins(if (i == 0) 0 else dp(3), dp(9), if (i == 3) 0 else dp(3), 0)
                })
            }
        })
        section("Business name on cards", 14)
        businessName = UiKit.input(context, "e.g. John's Communication Centre")
        root.addView(businessName)
        root.addView(TextView(context).apply {
            text = "This name will appear on the generated recharge cards."
            textSize = 9.5f
            setTextColor(TeleclaspDesign.secondary)
        }, margins(7, 0))

        section("Purchase summary", 14)
        summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = UiKit.bg(context, Color.WHITE, 18, TeleclaspDesign.border)
        }
        root.addView(summary)

        error = TextView(context).apply {
            textSize = 11f
            setTextColor(Color.parseColor("#C53B4C"))
            visibility = View.GONE
        }
        root.addView(error, margins(12, 0))
        // Starts disabled and is enabled by renderSummary only once a plan is selected.
        buy = UiKit.primary(context, "Continue").apply {
            isEnabled = false
            setOnClickListener { confirm() }
        }
        root.addView(buy, margins(18, 20))

        quantityText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty or non-numeric text counts as 1, and numbers outside the range are
                // clamped: "75" gives 60 and "0" gives 1. When setQuantity writes the text, typed
                // already equals quantity, so the key is not replaced a second time.
                val typed = s?.toString()?.toIntOrNull()?.coerceIn(1, 60) ?: 1
                // A different quantity is a different order, so it gets a new key.
                if (typed != quantity) idempotencyKey = newKey()
                quantity = typed
                renderSummary()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Draws the network selector, shows the skeleton (which also keeps Continue disabled) and
        // then starts the plan fetch.
        renderNetworks()
        showLoading()
        loadPlans()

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
                setOnClickListener { onBack() }
            }, LinearLayout.LayoutParams(dp(42), dp(50)))
            addView(TextView(context).apply {
                text = "Recharge PIN"
                textSize = 25f
                setTextColor(TeleclaspDesign.ink)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = "▤"
                textSize = 23f
                gravity = Gravity.CENTER
                setTextColor(TeleclaspDesign.rose)
                background = UiKit.bg(context, TeleclaspDesign.roseSoft, 16)
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
    }

    /**
     * Appends straight to root, so where the label lands depends on the order of calls in
     * create().
     */
    private fun section(title: String, top: Int) {
        root.addView(TextView(context).apply {
            text = title.uppercase()
            textSize = 10f
            letterSpacing = 0.09f
            setTextColor(TeleclaspDesign.secondary)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, margins(top, 9))
    }

    /**
     * Both margins are given in dp and converted here, for a full-width, wrap-height child.
     */
    private fun margins(top: Int, bottom: Int): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }
    }

    /**
     * Rebuilds the selector from scratch, passing the current network so it shows as chosen.
     * Picking a network clears selected, so renderDenominations falls back to the first plan of
     * the new network.
     */
    private fun renderNetworks() {
        networkHost.removeAllViews()
        networkHost.addView(ServiceUi.networkSelector(context, networks, network) { value ->
            network = value
            selected = null
            idempotencyKey = newKey()
            renderNetworks()
            renderDenominations()
            renderSummary()
        })
    }

    /**
     * The skeleton takes the place of whatever denomination content was there.
     */
    private fun showLoading() {
        denominationHost.removeAllViews()
        denominationHost.addView(TeleclaspSkeleton.serviceLoading(context, 1))
        buy.isEnabled = false
    }

    /**
     * If the token is missing, only the error text is shown and the skeleton stays in place.
     * Otherwise the request runs off the main thread. A null response or a false "success" flag
     * leads to the retry state.
     */
    private fun loadPlans() {
        val token = CustomerSession.getToken(context)
        if (token.isNullOrBlank()) {
            showError("Your session has expired. Sign in again.")
            return
        }
        thread {
            val response = ApiClient.getRechargePinPlans(token)
            (context as? Activity)?.runOnUiThread {
                if (response == null || !response.optBoolean("success", false)) {
                    showPlanFailure()
                    return@runOnUiThread
                }
                val parsed = mutableListOf<RechargePlan>()
                val array = response.optJSONArray("plans")
                // A missing "plans" array gives zero passes, which leaves an empty list. Entries
                // that aren't objects, or that RechargePlan.fromJson turns into null, are skipped.
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array?.optJSONObject(i) ?: continue
                    RechargePlan.fromJson(item)?.let(parsed::add)
                }
                allPlans = parsed
                // Preselects the cheapest-to-reach option, the first plan of the current network;
                // this is null if that network has none.
                selected = networkPlans().firstOrNull()
                renderDenominations()
                renderSummary()
            }
        }
    }

    /**
     * Matching ignores case, so a plan whose network is "mtn" counts as "MTN".
     */
    private fun networkPlans(): List<RechargePlan> = allPlans.filter {
        it.network.equals(network, ignoreCase = true)
    }

    /**
     * With no plans for the network, a message is shown and Continue is disabled. Otherwise the
     * buttons share the row's width equally, through a weightSum equal to the number of plans.
     */
    private fun renderDenominations() {
        denominationHost.removeAllViews()
        val plans = networkPlans()
        if (plans.isEmpty()) {
            denominationHost.addView(TextView(context).apply {
                text = "No $network recharge PIN denominations are available."
                textSize = 11f
                setTextColor(TeleclaspDesign.secondary)
            })
            buy.isEnabled = false
            return
        }
        // Keeps the selection valid after a reload or a network change, by resetting it to the
        // first plan whenever it is not among the current network's plans.
        if (selected == null || selected !in plans) selected = plans.first()
        denominationHost.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = plans.size.toFloat()
            plans.forEachIndexed { index, plan ->
                val active = selected?.value == plan.value
                addView(TextView(context).apply {
                    // The face value is shown as a whole number of naira, for example 100.0
                    // appears as ₦100.
                    text = "₦${plan.value.toInt()}"
                    textSize = 11f
                    gravity = Gravity.CENTER
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(if (active) Color.WHITE else TeleclaspDesign.ink)
                    background = UiKit.bg(
                        context,
                        if (active) TeleclaspDesign.rose else Color.WHITE,
                        14,
                        if (active) TeleclaspDesign.rose else TeleclaspDesign.border
                    )
                    setOnClickListener {
                        selected = plan
                        // A different denomination is a different order, so it gets a new key.
                        idempotencyKey = newKey()
                        renderDenominations()
                        renderSummary()
                    }
                }, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    setMargins(
                        if (index == 0) 0 else dp(3),
                        0,
                        if (index == plans.lastIndex) 0 else dp(3),
                        0
                    )
                })
            }
        })
    }

    /**
     * Clamps first, so 0 becomes 1 and 61 becomes 60. setText then fires the text watcher, which
     * renders the summary as well, and the cursor is moved to the end of the new text.
     */
    private fun setQuantity(value: Int) {
        quantity = value.coerceIn(1, 60)
        quantityText.setText(quantity.toString())
        quantityText.setSelection(quantityText.text.length)
        idempotencyKey = newKey()
        renderSummary()
    }

    private fun renderSummary() {
        // Returns quietly if create() has not built the summary container yet.
        if (!::summary.isInitialized) return
        summary.removeAllViews()
        val plan = selected
        if (plan == null) {
            summary.addView(TextView(context).apply {
                text = "Choose a denomination to see your price."
                textSize = 10.5f
                setTextColor(TeleclaspDesign.secondary)
            })
            buy.isEnabled = false
            return
        }
        // With a value of 100, a price of 97 and a quantity of 5, the face value is 500, the
        // amount paid is 485 and the saving is 15.
        val face = plan.value * quantity
        val paid = plan.price * quantity
        val saved = face - paid
        summary.addView(ServiceUi.summaryRow(context, "Card value", ServiceUi.money(plan.value)))
        summary.addView(ServiceUi.summaryRow(context, "Quantity", "× $quantity"))
        summary.addView(ServiceUi.summaryRow(context, "Total face value", ServiceUi.money(face)))
        // Locale.US fixes the decimal point whatever the device locale is, so a discount of 3.5
        // shows as "3.50%".
        summary.addView(ServiceUi.summaryRow(
            context,
            "Discount",
            String.format(Locale.US, "%.2f%%", plan.discountPercent)
        ))
        summary.addView(ServiceUi.summaryRow(context, "You save", ServiceUi.money(saved)))
        summary.addView(ServiceUi.summaryRow(context, "You pay", ServiceUi.money(paid), true))
        buy.isEnabled = quantity in 1..60
    }

    /**
     * The retry button replaces the denomination area, and Continue stays disabled until plans
     * load.
     */
    private fun showPlanFailure() {
        denominationHost.removeAllViews()
        denominationHost.addView(UiKit.secondary(context, "Retry recharge plans").apply {
            setOnClickListener {
                // Retry hides the old error and returns to the skeleton before the new request so
                // the button stays disabled during the reload.
                this@RechargePinScreen.error.visibility = View.GONE
                showLoading()
                loadPlans()
            }
        })
        buy.isEnabled = false
        showError("Recharge PIN plans are temporarily unavailable.")
    }

    /**
     * Does nothing without a selected plan. The quantity check repeats the range rule before any
     * money moves. The sheet's callback receives the entered PIN and the sheet itself, so it can
     * report errors and its processing state.
     */
    private fun confirm() {
        val plan = selected ?: return
        if (quantity !in 1..60) {
            quantityText.error = "Choose 1 to 60 cards"
            return
        }
        val face = plan.value * quantity
        val paid = plan.price * quantity
        val rows = listOf<Pair<String, String>>(
            "Card value" to ServiceUi.money(plan.value),
            "Quantity" to "× $quantity",
            "Face value" to ServiceUi.money(face),
            "Discount" to String.format(Locale.US, "%.2f%%", plan.discountPercent),
            "You save" to ServiceUi.money(face - paid)
        )
        TransactionSheet.show(
            context,
            "Confirm Recharge PINs",
            "$network • $quantity cards",
            rows,
            "You pay",
            ServiceUi.money(paid),
            "Buy Recharge PINs"
        ) { pin, sheet ->
            val token = CustomerSession.getToken(context)
            if (token.isNullOrBlank()) {
                sheet.error("Your session has expired. Sign in again.")
                return@show
            }
            // Processing is switched on before the background request and switched off again only
            // on failure; on success the sheet is dismissed instead.
            sheet.processing(true)
            thread {
                // The denomination is sent as a whole number. The business name is trimmed and can
                // be empty.
                val response = ApiClient.purchaseRechargePins(
                    token,
                    network,
                    plan.value.toInt(),
                    quantity,
                    businessName.text.toString().trim(),
                    pin,
                    idempotencyKey
                )
                (context as? Activity)?.runOnUiThread {
                    // After a success the key is replaced, so the next purchase on this screen
                    // counts as a new order.
                    if (response?.optBoolean("success", false) == true) {
                        sheet.dismiss()
                        idempotencyKey = newKey()
                        showResult(response, plan)
                    } else {
                        // A null response is treated as "network_error". A response with no
                        // "error" field gives an empty code, which gets a fresh key and the
                        // generic message.
                        val code = response?.optString("error") ?: "network_error"
                        // Retryable outcomes keep the key so a retry is treated as the same purchase
                        if (code !in setOf("network_error", "purchase_processing", "purchase_retry_required")) {
                            idempotencyKey = newKey()
                        }
                        sheet.processing(false)
                        sheet.error(errorMessage(code))
                    }
                }
            }
        }
    }

    /**
     * PINs that are blank after trimming are skipped. Each kept card's position is 1-based among
     * the kept cards, and it also carries the size of the whole "pins" array.
     */
    private fun showResult(response: JSONObject, plan: RechargePlan) {
        val orderUid = response.optString("order_uid")
        // The reference falls back to the order UID when the response has none.
        val reference = response.optString("reference", orderUid)
        val cards = mutableListOf<RechargeCard>()
        val array: JSONArray? = response.optJSONArray("pins")
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val pin = item.optString("pin").trim()
                if (pin.isNotBlank()) {
                    cards += RechargeCard(
                        network,
                        plan.value.toInt(),
                        pin,
                        item.optString("serial", item.optString("serial_number")),
                        businessName.text.toString().trim(),
                        orderUid,
                        cards.size + 1,
                        array.length()
                    )
                }
            }
        }

        // The share text shows each PIN in the form that groupedRechargePin returns. A card's
        // serial line is left out when the serial is blank, and the batch line is left out when
        // there is no order UID.
        val sharePin = buildString {
            appendLine("PAYWISE • RECHARGE PIN")
            appendLine("$network • ${cards.size} × ₦${plan.value.toInt()}")
            appendLine()
            cards.forEach { card ->
                appendLine("CARD ${card.position}")
                appendLine("PIN: ${groupedRechargePin(card.pin)}")
                if (card.serial.isNotBlank()) appendLine("S/N: ${card.serial}")
                appendLine()
            }
            if (orderUid.isNotBlank()) appendLine("Batch: $orderUid")
            append("Generated securely by Paywise")
        }

        // Stacks one card view per kept PIN with 8dp between them, inside a ScrollView so that
        // long batches fit in the sheet.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            cards.forEach { card ->
                addView(
                    RechargeCardView.create(context, card),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = dp(8)
                    }
                )
            }
        }
        val scroll = ScrollView(context).apply { addView(content) }
        ServiceReceiptSheet.show(
            context,
            "Recharge cards ready",
            "${cards.size} printable $network ${if (cards.size == 1) "card" else "cards"} generated.",
            listOf<Pair<String, String>>(
                "Network" to network,
                "Denomination" to ServiceUi.money(plan.value),
                "Cards" to cards.size.toString(),
                "Amount paid" to "₦${response.optString("amount", (plan.price * quantity).toString())}",
                "Batch" to orderUid
            ),
            reference,
            scroll,
            listOf(
                "Print cards / Save PDF" to {
                    // Printing happens only when at least one card exists. It uses A4 pages in
                    // colour with no minimum margins, and RechargePinPrintAdapter lays out the
                    // cards.
                    if (cards.isNotEmpty()) {
                        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val attributes = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build()
                        manager.print(
                            "Paywise Recharge Cards",
                            RechargePinPrintAdapter(context, cards),
                            attributes
                        )
                    }
                },
                "Share PINs" to {
                    // Sends the plain-text PIN summary through the system chooser, so the user
                    // picks the app to share with.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, sharePin)
                    }, "Share recharge PINs"))
                }
            ),
            onDone = onSuccess
        )
    }

    /**
     * Turns server error codes into user-facing messages, and the four authentication codes share
     * one message. "network_error", empty codes and unknown codes all fall through to the generic
     * message.
     */
    private fun errorMessage(code: String): String = when (code) {
        "incorrect_pin" -> "The transaction PIN is incorrect."
        "pin_locked" -> "Too many incorrect PIN attempts. Try again later."
        "invalid_quantity" -> "Choose between 1 and 60 recharge PINs."
        "insufficient_balance" -> "Your wallet balance is too low."
        "purchase_processing" -> "This purchase is still processing. Check your activity before trying again."
        "unauthenticated", "invalid_token", "session_expired", "authentication_required" ->
            "Your session has expired. Sign in again."
        "recharge_pin_unavailable" -> "This recharge PIN is temporarily unavailable."
        else -> "The recharge PIN purchase could not be completed."
    }

    /**
     * The message stays visible until the plan-retry button hides it again.
     */
    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }
}
