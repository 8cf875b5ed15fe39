/*
 * Covers the wallet screen, transaction detail and receipt sharing, the payment-return link,
 * support tickets and the broadcast that refreshes the wallet. launched builds the activity
 * another one started, and wallet and detail chain on it to reach the seeded airtime transaction.
 * Receipt sharing is followed through the share intent into the receipts content provider, whose
 * name rules and read-only access are checked separately. The payment tests compare the status
 * text on screen with the payment uids the server knows.
 */
package com.garnotec.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class WalletTest : AppTestBase() {
    /**
     * This is the reference of the seeded airtime transaction that detail opens.
     */
    private val airtimeRef = "TC20250114182205A1B2C3"
    /**
     * The server reports this payment as still pending, so the wallet says it is being verified.
     */
    private val pendingUid = "PAY_0a1b2c3d4e5f60718293a4b5c6d7e8f9"

    /** Builds the activity [from] started last, checking it is a [type]. */
    private fun <T : Activity> launched(from: Activity, type: Class<T>): T {
        // The intent is taken off the shadow's queue, and a missing start fails with a clear
        // message instead of a null error.
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("Nothing was started")
        assertEquals(type.name, next.component?.className)
        return Robolectric.buildActivity(type, next).setup().get().also { idle() }
    }

    private fun wallet(): WalletActivity {
        val main = signedInHome()
        click(root(main), "Wallet balance")
        // The wait ends once a seeded transaction row shows, which means the list has loaded.
        return launched(main, WalletActivity::class.java).also { w -> waitFor("transactions") { shows(root(w), "MTN 5GB") } }
    }

    private fun detail(): TransactionDetailActivity {
        val w = wallet()
        click(root(w), "MTN airtime ₦1,500 to 08031234567")
        return launched(w, TransactionDetailActivity::class.java)
    }

    /**
     * The link carries BROWSABLE as a browser's would, and the host can be changed to test a
     * foreign one.
     */
    private fun link(query: String, host: String = "app-host.example") =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/garnotec/app/payment-return?$query")).addCategory(Intent.CATEGORY_BROWSABLE)

    @Test
    fun walletShowsTheServersBalanceAndTransactionsNewestFirst() {
        val main = signedInHome()
        // Crediting 120,000 kobo raises ₦25,000.00 to ₦26,200.00.
        synchronized(server.state) { server.state.credit(server.state.byUsername("adaeze")!!, 120_000, "wallet_funding", "Wallet funding via card") }
        click(root(main), "☰")
        click(dialogRoot(), "Wallet")
        val w = launched(main, WalletActivity::class.java)
        waitFor("balance") { shows(root(w), "₦26,200.00") }
        val rows = listOf("Wallet funding via card", "MTN airtime ₦1,500 to 08031234567", "MTN 5GB data to 08031234567", "Wallet funding via bank transfer")
        // Filtering keeps the screen order, so the equality checks the newest-first ordering.
        assertEquals(rows, texts(root(w)).filter { it in rows })
    }

    @Test
    fun aTransactionOpensItsDetailAndCopiesTheReference() {
        val d = detail()
        assertTrue(shows(root(d), "−₦1,500.00"))
        val copy = find(root(d), "COPY")
        copy.performClick()
        assertEquals(airtimeRef, d.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The button's label changes to confirm the copy.
        assertEquals("COPIED ✓", copy.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareReceiptSharesAPngTheProviderServesWithNothingCutOff() {
        val d = detail()
        click(root(d), "Share receipt")
        waitFor("share sheet") { shadowOf(d).peekNextStartedActivity() != null }
        // The chooser's EXTRA_INTENT holds the send intent that carries the stream URI.
        val send = shadowOf(d).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.garnotec.vtu.receipts/Billam-Receipt-$airtimeRef.png", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(d.cacheDir, "receipts/Billam-Receipt-$airtimeRef.png").isFile)
        assertEquals("image/png", d.contentResolver.getType(uri))
        // Left open: closing a provider's stream needs java.io opened to Robolectric's shadow on Java 17.
        val png = BitmapFactory.decodeStream(d.contentResolver.openInputStream(uri))
        // The page margin below the receipt card stays blank: the footer fits.
        val page = png.getPixel(0, 0)
        // The bottom 50 rows, sampled at every third column, must all match the top-left page
        // pixel.
        for (y in png.height - 50 until png.height) for (x in 0 until png.width step 3) assertEquals(page, png.getPixel(x, y))
    }

    @Test
    fun theProviderRefusesNamesOutsideItsPattern() {
        val d = detail()
        // Both files exist, so each refusal comes from the name rules rather than a missing file.
        File(d.cacheDir, "receipts").mkdirs()
        File(d.cacheDir, "receipts/notes.png").writeText("x")
        File(d.cacheDir, "receipts/Billam-Receipt-1.png").writeText("x")
        for (name in listOf("notes.png", "Billam-Receipt-a.b.png", "..%2Fshared_prefs%2Fcustomer_session.xml")) {
            assertThrows(FileNotFoundException::class.java) { d.contentResolver.openInputStream(Uri.parse("content://com.garnotec.vtu.receipts/$name")) }
        }
        // Even a name that matches the pattern cannot be opened for writing.
        assertThrows(FileNotFoundException::class.java) { d.contentResolver.openOutputStream(Uri.parse("content://com.garnotec.vtu.receipts/Billam-Receipt-1.png")) }
    }

    @Test
    fun thePaymentReturnLinkOpensWalletWithThePaymentsStatus() {
        val main = signedInHome()
        // The manifest's link filter resolves this URL to PaymentReturnActivity only.
        assertEquals(PaymentReturnActivity::class.java.name, main.packageManager.queryIntentActivities(link("payment_uid=$pendingUid"), 0).single().activityInfo.name)
        // A uid of the wrong form opens the plain wallet, and no funding-status request is made.
        val malformed = Robolectric.buildActivity(PaymentReturnActivity::class.java, link("payment_uid=PAY_1234")).setup().get()
        val plain = launched(malformed, WalletActivity::class.java)
        waitFor("wallet") { shows(root(plain), "MTN 5GB") }
        assertFalse(server.calls.any { "funding-status" in it })
        // A link from another host finishes at once and starts nothing.
        val foreign = Robolectric.buildActivity(PaymentReturnActivity::class.java, link("payment_uid=$pendingUid", "evil.example")).setup().get()
        assertTrue(foreign.isFinishing)
        assertNull(shadowOf(foreign).nextStartedActivity)
        val back = Robolectric.buildActivity(PaymentReturnActivity::class.java, link("payment_uid=$pendingUid")).setup().get()
        assertTrue(back.isFinishing)
        val w = launched(back, WalletActivity::class.java)
        waitFor("status") { shows(root(w), "Payment is being verified.") }
    }

    @Test
    fun walletSaysWhenAPaymentIsCreditedOrUnknown() {
        signedInHome()
        // A single controller takes both uids; the second arrives through newIntent on the same
        // activity.
        val controller = Robolectric.buildActivity(WalletActivity::class.java,
            Intent().putExtra("payment_uid", "PAY_5f2c8e1a9b7d4c3e8a6f1b2d3c4e5f60")).setup()
        waitFor("credited") { shows(root(controller.get()), "Money added successfully.") }
        // This uid has the expected form but the server does not know it.
        controller.newIntent(Intent().putExtra("payment_uid", "PAY_" + "e".repeat(32)))
        waitFor("unknown") { shows(root(controller.get()), "We could not find this payment.") }
    }

    @Test
    fun getHelpFromATransactionSendsItsReference() {
        val d = detail()
        click(root(d), "Get help  →")
        val s = launched(d, SupportActivity::class.java)
        val message = field(root(s), "Describe your issue")
        // The help form opens pre-filled with the transaction reference.
        assertTrue(message.text.contains(airtimeRef))
        message.append("I was charged but no airtime came.")
        click(root(s), "Send message")
        waitFor("ticket reference") { shows(root(s), "Your ticket reference is") }
        // The new ticket is expected at the head of the server's list.
        val ticket = server.state.tickets.first()
        assertEquals(airtimeRef, ticket.transactionReference)
        assertTrue(ticket.message.contains(airtimeRef) && ticket.message.endsWith("no airtime came."))
        assertTrue(shows(root(s), "Your ticket reference is ${ticket.reference}."))
    }

    @Test
    fun anEmptyHelpMessageIsRefused() {
        val main = signedInHome()
        click(root(main), "☰")
        click(dialogRoot(), "Help & Support")
        val s = launched(main, SupportActivity::class.java)
        waitFor("earlier tickets") { shows(root(s), "SUP20250113101500C0FFEE") }
        assertTrue(shows(root(s), "Resolved") && shows(root(s), "Support: The bundle was delivered"))
        // A whitespace-only message counts as empty.
        field(root(s), "Describe your issue").setText("   ")
        click(root(s), "Send message")
        // settle lets any pending work finish before the refusal is checked.
        settle()
        assertTrue(shows(root(s), "Write your message first."))
        assertFalse(server.calls.any { it.startsWith("POST") && it.endsWith("customer-support.php") })
    }

    @Test
    fun aWalletChangedBroadcastRefreshesWallet() {
        val w = wallet()
        // 4,000,000 kobo is ₦40,000.00; setPackage addresses the broadcast to this app only.
        synchronized(server.state) { server.state.byUsername("adaeze")!!.balanceKobo = 4_000_000 }
        w.sendBroadcast(Intent(WalletEvents.ACTION_WALLET_CHANGED).setPackage(w.packageName))
        waitFor("refreshed balance") { shows(root(w), "₦40,000.00") }
    }
}
