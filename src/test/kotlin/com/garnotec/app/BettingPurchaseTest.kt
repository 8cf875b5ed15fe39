/*
 * Exercises the betting-account funding screen, which is reached from the drawer and shown inside
 * MainActivity. A user ID is verified with the bookmaker, then an amount is paid with the
 * transaction PIN. The tests check the receipt, adaeze's balance on the server, and the refusals
 * for an unknown ID and for an amount that is too small.
 */
package com.garnotec.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BettingPurchaseTest : AppTestBase() {
    /** Drawer → Fund Betting Account, once the bookmakers have loaded. */
    private fun openBetting(main: MainActivity): View {
        click(root(main), "☰")
        click(dialogRoot(), "Fund Betting Account")
        waitFor("platforms") { shows(root(main), "KickOff Bet") }
        return root(main)
    }

    private fun verify(screen: View, id: String) {
        field(screen, "Enter your betting user ID").setText(id)
        click(screen, "Verify account")
    }

    @Test
    fun fundsAVerifiedAccountAndReturnsHomeWithTheLowerBalance() {
        val main = signedInHome()
        val screen = openBetting(main)
        verify(screen, "KB204518")
        waitFor("verified") { shows(screen, "✓ Emeka Obi") }
        field(screen, "₦100 - ₦500,000").setText("1000")
        click(screen, "Continue")
        field(dialogRoot(), "4-digit transaction PIN").setText("1234")
        click(dialogRoot(), "Confirm payment")
        waitFor("receipt") { shows(dialogRoot(), "Betting account funded") }
        val adaeze = server.state.byUsername("adaeze")!!
        // ₦1,000 is 100,000 kobo, taken from 2,500,000 with no fee added; this gives the
        // ₦24,000.00 that home shows afterwards.
        assertEquals(2_400_000L, adaeze.balanceKobo)
        assertTrue(shows(dialogRoot(), adaeze.transactions[0].reference))
        click(dialogRoot(), "Done")
        waitFor("home balance") { shows(root(main), "₦24,000.00") }
    }

    @Test
    fun unknownUserIdAndAmountBelowTheMinimumAreRefused() {
        val screen = openBetting(signedInHome())
        verify(screen, "ZZ000000")
        waitFor("refusal") { shows(screen, "We could not find this user ID on KickOff Bet.") }
        // The unknown ID must leave no verified-name tick on screen.
        assertFalse(shows(screen, "✓"))
        verify(screen, "KB204518")
        waitFor("verified") { shows(screen, "✓ Emeka Obi") }
        // ₦50 is below the ₦100 minimum shown in the field's hint, so Continue stays disabled
        // instead of refusing after a tap.
        field(screen, "₦100 - ₦500,000").setText("50")
        assertFalse(find(screen, "Continue").isEnabled)
    }
}
