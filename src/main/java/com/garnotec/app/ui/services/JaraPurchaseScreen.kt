package com.garnotec.app.ui.services

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.garnotec.app.ApiClient
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign

class JaraPurchaseScreen(context: Context, onBack: () -> Unit, onSuccess: () -> Unit) :
    PurchaseScreen(context, onBack, onSuccess, "Billam Jara", "Subscriptions and vouchers from your wallet", "jara") {
    /** An item of customer-jara-catalog.php; out-of-stock items are shown but cannot be chosen. */
    private data class Item(val id: String, val name: String, val priceKobo: Long, val inStock: Boolean, val needsEmail: Boolean)

    private var items = listOf<Item>()
    private var item: Item? = null
    private val itemBox = holder()
    private val emailLabel = label("EMAIL FOR DELIVERY")
    private lateinit var email: EditText

    override fun build(page: LinearLayout) {
        page.addView(label("CHOOSE AN ITEM"), params(18))
        page.addView(itemBox, params(6))
        page.addView(emailLabel, params(16))
        email = input("Email address", digits = false).also { page.addView(it, params(6)) }
        email.addTextChangedListener(watcher { renderSummary() })
        load({ ApiClient.getJaraCatalog(it) }) { response ->
            if (response?.optBoolean("enabled", false) != true) return@load showError("Billam Jara is not available right now.")
            val rows = response.optJSONArray("items") ?: return@load
            items = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map {
                Item(it.optString("id"), it.optString("name"), it.optLong("price_kobo"), it.optBoolean("in_stock", true), it.optBoolean("needs_email"))
            }
            renderItems()
        }
    }

    private fun renderItems() {
        itemBox.removeAllViews()
        items.forEach { option ->
            val active = option == item
            itemBox.addView(ServiceUi.summaryRow(context, option.name, if (option.inStock) money(option.priceKobo / 100.0) else "Out of stock").apply {
                background = UiKit.bg(context, if (active) TeleclaspDesign.orangeSoft else Color.WHITE, 14, if (active) TeleclaspDesign.orange else TeleclaspDesign.border)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                alpha = if (option.inStock) 1f else 0.5f
                if (option.inStock) setOnClickListener { item = option; renderItems() }
            }, params(6))
        }
        renderSummary()
    }

    override fun renderSummary() {
        val visible = if (item?.needsEmail == true) View.VISIBLE else View.GONE
        emailLabel.visibility = visible; email.visibility = visible
        summary.removeAllViews()
        summary.addView(ServiceUi.summaryRow(context, "Item", item?.name ?: "—"))
        summary.addView(ServiceUi.summaryRow(context, "You pay", item?.let { money(it.priceKobo / 100.0) } ?: "—", true))
    }

    override fun confirm() {
        val selected = item ?: return showError("Choose an item.")
        val address = if (selected.needsEmail) email.text.toString().trim() else ""
        if (selected.needsEmail && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(address)) return showError("Enter a valid email address.")
        val rows = listOf("Item" to selected.name) + (if (selected.needsEmail) listOf("Email" to address) else emptyList())
        purchase("Confirm Jara", selected.name, rows, money(selected.priceKobo / 100.0), { token, pin, key ->
            ApiClient.purchaseJara(token, selected.id, address, pin, key)
        }) { response ->
            receipt("Jara purchase successful", "${selected.name} is on its way.", rows + ("Amount" to money(response.optLong("price_kobo", selected.priceKobo) / 100.0)), response.optString("reference"))
        }
    }
}
