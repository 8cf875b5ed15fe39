/*
 * Buys each bill-payment service from its home tile or drawer entry and checks the receipt and the
 * debit against the customer's server balance. openTile waits for a marker text of the screen, and
 * pay presses Continue and confirms in the PIN sheet. The balance checks start from the seeded
 * 2,500,000 kobo and subtract the price expected for each service. Input errors must be refused on
 * screen before any purchase request, and a wrong PIN must leave the sheet open and the balance
 * unchanged.
 */
package com.garnotec.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicePurchaseTest : AppTestBase() {
    /**
     * This is a getter, so each balance check reads the current server record.
     */
    private val adaeze get() = server.state.byUsername("adaeze")!!

    /** Home tile [tile] → its screen, once [loaded] shows. */
    private fun openTile(main: MainActivity, tile: String, loaded: String): View {
        click(root(main), tile)
        waitFor(loaded) { shows(root(main), loaded) }
        return root(main)
    }

    /** Continue, then the PIN in the sheet. */
    private fun pay(screen: View, pin: String = "1234") {
        click(screen, "Continue")
        field(dialogRoot(), "4-digit transaction PIN").setText(pin)
        click(dialogRoot(), "Confirm payment")
    }

    private fun airtime(main: MainActivity, phone: String, amount: String): View {
        val screen = openTile(main, "Airtime", "Discount")
        // The 2.5% discount showing means the network list has arrived.
        waitFor("networks") { shows(screen, "2.5%") }
        field(screen, "11-digit phone number").setText(phone)
        field(screen, "₦50 - ₦50,000").setText(amount)
        return screen
    }

    @Test
    fun airtimeDebitsTheDiscountedPriceAndShowsTheReference() {
        val main = signedInHome()
        val screen = airtime(main, "08031234567", "500")
        pay(screen)
        waitFor("receipt") { shows(dialogRoot(), "Airtime purchase successful") }
        // ₦500 less 2.5% is ₦487.50, or 48,750 kobo, which leaves 2,451,250 kobo (₦24,512.50).
        assertEquals(2_500_000L - 48_750L, adaeze.balanceKobo)
        assertTrue(shows(dialogRoot(), adaeze.transactions[0].reference))
        click(dialogRoot(), "Done")
        waitFor("home balance") { shows(root(main), "₦24,512.50") }
    }

    @Test
    fun airtimeRefusesAShortPhoneOrTwentyNairaOnScreen() {
        val main = signedInHome()
        val screen = airtime(main, "0803123", "500")
        click(screen, "Continue")
        assertTrue(shows(screen, "Enter an 11-digit phone number."))
        field(screen, "11-digit phone number").setText("08031234567")
        field(screen, "₦50 - ₦50,000").setText("20")
        click(screen, "Continue")
        assertTrue(shows(screen, "Enter an amount from ₦50 to ₦50,000."))
        // Both refusals are made on screen, so the airtime purchase endpoint is never called.
        assertFalse(server.calls.any { it.endsWith("airtime-purchase.php") })
    }

    @Test
    fun dataBuysAMonthlyPlanAtItsPrice() {
        val main = signedInHome()
        val screen = openTile(main, "Data", "Daily")
        // Monthly filters the plans, and the plan chooser opens as a dialog.
        click(screen, "Monthly")
        click(screen, "Choose a data plan")
        assertTrue(shows(dialogRoot(), "MTN 20GB Monthly"))
        click(dialogRoot(), "MTN 10GB Monthly")
        field(screen, "11-digit phone number").setText("08031234567")
        pay(screen)
        waitFor("receipt") { shows(dialogRoot(), "Data purchase successful") }
        // The plan costs 450,000 kobo, which is ₦4,500.
        assertEquals(2_500_000L - 450_000L, adaeze.balanceKobo)
        assertTrue(shows(dialogRoot(), adaeze.transactions[0].reference))
    }

    @Test
    fun electricityChecksTheMeterAndShowsACopyableToken() {
        val main = signedInHome()
        val screen = openTile(main, "Power", "Ikeja Electric")
        // The server does not know this meter, so verification is refused before the known meter
        // is tried.
        field(screen, "Meter number").setText("45030000000")
        click(screen, "Verify meter")
        waitFor("refusal") { shows(screen, "We could not find this prepaid meter on Ikeja Electric.") }
        field(screen, "Meter number").setText("45031234567")
        click(screen, "Verify meter")
        waitFor("name") { shows(screen, "✓ Ngozi Eze") }
        field(screen, "₦1,000 - ₦500,000").setText("2000")
        pay(screen)
        waitFor("receipt") { shows(dialogRoot(), "Power purchase successful") }
        // The token is the single text made of exactly 20 digits.
        val token = texts(dialogRoot()).single { Regex("^\\d{20}$").matches(it) }
        click(dialogRoot(), "Copy token")
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(token, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // 200,000 kobo equals the ₦2,000 entered, so power is charged at face value.
        assertEquals(2_500_000L - 200_000L, adaeze.balanceKobo)
    }

    @Test
    fun tvBuysAPackageForACheckedDecoder() {
        val main = signedInHome()
        val screen = openTile(main, "TV", "DStv Padi • ₦4,400.00")
        // Index 1 picks the second package, the one named on the receipt.
        views(screen).filterIsInstance<Spinner>().single().setSelection(1)
        field(screen, "Decoder number").setText("7012345678")
        click(screen, "Verify decoder")
        waitFor("name") { shows(screen, "✓ Chinedu Okeke") }
        pay(screen)
        waitFor("receipt") { shows(dialogRoot(), "TV subscription successful") }
        assertTrue(shows(dialogRoot(), "DStv Compact"))
        // That package costs 1,570,000 kobo, which is ₦15,700.
        assertEquals(2_500_000L - 1_570_000L, adaeze.balanceKobo)
    }

    @Test
    fun jaraSellsAnInStockItemToAnEmailAndNotAnOutOfStockOne() {
        val main = signedInHome()
        click(root(main), "☰")
        click(dialogRoot(), "Billam Jara")
        waitFor("catalogue") { shows(root(main), "Out of stock") }
        val screen = root(main)
        // Tapping the out-of-stock item leaves nothing selected, so Continue asks for an item.
        click(screen, "Movie streaming, 1 month")
        click(screen, "Continue")
        assertTrue(shows(screen, "Choose an item."))
        click(screen, "Music streaming, 1 month")
        field(screen, "Email address").setText("adaeze.okafor@example.com")
        pay(screen)
        waitFor("receipt") { shows(dialogRoot(), "Jara purchase successful") }
        assertEquals(2_500_000L - 150_000L, adaeze.balanceKobo)
    }

    @Test
    fun wrongPinKeepsTheSheetOpenWithTheMessage() {
        val main = signedInHome()
        val screen = airtime(main, "08031234567", "500")
        pay(screen, "9999")
        waitFor("message") { shows(dialogRoot(), "Incorrect PIN.") }
        assertTrue(shows(dialogRoot(), "Confirm payment"))
        // The refused PIN debits nothing, and the retry with the right PIN then goes through.
        assertEquals(2_500_000L, adaeze.balanceKobo)
        field(dialogRoot(), "4-digit transaction PIN").setText("1234")
        click(dialogRoot(), "Confirm payment")
        waitFor("receipt") { shows(dialogRoot(), "Airtime purchase successful") }
        assertEquals(2_500_000L - 48_750L, adaeze.balanceKobo)
    }
}
