/*
 * Runs the TV subscription renewal form: a provider grid, a package spinner, a decoder field with
 * a verify button, and a summary. Choosing a provider clears the package list and fetches that
 * provider's packages, and a reply is ignored if another provider has been chosen in the meantime.
 * A purchase needs a package and a verified decoder, and the verification step sends the chosen
 * package code along with the number. current() joins the provider and the trimmed decoder, e.g.
 * "GOTV|1234567890", for the base class to use. confirm hands purchase the provider, decoder and
 * package code, and the receipt prefers the server's price.
 */
package com.garnotec.app.ui.services

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.garnotec.app.ApiClient
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign

class CablePurchaseScreen(context: Context, onBack: () -> Unit, onSuccess: () -> Unit) :
    PurchaseScreen(context, onBack, onSuccess, "TV & Cable", "Renew your decoder subscription", "cable") {
    /** A package from customer-cable-plans.php; price in naira. */
    private data class Package(val code: String, val name: String, val price: Double)

    private var provider = "DSTV"
    private var packages = listOf<Package>()
    private val providerBox = holder()
    /**
     * Shows either the verified customer name or a prompt to verify; renderSummary rewrites it.
     */
    private val verification = TextView(context)
    private lateinit var packageSpinner: Spinner
    private lateinit var decoder: EditText

    override fun current() = "$provider|${decoder.text.toString().trim()}"
    /**
     * getOrNull is needed because the placeholder row sits at position 0 while the list is empty,
     * so no package is returned until real packages load.
     */
    private fun selectedPackage() = packages.getOrNull(packageSpinner.selectedItemPosition)

    override fun build(page: LinearLayout) {
        page.addView(label("PROVIDER"), params(18))
        page.addView(providerBox, params(8))
        page.addView(label("PACKAGE"), params(16))
        packageSpinner = Spinner(context).apply { background = UiKit.bg(context, Color.WHITE, 14, TeleclaspDesign.border); setPadding(dp(10), dp(7), dp(10), dp(7)) }
        page.addView(packageSpinner, params(6))
        page.addView(label("DECODER / SMARTCARD NUMBER"), params(16))
        decoder = input("Decoder number").also { page.addView(it, params(6)) }
        page.addView(UiKit.secondary(context, "Verify decoder").apply { setOnClickListener { verifyDecoder() } }, params(9))
        page.addView(verification, params(9))
        decoder.addTextChangedListener(watcher { renderSummary() })
        packageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { renderSummary() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Called last because selectProvider sets the spinner's adapter and redraws the summary,
        // which need the spinner and decoder field to exist.
        selectProvider(provider)
    }

    private fun selectProvider(value: String) {
        // Clearing the list at once means selectedPackage returns null while the new provider's
        // packages load.
        provider = value; packages = emptyList()
        providerBox.removeAllViews()
        // Tapping the provider that is already selected does nothing, so no reload starts.
        providerBox.addView(ServiceUi.choiceGrid(context, listOf("DSTV", "GOTV", "STARTIMES"), provider, 3) { if (it != provider) selectProvider(it) })
        packageSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Loading packages…"))
        load({ ApiClient.getCablePlans(it, value) }) { response ->
            if (provider != value) return@load
            val rows = response?.optJSONArray("packages") ?: return@load showError("Unable to load packages.")
            // The price arrives as text; a missing or non-numeric value becomes 0.0.
            packages = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map { Package(it.optString("service_code"), it.optString("name"), it.optString("price").toDoubleOrNull() ?: 0.0) }
            // An empty reply shows "No packages available", and selectedPackage still returns
            // null.
            packageSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, packages.map { "${it.name} • ${money(it.price)}" }.ifEmpty { listOf("No packages available") })
            renderSummary()
        }
        // Runs before the reply arrives so the summary drops the previous provider's package right
        // away.
        renderSummary()
    }

    private fun verifyDecoder() {
        val number = decoder.text.toString().trim()
        // The package is checked before the decoder, since verification needs the package code.
        val pack = selectedPackage() ?: return showError("Choose a package.")
        if (number.isBlank()) return showError("Enter the decoder number.")
        verify({ ApiClient.validateCable(it, provider, number, pack.code) }, "We could not verify this decoder.")
    }

    override fun renderSummary() {
        // The customer name is shown only while verified() holds.
        note(verification, if (verified()) customerName else null, "Verify the decoder before paying.")
        summary.removeAllViews()
        summary.addView(ServiceUi.summaryRow(context, "Package", selectedPackage()?.name ?: "—"))
        summary.addView(ServiceUi.summaryRow(context, "Decoder", decoder.text.toString().trim().ifBlank { "—" }))
        summary.addView(ServiceUi.summaryRow(context, "You pay", selectedPackage()?.let { money(it.price) } ?: "—", true))
    }

    override fun confirm() {
        val pack = selectedPackage() ?: return showError("Choose a package.")
        if (!verified()) return showError("Verify the decoder first.")
        // The provider is copied into a local so the request and the rows all use the provider
        // chosen when confirm ran.
        val number = decoder.text.toString().trim(); val name = provider
        val rows = listOf("Provider" to name, "Package" to pack.name, "Decoder" to number, "Customer" to customerName)
        // The confirm amount is the listed package price; the receipt's "Amount" uses the server's
        // price when the reply has one.
        purchase("Confirm TV Subscription", "${pack.name} • $number", rows, money(pack.price), { token, pin, key ->
            ApiClient.purchaseCable(token, name, number, pack.code, pin, key)
        }) { response ->
            receipt("TV subscription successful", "${pack.name} renewed for decoder $number.", rows + ("Amount" to money(response.optDouble("price", pack.price))), response.optString("reference"))
        }
    }
}
