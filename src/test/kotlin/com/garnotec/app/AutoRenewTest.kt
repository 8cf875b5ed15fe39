/*
 * Tests auto-renew schedules through the drawer screen: creating a weekly ₦500 airtime renewal,
 * pausing, resuming with a PIN, viewing history and cancelling. It also checks that missing
 * consent and a badly written time are refused before any request, and that retrying after a lost
 * reply leaves one schedule. createWeekly fills the form and optionally ticks consent through
 * tickConsent.
 */
package com.garnotec.app

import android.widget.EditText
import android.widget.TextView
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AutoRenewTest : AppTestBase() {
    private fun autoRenew(main: MainActivity) {
        click(root(main), "☰")
        click(dialogRoot(), "Auto-renew")
        waitFor("list") { shows(root(main), "+ New auto-renew") }
    }

    private fun tickConsent(main: MainActivity) {
        // The consent box is a TextView whose text starts with an empty box character; tapping it
        // ticks the box.
        views(root(main)).first { it is TextView && it.text.startsWith("☐") }.performClick()
        idle()
    }

    /** Fills and sends a weekly ₦500 MTN airtime renewal. */
    private fun createWeekly(main: MainActivity, consent: Boolean = true) {
        click(root(main), "+ New auto-renew")
        click(root(main), "Weekly")
        field(root(main), "08012345678").setText("08031234567")
        field(root(main), "e.g. 500").setText("500")
        if (consent) tickConsent(main)
        field(root(main), "4-digit PIN").setText("1234")
        click(root(main), "Create auto-renew")
    }

    @Test
    fun weeklyAirtimeRenewalIsCreatedAndRunning() {
        val main = signedInHome()
        autoRenew(main)
        createWeekly(main)
        waitFor("card") { shows(root(main), "Airtime ₦500 · MTN · 08031234567") }
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.matches(Regex("Auto-renew created\\. First run: \\d{4}-\\d\\d-\\d\\d 09:00 \\(Lagos time\\)")))
        // The first run's date must fall on a Monday, matching the "Every Mon" card.
        assertEquals(DayOfWeek.MONDAY, LocalDate.parse(toast.substringAfter("First run: ").take(10)).dayOfWeek)
        assertTrue(texts(root(main)).containsAll(listOf("Running", "Active", "Every Mon at 09:00")))
    }

    @Test
    fun pauseResumeHistoryAndCancel() {
        val main = signedInHome()
        autoRenew(main)
        createWeekly(main)
        waitFor("running") { texts(root(main)).contains("Active") }
        click(root(main), "Pause")
        waitFor("paused") { texts(root(main)).contains("Resume") }
        assertTrue(texts(root(main)).contains("Paused"))
        click(root(main), "Resume")
        // Resuming asks for the PIN in a dialog.
        views(dialogRoot()).filterIsInstance<EditText>().first().setText("1234")
        click(dialogRoot(), "Confirm")
        waitFor("resumed") { texts(root(main)).contains("Active") }
        click(root(main), "History")
        waitFor("history") { shows(dialogRoot(), "Nothing has run yet.") }
        click(dialogRoot(), "Close")
        click(root(main), "Cancel")
        click(dialogRoot(), "Cancel it")
        waitFor("ended") { texts(root(main)).containsAll(listOf("Ended", "Cancelled")) }
    }

    @Test
    fun consentAndTimeAreCheckedBeforeSending() {
        val main = signedInHome()
        autoRenew(main)
        // Counts renewal calls beforehand, so the final check proves neither refusal sent one.
        val before = server.calls.count { it.endsWith("customer-renewals.php") }
        createWeekly(main, consent = false)
        assertTrue(shows(root(main), "Please tick the agreement box."))
        // "9am" is not 24-hour HH:mm, so it is refused on the device.
        field(root(main), "09:00").setText("9am")
        tickConsent(main)
        click(root(main), "Create auto-renew")
        // Waits long enough for any request that might have been sent to reach the server.
        settle()
        assertTrue(shows(root(main), "Use the time like 09:00 (24-hour)."))
        assertEquals(before, server.calls.count { it.endsWith("customer-renewals.php") })
    }

    @Test
    fun createTappedAgainAfterALostReplyMakesOneSchedule() {
        val main = signedInHome()
        autoRenew(main)
        val restore = loseReplies()
        createWeekly(main)
        // The POST reached the server but its reply was lost, so the form is still showing.
        waitFor("lost reply") { server.calls.any { it.endsWith("customer-renewals.php") && it.startsWith("POST") } && shows(root(main), "Create auto-renew") }
        restore()
        click(root(main), "Create auto-renew")
        waitFor("card") { shows(root(main), "Airtime ₦500 · MTN · 08031234567") }
        // The second tap leaves exactly one card, not two.
        assertEquals(1, texts(root(main)).count { it == "Airtime ₦500 · MTN · 08031234567" })
    }
}
