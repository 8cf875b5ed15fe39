/*
 * Tests the ask-for-payment feature. A customer creates a link for airtime or data and can list
 * and cancel requests. Another account pays a request from the shared message, the asker sees who
 * paid, opening one's own request is recognised, and data plans are fetched again after a failed
 * load. askOga, askAirtime and payCode are the shared steps; the payment test signs out and in
 * between the two accounts.
 */
package com.garnotec.app

import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AskOgaTest : AppTestBase() {
    /** Opens Ask Oga from the drawer and waits for the profile's phone to fill in. */
    private fun askOga(main: MainActivity) {
        click(root(main), "☰")
        click(dialogRoot(), "Ask Oga")
        // The phone field's hint is a sample number; the field gaining text means the profile has
        // loaded.
        waitFor("phone prefill") { field(root(main), "08012345678").text.isNotEmpty() }
    }

    /** Creates a ₦1,000 MTN airtime request; returns the link shown. */
    private fun askAirtime(main: MainActivity): String {
        askOga(main)
        click(root(main), "₦1,000")
        click(root(main), "Create link")
        waitFor("link") { shows(root(main), "Code: ") }
        return texts(root(main)).first { it.startsWith("https://") }
    }

    private fun payCode(main: MainActivity, text: String) {
        click(root(main), "I have a code → pay a request")
        // The dialog's first EditText takes either a bare code or a whole shared message.
        views(dialogRoot()).filterIsInstance<EditText>().first().setText(text)
        click(dialogRoot(), "Continue")
    }

    @Test
    fun airtimeRequestShowsItsLinkAndSharesTheServersText() {
        val main = signedInHome()
        val url = askAirtime(main)
        // The code lies between "Code: " and the next space.
        val code = texts(root(main)).first { it.startsWith("Code: ") }.removePrefix("Code: ").substringBefore(" ")
        assertEquals("https://billam.com.ng/ask/$code", url)
        // The recipient number is masked, showing only its first four and last three digits.
        assertTrue(shows(root(main), "They pay ₦1,000 MTN airtime for you. It lands on 0803****567."))
        click(root(main), "Share link")
        // Sharing goes through a chooser, so the real share intent is wrapped in EXTRA_INTENT.
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Please send me ₦1,000 MTN airtime on Billam 🙏\n$url", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun dataRequestNeedsAPlanAndTwentyNairaIsRefused() {
        val main = signedInHome()
        askOga(main)
        field(root(main), "Amount in naira").setText("20")
        click(root(main), "Create link")
        // ₦20 is below the ₦50 minimum and is refused on screen.
        assertTrue(shows(root(main), "Airtime must be between ₦50 and ₦20,000."))
        click(root(main), "Data")
        click(root(main), "Create link")
        assertTrue(shows(root(main), "Pick a data plan."))
        waitFor("plans") { shows(root(main), "3GB") }
        click(root(main), "3GB")
        click(root(main), "Create link")
        waitFor("link") { shows(root(main), "They pay 3GB MTN data for you.") }
        // Only the last tap reached the server; both earlier refusals happen before any request.
        assertEquals(1, server.calls.count { it == "POST /api/customer-ask-create.php" })
    }

    @Test
    fun myRequestsListsBothWaitingAndCancelsOne() {
        val main = signedInHome()
        askAirtime(main)
        click(root(main), "See my requests")
        click(root(main), "New request")
        click(root(main), "Data")
        waitFor("plans") { shows(root(main), "1GB") }
        click(root(main), "1GB")
        click(root(main), "Create link")
        waitFor("link") { shows(root(main), "Code: ") }
        click(root(main), "See my requests")
        waitFor("list") { texts(root(main)).count { it == "Waiting" } == 2 }
        assertTrue(shows(root(main), "1GB MTN data") && shows(root(main), "₦1,000 MTN airtime"))
        // Taps the first Cancel on the list, and the dialog confirms it.
        click(root(main), "Cancel")
        click(dialogRoot(), "Cancel request")
        waitFor("cancelled") { texts(root(main)).contains("Cancelled") && texts(root(main)).count { it == "Waiting" } == 1 }
    }

    @Test
    fun secondCustomerPaysTheLinkAndTheAskerSeesWhoPaid() {
        val main = signedInHome()
        askAirtime(main)
        click(root(main), "Share link")
        val message = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        click(root(main), "See my requests")
        click(root(main), "‹")
        click(root(main), "☰")
        click(dialogRoot(), "Sign out")
        signIn(main, "tunde", "Secret#456")
        waitFor("home") { shows(root(main), "Services") }
        askOga(main)
        // Pastes the whole shared message rather than the code alone.
        payCode(main, message)
        waitFor("request") { shows(root(main), "Adaeze is asking you for") }
        // The transfer PIN field is found by its dot hint.
        field(root(main), "••••").setText("4321")
        click(root(main), "Pay for Adaeze")
        waitFor("paid") { shows(root(main), "Sent! 🎉") }
        click(root(main), "Done")
        // ₦1,000 MTN airtime at the seeded 2.5 % discount: ₦975 from ₦8,500.
        waitFor("balance") { shows(root(main), "₦7,525.00") }
        click(root(main), "☰")
        click(dialogRoot(), "Sign out")
        // Signs back in as the default account, which made the request.
        signIn(main)
        waitFor("home") { shows(root(main), "Services") }
        askOga(main)
        click(root(main), "My requests")
        waitFor("paid") { shows(root(main), "Tunde paid it") }
        assertTrue(texts(root(main)).contains("Paid"))
    }

    @Test
    fun openingOnesOwnRequestSaysSo() {
        val main = signedInHome()
        val url = askAirtime(main)
        click(root(main), "See my requests")
        // A lowercased code from the link still finds the request.
        payCode(main, url.substringAfterLast('/').lowercase())
        waitFor("own request") { shows(root(main), "This is your own request") }
    }

    @Test
    fun dataPlansThatFailedToLoadAreAskedForAgain() {
        val main = signedInHome()
        askOga(main)
        // Replies are lost while the plans load, so the form shows the no-plans message.
        val restore = loseReplies()
        click(root(main), "Data")
        waitFor("failure") { shows(root(main), "No plans available for this network right now.") }
        restore()
        click(root(main), "My requests")
        // Reopening the form asks for plans again instead of keeping the failure.
        click(root(main), "New request")
        waitFor("plans") { shows(root(main), "3GB") }
    }
}
