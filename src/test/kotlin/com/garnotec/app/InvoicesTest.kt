/*
 * Tests the invoicing area reached from the drawer: business profile, invoices and quotes, totals,
 * payments and reversals, and the PDF share. Most tests first save business details through
 * businessDetails, because issuing without them opens the profile page instead. Item rows are
 * found by hint: fields returns every EditText with that hint in screen order, so index i
 * addresses the i-th row. invoiceCalls lets a test wait for a known number of server round trips,
 * or show that a refusal made on screen sent nothing.
 */
package com.garnotec.app

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class InvoicesTest : AppTestBase() {
    private fun invoices(main: MainActivity) {
        click(root(main), "☰")
        click(dialogRoot(), "Invoices")
        waitFor("invoices home") { shows(root(main), "No invoices yet") }
    }

    private fun fields(main: MainActivity, hint: String) =
        views(root(main)).filterIsInstance<EditText>().filter { it.hint?.toString() == hint }

    /** The text right after [label] on screen: a row's figure. */
    private fun value(main: MainActivity, label: String) = texts(root(main)).let { it[it.indexOf(label) + 1] }

    /**
     * Counts every request to the invoices endpoint, whatever its action.
     */
    private fun invoiceCalls() = server.calls.count { it.endsWith("customer-invoices.php") }

    /** Saves name, phone, VAT on at 7.5% and a GTBank account; back on the invoices home. */
    private fun businessDetails(main: MainActivity) {
        val before = invoiceCalls()
        click(root(main), "Business details & bank account")
        // The bank list is asked for once the loaded profile has filled the form.
        waitFor("profile loaded") { invoiceCalls() == before + 2 }
        field(root(main), "e.g. Ade Crafts").setText("Ade Crafts")
        field(root(main), "Phone number").setText("08031234567")
        click(root(main), "I do not charge VAT")
        field(root(main), "Bank name").setText("GTBank")
        field(root(main), "Account number (10 digits)").setText("0123456789")
        field(root(main), "Account name").setText("Ade Crafts Ltd")
        click(root(main), "Save")
        waitFor("home") { shows(root(main), "No invoices yet") }
    }

    /** Fills the open form: the client and one item per (description, qty, price). */
    private fun fill(main: MainActivity, client: String, vararg items: Triple<String, String, String>) {
        field(root(main), "Client or business name").setText(client)
        // The form starts with one item row, so n items need n − 1 extra rows; with one item, no
        // row is added.
        repeat(items.size - 1) { click(root(main), "+ Add another item") }
        // Each row is addressed by its position among the fields sharing a hint, which follows the
        // order in which the rows were added.
        items.forEachIndexed { i, (d, q, p) ->
            fields(main, "What is it for?")[i].setText(d)
            fields(main, "Qty")[i].setText(q)
            fields(main, "Price (₦)")[i].setText(p)
        }
    }

    /** Business details, then a ₦20,000 logo design with 7.5% VAT (₦21,500) saved and issued. */
    private fun issuedInvoice(): MainActivity = signedInHome().also { main ->
        invoices(main)
        businessDetails(main)
        click(root(main), "+ New invoice")
        fill(main, "Bola Stores", Triple("Logo design", "1", "20000"))
        click(root(main), "Save and issue now")
        waitFor("issued") { shows(root(main), "Invoice INV-0001") }
    }

    private fun pay(main: MainActivity, amount: String) {
        click(root(main), "Record a payment")
        // The amount field is found by its hint, which is 0.
        field(root(main), "0").setText(amount)
        field(root(main), "Name").setText("Bola")
        click(root(main), "Save")
    }

    @Test
    fun businessDetailsAreSavedWithVatAndABankAccount() {
        val main = signedInHome()
        invoices(main)
        businessDetails(main)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        click(root(main), "Business details & bank account")
        waitFor("saved details") { shows(root(main), "Ade Crafts Ltd  · default") }
        assertTrue(texts(root(main)).containsAll(listOf("Ade Crafts", "08031234567", "I charge VAT", "7.5", "GTBank · 0123456789")))
    }

    @Test
    fun newInvoiceTotalsMatchThePreviewAndIssuingNumbersIt() {
        val main = signedInHome()
        invoices(main)
        businessDetails(main)
        click(root(main), "+ New invoice")
        fill(main, "Bola Stores", Triple("Bead necklace", "2", "5000"), Triple("Delivery", "1", "3000"))
        // Tapping the last VAT applies label switches VAT off for the Delivery row, so VAT is
        // charged only on the necklace, after the discount.
        views(root(main)).filterIsInstance<TextView>().last { it.text.toString() == "VAT applies" }.performClick()
        click(root(main), "Discount %")
        field(root(main), "Percent off (e.g. 10)").setText("10")
        // Subtotal is 2 × 5,000 + 3,000 = 13,000; 10% off is 1,300; VAT at 7.5% of the necklace's
        // discounted 9,000 is 675; the total is 13,000 − 1,300 + 675 = 12,375.
        waitFor("preview") { shows(root(main), "Subtotal  ₦13,000\nDiscount  -₦1,300\nVAT  ₦675\nTotal  ₦12,375") }
        click(root(main), "Save and issue now")
        waitFor("issued") { shows(root(main), "Invoice INV-0001") }
        // The issued invoice must repeat the preview's figures, each read as the text that follows
        // its row label.
        assertEquals(listOf("₦10,000", "₦3,000", "₦13,000", "-₦1,300", "₦675", "₦12,375"),
            listOf("Bead necklace  ×2", "Delivery  ×1", "Subtotal", "Discount", "VAT (7.5%)", "Total").map { value(main, it) })
        assertTrue(texts(root(main)).containsAll(listOf("Unpaid", "Bola Stores", "Ade Crafts Ltd")))
    }

    @Test
    fun partPaymentThenTheRestMarksItPaid() {
        val main = issuedInvoice()
        pay(main, "5000")
        waitFor("first receipt") { shows(root(main), "Receipt RCP-0001") }
        assertEquals("Payment recorded", ShadowToast.getTextOfLatestToast())
        // 21,500 − 5,000 leaves 16,500 and the status Part paid; the second payment of 16,500
        // brings the balance to zero.
        assertEquals("₦16,500", value(main, "Balance"))
        assertTrue(texts(root(main)).containsAll(listOf("Part paid", "Transfer · Bola")))
        pay(main, "16500")
        waitFor("second receipt") { shows(root(main), "Receipt RCP-0002") }
        assertEquals("₦0", value(main, "Balance"))
        assertTrue(texts(root(main)).contains("Paid"))
        // A fully paid invoice offers no further payment.
        assertFalse(shows(root(main), "Record a payment"))
    }

    @Test
    fun reversingAPaymentPutsTheBalanceBack() {
        val main = issuedInvoice()
        pay(main, "5000")
        waitFor("receipt") { shows(root(main), "Receipt RCP-0001") }
        click(root(main), "Reverse this payment")
        field(root(main), "Why?").setText("Transfer bounced")
        click(root(main), "Confirm")
        waitFor("reversed") { shows(root(main), "Reversed") }
        assertEquals("Payment reversed", ShadowToast.getTextOfLatestToast())
        // Reversing the ₦5,000 payment restores the full 21,500 and returns the invoice to Unpaid;
        // the receipt stays listed, marked void.
        assertEquals("₦21,500", value(main, "Balance"))
        assertTrue(texts(root(main)).containsAll(listOf("Unpaid", "-₦5,000", "Receipt RCP-0001 (void)")))
        assertFalse(shows(root(main), "Reverse this payment"))
    }

    @Test
    fun pdfIsSharedAndOpenedThroughTheProvider() {
        val main = issuedInvoice()
        click(root(main), "Share invoice (PDF + link)")
        waitFor("share sheet") { shadowOf(main).peekNextStartedActivity() != null }
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.garnotec.vtu.invoices/Billam-Invoice-INV-0001.pdf", uri.toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(
            Regex("Invoice INV-0001 - ₦21,500, due \\d{4}-\\d\\d-\\d\\d\nView online: https://billam.com.ng/inv/\\?t=[0-9a-f]{32}")))
        // ISO-8859-1 maps each byte to exactly one char, so PDF operators and text operands can be
        // searched as strings.
        val pdf = String(main.contentResolver.openInputStream(uri)!!.use { it.readBytes() }, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.trimEnd().endsWith("%%EOF"))
        // These are text operands as PdfDocumentStandIn.pdf writes them, inside parentheses;
        // amounts appear with NGN.
        assertTrue(listOf("(INVOICE INV-0001)", "(Logo design x 1 @ NGN 20,000.00)", "(NGN 21,500.00)").all { it in pdf })
        click(root(main), "Open PDF")
        waitFor("viewer") { shadowOf(main).peekNextStartedActivity() != null }
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Open PDF uses the same provider URI as the share.
        assertEquals(uri, view.data)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun acceptedQuoteBecomesAnInvoiceDraft() {
        val main = signedInHome()
        invoices(main)
        businessDetails(main)
        click(root(main), "Quotes")
        waitFor("quotes") { shows(root(main), "No quotes yet") }
        click(root(main), "+ New quote")
        fill(main, "Bola Stores", Triple("Shop sign", "1", "40000"))
        click(root(main), "Save and issue now")
        waitFor("quote issued") { shows(root(main), "Quote QT-0001") }
        click(root(main), "Client accepted - make invoice")
        waitFor("invoice draft") { shows(root(main), "Invoice Draft") }
        assertEquals("Invoice draft created", ShadowToast.getTextOfLatestToast())
        // The ₦40,000 sign plus 7.5% VAT (₦3,000) gives the draft's ₦43,000 total.
        assertEquals("₦43,000", value(main, "Total"))
        click(root(main), "‹")
        click(root(main), "Quotes")
        waitFor("quote list") { shows(root(main), "QT-0001") }
        // Making an invoice from the quote marks the quote Accepted in the list.
        assertTrue(texts(root(main)).contains("Accepted"))
    }

    @Test
    fun issuingWithoutBusinessDetailsOpensTheProfile() {
        val main = signedInHome()
        invoices(main)
        click(root(main), "+ New invoice")
        fill(main, "Bola Stores", Triple("Logo design", "1", "20000"))
        click(root(main), "Save and issue now")
        waitFor("profile page") { shows(root(main), "Add your business details first.") }
        assertTrue(shows(root(main), "This appears at the top of your invoices and quotes."))
    }

    @Test
    fun itemWithoutPriceIsRefusedAndOverpaymentIsRefusedByTheServer() {
        val main = signedInHome()
        invoices(main)
        businessDetails(main)
        val before = invoiceCalls()
        click(root(main), "+ New invoice")
        // Opening the form asks for the client list once; the count is kept so the test can show
        // that the refused save sends nothing.
        waitFor("clients asked") { invoiceCalls() == before + 1 }
        fill(main, "Bola Stores", Triple("Logo design", "1", ""))
        click(root(main), "Save draft")
        settle()
        assertTrue(shows(root(main), "Check every item: what it is for, quantity and price."))
        // The missing price is refused on screen without another request.
        assertEquals(before + 1, invoiceCalls())
        fields(main, "Price (₦)")[0].setText("20000")
        click(root(main), "Save and issue now")
        waitFor("issued") { shows(root(main), "Invoice INV-0001") }
        // One kobo over the 21,500 balance; the refusal comes back from the server, and its
        // message names the balance.
        pay(main, "21500.01")
        waitFor("refused") { shows(root(main), "That is more than the invoice balance.") }
        assertTrue(shows(root(main), "Balance on this invoice: ₦21,500"))
    }
}
