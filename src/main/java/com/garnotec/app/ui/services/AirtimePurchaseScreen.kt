/*
 * Runs the airtime top-up form, with a network picker, phone and amount fields, quick-amount chips
 * and a live cost summary. build lays out the fields and fetches the networks once, selecting the
 * first one that arrives. From then on, edits and taps only change `network` or the field text and
 * redraw the affected boxes from that state. confirm validates the inputs and passes purchase a
 * request lambda and a receipt builder; the amount shown before buying is the local discount
 * estimate, while the receipt prefers the server's "price".
 */
package com.garnotec.app.ui.services

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import com.garnotec.app.ApiClient

class AirtimePurchaseScreen(context: Context, onBack: () -> Unit, onSuccess: () -> Unit) :
    PurchaseScreen(context, onBack, onSuccess, "Buy Airtime", "Top up any network from your wallet", "airtime") {
    /** A network from airtime-networks.php; the discount is a percentage off the airtime value. */
    private data class Network(val id: String, val name: String, val discount: Double)

    /**
     * Filled only by the load callback in build, and empty until the reply arrives.
     */
    private val networks = mutableListOf<Network>()
    /**
     * Stays null until networks load, or if the reply lists none; confirm refuses to continue
     * while it is null.
     */
    private var network: Network? = null
    private val networkBox = holder()
    private val chipBox = holder()
    private lateinit var phone: EditText
    private lateinit var amount: EditText

    override fun build(page: LinearLayout) {
        page.addView(label("NETWORK"), params(18))
        page.addView(networkBox, params(8))
        page.addView(label("PHONE NUMBER"), params(16))
        phone = input("11-digit phone number").also { page.addView(it, params(6)) }
        page.addView(label("AMOUNT"), params(16))
        page.addView(chipBox, params(6))
        amount = input("₦50 - ₦50,000").also { page.addView(it, params(6)) }
        phone.addTextChangedListener(watcher { renderSummary() })
        // Amount edits also redraw the chips, so typing 500 highlights the "₦500" chip and typing
        // 450 highlights none.
        amount.addTextChangedListener(watcher { renderChips(); renderSummary() })
        renderChips()
        load({ ApiClient.getAirtimeNetworks(it) }) { response ->
            val rows = response?.optJSONArray("networks") ?: return@load showError("Unable to load networks.")
            for (index in 0 until rows.length()) rows.optJSONObject(index)?.let {
                // A missing name falls back to the id; the discount arrives as text, so "2.5"
                // becomes 2.5 and a blank or non-numeric value becomes 0.0.
                networks += Network(it.optString("id"), it.optString("name", it.optString("id")), it.optString("discount_percent").toDoubleOrNull() ?: 0.0)
            }
            network = networks.firstOrNull()
            renderNetworks(); renderSummary()
        }
    }

    private fun renderNetworks() {
        networkBox.removeAllViews()
        // The selector is rebuilt on every call with the current id marked; an empty id marks
        // nothing.
        networkBox.addView(ServiceUi.networkSelector(context, networks.map { it.id }, network?.id ?: "") { id ->
            network = networks.first { it.id == id }; renderNetworks(); renderSummary()
        })
    }

    private fun renderChips() {
        chipBox.removeAllViews()
        // The chip labels carry "₦", and the marked chip is the one equal to "₦" plus the trimmed
        // amount; a tap drops that sign, so "₦2000" writes "2000", and the amount watcher then
        // redraws the chips and summary.
        chipBox.addView(ServiceUi.chips(context, listOf("100", "200", "500", "1000", "2000", "5000").map { "₦$it" }, "₦" + amount.text.toString().trim()) { amount.setText(it.drop(1)) })
    }

    /** The estimate shown before buying; the server computes the price that is debited. */
    private fun price(value: Int) = value * (1 - (network?.discount ?: 0.0) / 100)

    override fun renderSummary() {
        // Text that is not a plain integer, such as "1,000" or "99.5", counts as 0, so "You pay"
        // shows a dash.
        val value = amount.text.toString().toIntOrNull() ?: 0
        summary.removeAllViews()
        summary.addView(ServiceUi.summaryRow(context, "Network", network?.name ?: "—"))
        summary.addView(ServiceUi.summaryRow(context, "Phone", phone.text.toString().trim().ifBlank { "—" }))
        summary.addView(ServiceUi.summaryRow(context, "Discount", "${network?.discount ?: 0.0}%"))
        summary.addView(ServiceUi.summaryRow(context, "You pay", if (value > 0) money(price(value)) else "—", true))
    }

    override fun confirm() {
        val selected = network ?: return showError("Select a network.")
        val number = phone.text.toString().trim(); val value = amount.text.toString().toIntOrNull() ?: 0
        if (!validPhone(number)) return showError("Enter an 11-digit phone number.")
        // Both ends are inclusive, so 50 and 50000 pass and 49 fails.
        if (value !in 50..50_000) return showError("Enter an amount from ₦50 to ₦50,000.")
        val rows = listOf("Network" to selected.name, "Phone" to number, "Airtime" to money(value.toDouble()))
        // The confirm figure is the estimate: 1000 at a 3.0% discount gives 1000 × (1 − 0.03) =
        // 970; the same rows are reused for the receipt.
        purchase("Confirm Airtime", "${selected.name} • $number", rows, money(price(value)), { token, pin, key ->
            ApiClient.purchaseAirtime(token, selected.id, number, value, pin, key)
        }) { response ->
            receipt("Airtime purchase successful", "${selected.name} airtime sent to $number.", rows + ("You paid" to money(response.optDouble("price", price(value)))), response.optString("reference"))
        }
    }
}
