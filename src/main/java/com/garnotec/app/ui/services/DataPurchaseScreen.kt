/*
 * Runs the data bundle form: a network row, validity-group chips, a plan card that opens a picker,
 * a phone field and a summary. Choosing a network clears the plans and selection and fetches that
 * network's plans, and a reply is ignored if another network has been chosen since. groups() and
 * inGroup() derive the chips and the pickable plans from `plans` and `group` on every render, so
 * render redraws everything from that state. confirm validates the plan and phone and sends the
 * plan's numeric id to purchase.
 */
package com.garnotec.app.ui.services

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.garnotec.app.ApiClient

class DataPurchaseScreen(context: Context, onBack: () -> Unit, onSuccess: () -> Unit) :
    PurchaseScreen(context, onBack, onSuccess, "Buy Data", "Data bundles for every network", "data") {
    /**
     * Defaults to "MTN", whose plans build fetches first.
     */
    private var network = "MTN"
    private var plans = listOf<DataPlan>()
    /**
     * Empty until plans load, and stays empty if a network has no plans.
     */
    private var group = ""
    /**
     * Cleared whenever the network or group changes, so confirm demands a fresh choice.
     */
    private var plan: DataPlan? = null
    private val networkBox = holder()
    private val planBox = holder()
    private lateinit var phone: EditText

    override fun build(page: LinearLayout) {
        page.addView(label("NETWORK"), params(18))
        page.addView(networkBox, params(8))
        page.addView(label("DATA PLAN"), params(16))
        page.addView(planBox, params(6))
        page.addView(label("PHONE NUMBER"), params(16))
        phone = input("11-digit phone number").also { page.addView(it, params(6)) }
        phone.addTextChangedListener(watcher { renderSummary() })
        selectNetwork(network)
    }

    private fun selectNetwork(value: String) {
        // Clearing and rendering first shows empty chips and no plan while the request is in
        // flight.
        network = value; plans = emptyList(); plan = null; render()
        load({ ApiClient.getDataPlans(it, value) }) { response ->
            // A reply for a network no longer selected is dropped.
            if (network != value) return@load
            // With no "plans" array, only the error is shown and the cleared state remains.
            val rows = response?.optJSONArray("plans") ?: return@load showError("Unable to load data plans.")
            plans = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map {
                // A price that is missing or not a number becomes 0.0.
                DataPlan(it.optString("name"), it.optString("size"), it.optString("plan_type"), it.optString("validity"), it.optString("price").toDoubleOrNull() ?: 0.0, it.optInt("plan_id"))
            }
            // The first group in the fixed order is selected, e.g. only weekly and monthly plans
            // give "Weekly".
            group = groups().firstOrNull() ?: ""
            render()
        }
    }

    /**
     * Keeps the fixed Daily, Weekly, Monthly, Other order and drops any group with no plans.
     */
    private fun groups() = listOf("Daily", "Weekly", "Monthly", "Other").filter { g -> plans.any { validityGroup(it.validity) == g } }
    private fun inGroup() = plans.filter { validityGroup(it.validity) == group }

    private fun render() {
        networkBox.removeAllViews(); planBox.removeAllViews()
        networkBox.addView(ServiceUi.networkSelector(context, listOf("MTN", "AIRTEL", "GLO", "9MOBILE"), network) { if (it != network) selectNetwork(it) })
        // Picking a group clears the plan, because the chosen plan may not belong to the new
        // group.
        planBox.addView(ServiceUi.chips(context, groups(), group) { group = it; plan = null; render() })
        // The card gets the chosen plan, or null, and the number of plans in the current group.
        planBox.addView(ServiceUi.planCard(context, plan, inGroup().size) { pickPlan() }, params(8))
        renderSummary()
    }

    /** Lists the chosen group's plans as cards; tapping one chooses it. */
    private fun pickPlan() {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(8)) }
        // The dialog is created before the cards are added so each card's tap can dismiss it.
        val dialog = AlertDialog.Builder(context).setTitle("$group plans").setView(ScrollView(context).apply { addView(list) }).setNegativeButton("Cancel", null).create()
        inGroup().forEach { option -> list.addView(ServiceUi.planCard(context, option, 1) { plan = option; dialog.dismiss(); render() }, params(8)) }
        dialog.show()
    }

    override fun renderSummary() {
        summary.removeAllViews()
        summary.addView(ServiceUi.summaryRow(context, "Plan", plan?.name ?: "—"))
        summary.addView(ServiceUi.summaryRow(context, "Phone", phone.text.toString().trim().ifBlank { "—" }))
        summary.addView(ServiceUi.summaryRow(context, "You pay", plan?.let { money(it.price) } ?: "—", true))
    }

    override fun confirm() {
        val selected = plan ?: return showError("Choose a data plan.")
        val number = phone.text.toString().trim()
        // The phone check runs only after a plan is chosen, so a missing plan is reported first.
        if (!validPhone(number)) return showError("Enter an 11-digit phone number.")
        val rows = listOf("Plan" to selected.name, "Validity" to selected.validity, "Phone" to number)
        // The confirm subtitle uses the plan size, and the receipt's "Amount" prefers the server's
        // price.
        purchase("Confirm Data", "${selected.size} • $number", rows, money(selected.price), { token, pin, key ->
            ApiClient.purchaseData(token, selected.id, number, pin, key)
        }) { response ->
            receipt("Data purchase successful", "${selected.name} sent to $number.", rows + ("Amount" to money(response.optDouble("price", selected.price))), response.optString("reference"))
        }
    }
}
