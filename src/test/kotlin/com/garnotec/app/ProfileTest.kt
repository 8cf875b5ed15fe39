/*
 * Drives the profile screen end to end under Robolectric against the backend in server. Each test
 * opens the profile from a signed-in home through the drawer and builds every activity it launches
 * with next. The security flows read their six-digit codes from the server's outbox, and the
 * assertions check both the text on screen and the stored customer record. Account closure is
 * traced from the legal page through the close screen to a refused sign-in. The last test checks
 * that push diagnostics reach the server and appear after a long press.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ProfileTest : AppTestBase() {
    /**
     * This is a getter, so the user is looked up in the server state again on every access.
     */
    private val adaeze get() = server.state.byUsername("adaeze")!!

    /** Starts the activity [from] last started, which must be a [cls]. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the shadow's queue, so each started activity
        // can be built only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // setup takes the activity through create, start and resume, and idle then runs the work
        // it posted.
        return Robolectric.buildActivity(cls, intent).setup().also { idle() }
    }

    private fun profile(): ActivityController<ProfileActivity> {
        val main = signedInHome()
        click(root(main), "☰")
        click(dialogRoot(), "Profile")
        // The wait ends only once the handle line shows, which means the server's profile details
        // have been bound.
        return next(main, ProfileActivity::class.java).also { p -> waitFor("profile") { shows(root(p.get()), "@adaeze") } }
    }

    private fun flow(row: String): Pair<ProfileActivity, SecurityFlowActivity> {
        val p = profile().get()
        click(root(p), row)
        return p to next(p, SecurityFlowActivity::class.java).get()
    }

    /**
     * Each pair is a field hint and the text typed into the field found by that hint.
     */
    private fun fill(a: Activity, vararg pairs: Pair<String, String>) = pairs.forEach { (hint, v) -> field(root(a), hint).setText(v) }

    private fun sendCode(a: Activity): String {
        click(root(a), "Send code")
        waitFor("code sent") { shows(root(a), "We sent a 6-digit code to adaeze.okafor@example.com.") }
        // This takes the first run of six digits in the newest mail in the outbox, and fails with
        // a null error if the mail has no such run.
        return Regex("\\d{6}").find(server.state.outbox.last().body)!!.value
    }

    @Test
    fun profileShowsTheServersDetails() {
        val p = profile().get()
        listOf("adaeze.okafor@example.com", "08031234567", "Active", "Email verification pending")
            .forEach { assertTrue(it, shows(root(p), it)) }
    }

    @Test
    fun verifyEmailWithTheMailedCode() {
        val profile = profile()
        click(root(profile.get()), "Verify email")
        val flow = next(profile.get(), SecurityFlowActivity::class.java).get()
        val code = sendCode(flow)
        assertEquals("adaeze.okafor@example.com", server.state.outbox.last().to)
        // The chosen code is always different from the mailed one: if the mail holds 111111, the
        // wrong entry is 222222, otherwise it is 111111.
        fill(flow, "6-digit code" to if (code == "111111") "222222" else "111111")
        click(root(flow), "Verify")
        waitFor("refusal") { shows(root(flow), "Incorrect code. Check your email and try again.") }
        fill(flow, "6-digit code" to code)
        click(root(flow), "Verify")
        waitFor("finish") { flow.isFinishing }
        // The profile is paused and resumed, so its resume path runs again before the badge is
        // awaited.
        profile.pause().resume()
        waitFor("badge") { shows(root(profile.get()), "✓ Verified Norvale account") }
    }

    @Test
    fun changePinNeedsTheCurrentOne() {
        val (p, flow) = flow("Change PIN")
        // A two-digit new PIN is refused on screen, and the next assertion shows that no change
        // request was sent for it.
        fill(flow, "Current PIN" to "1234", "New PIN" to "56", "Confirm new PIN" to "56")
        click(root(flow), "Save new PIN")
        assertTrue(shows(root(flow), "Enter a new 4-digit PIN."))
        assertFalse(server.calls.any { it.endsWith("customer-pin-change.php") })
        // The current PIN field still holds 1234 from the first fill, so only the new PIN fields
        // are replaced.
        fill(flow, "New PIN" to "5678", "Confirm new PIN" to "5678")
        click(root(flow), "Save new PIN")
        waitFor("finish") { flow.isFinishing }
        assertEquals("5678", adaeze.pin)

        // A second change uses the old PIN, which is now wrong, so the server refuses it and the
        // stored PIN stays 5678.
        click(root(p), "Change PIN")
        val again = next(p, SecurityFlowActivity::class.java).get()
        fill(again, "Current PIN" to "1234", "New PIN" to "4444", "Confirm new PIN" to "4444")
        click(root(again), "Save new PIN")
        waitFor("refusal") { shows(root(again), "Incorrect PIN.") }
        assertEquals("5678", adaeze.pin)
    }

    @Test
    fun resetPinWithTheMailedCode() {
        val (_, flow) = flow("Reset PIN")
        val code = sendCode(flow)
        fill(flow, "6-digit code" to code, "New PIN" to "9090", "Confirm new PIN" to "9090")
        click(root(flow), "Save new PIN")
        waitFor("finish") { flow.isFinishing }
        assertEquals("9090", adaeze.pin)
    }

    @Test
    fun legalPagesShow() {
        val p = profile().get()
        // The row labels include the two spaces and the chevron exactly as they appear on screen.
        mapOf("Terms & Conditions  ›" to "TALLYPAY TERMS & CONDITIONS", "Privacy Policy  ›" to "Privacy Policy",
            "Close Account  ›" to "CLOSE YOUR TALLYPAY ACCOUNT").forEach { (row, text) ->
            click(root(p), row)
            val page = next(p, TcLegalActivity::class.java).get()
            assertTrue(text, shows(root(page), text))
        }
    }

    @Test
    fun closeAccountOnlyWithAnEmptyWallet() {
        val p = profile().get()
        click(root(p), "Close Account  ›")
        val legal = next(p, TcLegalActivity::class.java).get()
        click(root(legal), "Continue to close account")
        val close = next(legal, TcCloseAccountActivity::class.java).get()
        // The lowercase word is refused locally, so the confirmation match is case-sensitive.
        fill(close, "Password" to "Passw0rd!", "4-digit PIN" to "1234", "Type CLOSE" to "close")
        click(root(close), "Close my account")
        assertTrue(shows(root(close), "Type CLOSE to confirm."))
        fill(close, "Type CLOSE" to "CLOSE")
        click(root(close), "Close my account")
        waitFor("refusal") { shows(root(close), "Withdraw your wallet balance of ₦25,000.00 before closing your account.") }
        assertFalse(adaeze.closed)

        // Changes are made under the state's lock because the server thread reads the same object.
        synchronized(server.state) { adaeze.balanceKobo = 0 }
        click(root(close), "Close my account")
        waitFor("finish") { close.isFinishing }
        assertTrue(adaeze.closed)
        assertFalse(CustomerSession.hasSession(close))
        val intent = shadowOf(close).nextStartedActivity
        // The next screen is started with CLEAR_TASK, so the closed session cannot be reached
        // again with Back.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
        signIn(main)
        waitFor("refused sign-in") { shows(root(main), "This account has been closed.") }
    }

    @Test
    fun diagnosticsShowFcmLinesAndTheReportReachesTheServer() {
        val p = profile().get()
        waitFor("push report") { adaeze.pushReport != null }
        assertTrue(adaeze.pushReport!!.getString("detail").contains("FCM"))
        assertFalse(shows(root(p), "Recent activity"))
        (find(root(p), "Notifications").parent.parent as View).performLongClick()
        waitFor("diagnostics") { shows(root(p), "Recent activity") }
        // The newest log line that mentions FCM must appear in the diagnostics shown on screen.
        val last = Logger.getLog(p).split("\n").last { it.contains("FCM") }
        assertTrue(shows(root(p), last))
    }
}
