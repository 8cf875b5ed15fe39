/*
 * Tests the exam-PIN purchase screen opened from the drawer: choose a product, raise the quantity,
 * enter the transaction PIN, and confirm the total in an alert before the order goes to the
 * server. The tests cover the delivered PINs, the clipboard copy, the recent-purchases list,
 * refusals made before any request, and the Buy button staying disabled while an order is in
 * flight.
 */
package com.garnotec.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class EducationTest : AppTestBase() {
    /** Drawer → Education, once the catalogue has loaded (WAEC is the first available product). */
    private fun openEducation(main: MainActivity): View {
        click(root(main), "☰")
        click(dialogRoot(), "Education")
        waitFor("catalogue") { shows(root(main), "WAEC Result Checker") }
        return root(main)
    }

    @Test
    fun buysTwoPinsAndShowsThemWithCopyAndInRecentPurchases() {
        val main = signedInHome()
        val screen = openEducation(main)
        // Raises the quantity to two; the ₦7,000 total checked next is two PINs at ₦3,500 each.
        click(screen, "+")
        field(screen, "4-digit PIN").setText("1234")
        click(screen, "Buy PIN")
        assertTrue(shows(dialogRoot(), "Total: ₦7,000"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("order") { shows(dialogRoot(), "Purchase complete") }
        // Each delivered PIN appears as a text that starts with "PIN  "; removing that prefix
        // leaves the value that Copy PIN must place on the clipboard.
        val pins = texts(dialogRoot()).filter { it.startsWith("PIN  ") }.map { it.removePrefix("PIN  ") }
        assertEquals(2, pins.size)
        // 2,500,000 kobo less the ₦7,000 order, which is 700,000 kobo.
        assertEquals(1_800_000L, server.state.byUsername("adaeze")!!.balanceKobo)
        click(dialogRoot(), "Copy PIN")
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(pins[0], clip.getItemAt(0).text.toString())
        assertEquals("PIN copied", ShadowToast.getTextOfLatestToast())
        waitFor("recent purchases") { shows(screen, "WAEC Result Checker  •  completed") }
    }

    @Test
    fun noPinIsRefusedAndAnUnavailableProductCannotBeChosen() {
        val main = signedInHome()
        val screen = openEducation(main)
        click(screen, "Buy PIN")
        settle()
        assertTrue(shows(screen, "Enter your 4-digit transaction PIN."))
        // A missing PIN is refused on screen, so no purchase request reaches the server.
        assertFalse(server.calls.any { it.endsWith("exam-purchase.php") })
        click(screen, "WAEC Result Checker")
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // Index 2 of the product picker is NABTEB, marked unavailable; choosing it must keep WAEC
        // selected and show a message instead.
        assertEquals("NABTEB Result Checker  •  Unavailable", list.adapter.getItem(2))
        list.performItemClick(null, 2, 2)
        idle()
        assertTrue(shows(screen, "This service is temporarily unavailable."))
        assertTrue(shows(screen, "WAEC Result Checker"))
        assertFalse(shows(screen, "NABTEB"))
    }

    @Test
    fun buyStaysOffWhileAPurchaseIsInFlight() {
        val main = signedInHome()
        val screen = openEducation(main)
        field(screen, "4-digit PIN").setText("1234")
        click(screen, "Buy PIN")
        // Holding the server's lock keeps the purchase in flight.
        synchronized(server.state) {
            // The confirm happens while the test holds the server state's lock, so the order gets
            // no answer yet. The button still reads Processing…, and a quantity change must not
            // enable it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            click(screen, "+")
            assertFalse(find(screen, "Processing…").isEnabled)
        }
        // Once the lock is released, the held order completes.
        waitFor("order") { shows(dialogRoot(), "Purchase complete") }
    }
}
