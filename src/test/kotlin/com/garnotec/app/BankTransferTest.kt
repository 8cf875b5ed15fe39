/*
 * Drives the bank-transfer screen end to end against the test server: it opens the screen from the
 * drawer, finds GTBank by search, verifies a seeded account, enters an amount and confirms with a
 * PIN. The private helpers build on each other, so openTransfer comes before verify and
 * continueWith comes before confirm; transfer chains them all with ₦2,000 and PIN 1234. Tests then
 * check adaeze's account in the server state and the number of execute calls, which shows whether
 * the app sent a transfer at all.
 */
package com.garnotec.app

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BankTransferTest : AppTestBase() {
    /**
     * Read from the server state on each access, so balance assertions see what the server changed
     * after the test began.
     */
    private val adaeze get() = server.state.byUsername("adaeze")!!
    /**
     * Counts execute requests the server received; a refusal made on screen leaves this count
     * unchanged.
     */
    private fun executes() = server.calls.count { it.endsWith("bank-transfer-execute.php") }

    /** Drawer → Bank Transfer, then the started activity, once its balance and banks have loaded. */
    private fun openTransfer(main: MainActivity): BankTransferActivity {
        click(root(main), "☰")
        click(dialogRoot(), "Bank Transfer")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BankTransferActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(BankTransferActivity::class.java, intent).setup().get().also { bt ->
            waitFor("transfer setup") { !shows(root(bt), "Loading…") }
        }
    }

    /** Searches the bank list, picks GTBank and verifies a seeded account. */
    private fun verify(bt: BankTransferActivity) {
        click(root(bt), "Choose recipient bank  ⌄")
        field(dialogRoot(), "Search banks").setText("guaranty")
        val list = views(dialogRoot()).filterIsInstance<ListView>().single()
        // The search for "guaranty" must narrow the list to exactly one bank, so position 0 is
        // GTBank.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        field(root(bt), "10-digit account number").setText("0123456789")
        click(root(bt), "Verify recipient")
        waitFor("recipient name") { shows(root(bt), "CHIOMA NWOSU") }
    }

    private fun continueWith(bt: BankTransferActivity, amount: String) {
        field(root(bt), "Amount").setText(amount)
        click(root(bt), "Continue securely  →")
    }

    private fun confirm(pin: String) {
        field(dialogRoot(), "4-digit transaction PIN").setText(pin)
        click(dialogRoot(), "Confirm transfer")
    }

    private fun transfer(main: MainActivity): BankTransferActivity = openTransfer(main).also { bt ->
        verify(bt)
        continueWith(bt, "2000")
        confirm("1234")
        waitFor("receipt") { shows(dialogRoot(), "Transfer successful") }
    }

    @Test
    fun sendsToAVerifiedAccountAndShowsTheServersReceipt() {
        val bt = transfer(signedInHome())
        // 2,500,000 kobo is ₦25,000; the ₦2,000 sent plus the ₦10.75 fee shown on the receipt is
        // ₦2,010.75, which is 201,075 kobo.
        assertEquals(2_500_000L - 201_075, adaeze.balanceKobo)
        val receipt = dialogRoot()
        assertTrue(shows(receipt, adaeze.transactions[0].reference))
        assertTrue(shows(receipt, "₦10.75") && shows(receipt, "₦2,010.75"))
        click(receipt, "Done")
        assertTrue(bt.isFinishing)
    }

    @Test
    fun wrongPinShowsTheMessageInTheOpenSheet() {
        val bt = openTransfer(signedInHome())
        verify(bt)
        continueWith(bt, "2000")
        confirm("9999")
        waitFor("pin error") { shows(dialogRoot(), "The transaction PIN is incorrect.") }
        // After a wrong PIN the sheet is still showing, and the balance stays at its starting
        // 2,500,000 kobo.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(2_500_000L, adaeze.balanceKobo)
        // The same sheet takes the right PIN afterwards.
        confirm("1234")
        waitFor("receipt") { shows(dialogRoot(), "Transfer successful") }
    }

    @Test
    fun amountOverTheDailyRemainingIsRefusedOnScreen() {
        // ₦190,000 of the ₦200,000 daily limit already went out today.
        synchronized(server.state) {
            // A credit followed by a debit of 19,000,000 kobo leaves the balance at ₦25,000 but
            // counts ₦190,000 as already sent today, leaving ₦10,000 of the limit. ₦12,000 fits
            // the balance, so only the daily limit can refuse it.
            server.state.credit(adaeze, 19_000_000, "wallet_funding", "Funding")
            server.state.debit(adaeze, 19_000_000, "bank_transfer", "Earlier transfer")
        }
        val bt = openTransfer(signedInHome())
        verify(bt)
        continueWith(bt, "12000")
        assertEquals("Amount exceeds your remaining daily limit.", ShadowToast.getTextOfLatestToast())
        // The refusal happens on screen, so no execute request is sent.
        assertEquals(0, executes())
    }

    @Test
    fun sameTransferAgainAsksAboutTheDuplicate() {
        val main = signedInHome()
        // The first transfer completes and its receipt is closed before the screen is opened again
        // with the same account and amount.
        click(transfer(main).let { dialogRoot() }, "Done")
        val bt = openTransfer(main)
        verify(bt)
        continueWith(bt, "2000")
        assertEquals("Similar transfer detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Only the first transfer reached execute; the duplicate warning stops the second one
        // before it is sent.
        assertEquals(1, executes())
    }

    @Test
    fun sendAgainListsTheRecentRecipient() {
        val main = signedInHome()
        click(transfer(main).let { dialogRoot() }, "Done")
        val bt = openTransfer(main)
        assertTrue(shows(root(bt), "Send again"))
        // Tapping the recent recipient fills in the account number and verifies it again, without
        // the manual verify step.
        click(root(bt), "CHIOMA")
        waitFor("verified again") { shows(root(bt), "CHIOMA NWOSU") }
        assertEquals("0123456789", field(root(bt), "10-digit account number").text.toString())
        assertFalse(shows(root(bt), "Verify account to confirm recipient"))
    }
}
