package com.garnotec.app.ui.services

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garnotec.app.ApiClient
import com.garnotec.app.ui.UiKit

class ElectricityPurchaseScreen(context: Context, onBack: () -> Unit, onSuccess: () -> Unit) :
    PurchaseScreen(context, onBack, onSuccess, "Electricity", "Pay for prepaid and postpaid meters", "power") {
    /** Distributor code (e.g. IKEJA_ELECTRIC) → name, as electricity-distributors.php lists them. */
    private val distributors = linkedMapOf<String, String>()
    private var distributor = ""
    private var meterType = "PREPAID"
    private val choiceBox = holder()
    private val verification = TextView(context)
    private lateinit var meter: EditText
    private lateinit var amount: EditText

    override fun current() = "$distributor|$meterType|${meter.text.toString().trim()}"

    override fun build(page: LinearLayout) {
        page.addView(choiceBox, params(18))
        page.addView(label("METER NUMBER"), params(16))
        meter = input("Meter number").also { page.addView(it, params(6)) }
        page.addView(UiKit.secondary(context, "Verify meter").apply { setOnClickListener { verifyMeter() } }, params(9))
        page.addView(verification, params(9))
        page.addView(label("AMOUNT"), params(16))
        amount = input("₦1,000 - ₦500,000").also { page.addView(it, params(6)) }
        meter.addTextChangedListener(watcher { renderSummary() })
        amount.addTextChangedListener(watcher { renderSummary() })
        load({ ApiClient.getElectricityDistributors(it) }) { response ->
            val rows = response?.optJSONArray("distributors") ?: return@load showError("Unable to load distributors.")
            for (index in 0 until rows.length()) rows.optJSONObject(index)?.let { distributors[it.optString("code")] = it.optString("name") }
            distributor = distributors.keys.firstOrNull() ?: ""
            renderChoices()
        }
    }

    private fun renderChoices() {
        choiceBox.removeAllViews()
        choiceBox.addView(label("DISTRIBUTOR"))
        choiceBox.addView(ServiceUi.choiceGrid(context, distributors.keys.toList(), distributor) { distributor = it; renderChoices() }, params(8))
        choiceBox.addView(label("METER TYPE"), params(16))
        choiceBox.addView(ServiceUi.choiceGrid(context, listOf("PREPAID", "POSTPAID"), meterType) { meterType = it; renderChoices() }, params(8))
        renderSummary()
    }

    private fun verifyMeter() {
        val number = meter.text.toString().trim()
        if (distributor.isBlank() || number.isBlank()) return showError("Enter the meter number.")
        verify({ ApiClient.validateMeter(it, distributor, meterType, number) }, "We could not verify this meter.")
    }

    override fun renderSummary() {
        val value = amount.text.toString().toIntOrNull() ?: 0
        note(verification, if (verified()) customerName else null, "Verify the meter before paying.")
        summary.removeAllViews()
        summary.addView(ServiceUi.summaryRow(context, "Distributor", distributors[distributor] ?: "—"))
        summary.addView(ServiceUi.summaryRow(context, "Meter", meter.text.toString().trim().ifBlank { "—" }))
        summary.addView(ServiceUi.summaryRow(context, "You pay", if (value > 0) money(value.toDouble()) else "—", true))
    }

    override fun confirm() {
        val value = amount.text.toString().toIntOrNull() ?: 0
        if (!verified()) return showError("Verify the meter first.")
        if (value !in 1_000..500_000) return showError("Enter an amount from ₦1,000 to ₦500,000.")
        val name = distributors.getValue(distributor); val number = meter.text.toString().trim(); val type = meterType
        val rows = listOf("Distributor" to name, "Meter" to "$number (${prettyPlanType(type)})", "Customer" to customerName)
        purchase("Confirm Electricity", "$name • $number", rows, money(value.toDouble()), { token, pin, key ->
            ApiClient.purchaseElectricity(token, distributor, type, number, value, pin, key)
        }) { response ->
            val token = response.optString("token")
            receipt(
                "Power purchase successful", "$name meter $number credited.",
                rows + ("Amount" to money(value.toDouble())) + (if (token.isNotBlank()) listOf("Token" to token) else emptyList()),
                response.optString("reference"),
                if (token.isNotBlank()) listOf("Copy token" to { copy(token) }) else emptyList(),
            )
        }
    }

    private fun copy(token: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Token", token))
        Toast.makeText(context, "Token copied", Toast.LENGTH_SHORT).show()
    }
}
