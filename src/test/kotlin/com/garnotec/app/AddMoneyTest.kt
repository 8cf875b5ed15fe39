/*
 * These Robolectric tests drive the Add Money screens against the backend that AppTestBase starts
 * for each test, covering the dedicated bank account, card funding through a web checkout, card
 * payments through the card SDK, transfers to another customer, and the tabs between these
 * screens. Each test signs in, taps views by their text, and then checks both the screen and the
 * backend's state. A started activity is never run on its own: launch takes it from the starter's
 * shadow and builds it. pay hands each result back by hand with receiveResult.
 * RavePayActivity.answerPaid is a static flag that a test may set, so it is reset after every
 * test.
 */
package com.garnotec.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.webkit.WebView
import com.flutterwave.raveandroid.RavePayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class AddMoneyTest : AppTestBase() {
    /**
     * A getter, not a stored value, so each read looks the customer up again and sees the balance
     * as it is now.
     */
    private val adaeze get() = server.state.byUsername("adaeze")!!

    /**
     * answerPaid is static, so it would outlive the test. A test that sets it true would otherwise
     * make the next test's payment look paid.
     */
    @After
    fun sdkUnpaid() { RavePayActivity.answerPaid = false }

    /** Builds the activity [from] started last, checking it is a [type]. */
    private fun <T : Activity> launch(from: Activity, type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent it returns from the queue. A second call
        // therefore sees only a later start.
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("Nothing was started")
        assertEquals(type.name, next.component?.className)
        // setup runs the lifecycle up to resumed, and idle lets any work the screen posted while
        // starting run before the caller looks.
        return Robolectric.buildActivity(type, next).setup().also { idle() }
    }

    private fun <T : Activity> launched(from: Activity, type: Class<T>): T = launch(from, type).get()

    /** Drawer → Add Money, once the dedicated-account card has loaded. */
    private fun addMoney(main: MainActivity): ActivityController<AddMoneyActivity> {
        click(root(main), "☰")
        click(dialogRoot(), "Add Money")
        // The card shows a loading text until the account reply arrives. Waiting for that text to
        // go keeps the next clicks from landing on a half-built screen.
        return launch(main, AddMoneyActivity::class.java).also { c -> waitFor("account card") { !shows(root(c.get()), "Loading your dedicated account") } }
    }

    /** The Card tab, ₦5,000, Continue: the card screen on its pay step. */
    private fun cardPayStep(): TcCardActivity {
        val add = addMoney(signedInHome()).get()
        click(root(add), "Card")
        return launched(add, TcCardActivity::class.java).also { card ->
            click(root(card), "₦5,000")
            click(root(card), "Continue securely  →")
            // The pay step is reached only after the screen's own request completes, which is why
            // this waits for the confirm heading instead of checking it at once.
            waitFor("pay step") { shows(root(card), "Confirm card funding") }
        }
    }

    /** Pay securely: the SDK stand-in answers, and its reply goes back through TcFlutterwaveActivity. */
    private fun pay(card: TcCardActivity) {
        click(root(card), "Pay securely  →")
        val fw = launched(card, TcFlutterwaveActivity::class.java)
        val sdk = launched(fw, RavePayActivity::class.java)
        // The SDK's result goes first to TcFlutterwaveActivity, which must finish on it. Its own
        // result then goes back to the card screen, the same path a real reply would take.
        shadowOf(fw).receiveResult(sdk.intent, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        assertTrue(fw.isFinishing)
        shadowOf(card).receiveResult(fw.intent, shadowOf(fw).resultCode, shadowOf(fw).resultIntent)
    }

    @Test
    fun createsTheDedicatedAccountOnceThenCopiesAndSharesIt() {
        val main = signedInHome()
        val add = addMoney(main).get()
        click(root(add), "Create My Account")
        waitFor("account") { shows(root(add), "● Active · Ready to receive transfers") }
        assertEquals("Dedicated account created.", ShadowToast.getTextOfLatestToast())
        // single fails if no text, or more than one text, is exactly ten digits. This pins down
        // the one account number on screen.
        val number = texts(root(add)).single { it.matches(Regex("\\d{10}")) }
        click(root(add), "Copy Account")
        assertEquals(number, add.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click(root(add), "Share")
        // Share starts a chooser, and the text to share sits in the intent wrapped as its
        // EXTRA_INTENT.
        val share = shadowOf(add).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Account number: $number\nBank: Paga"))
        // Opening Add Money again shows the same number, so the account is created once and then
        // loaded.
        val again = addMoney(main).get()
        assertTrue(shows(root(again), number))
    }

    @Test
    fun cardFundingByAmountOpensTheCheckoutAndVerifiesOnReturn() {
        val main = signedInHome()
        val controller = addMoney(main)
        val add = controller.get()
        field(root(add), "Amount in naira").setText("50")
        click(root(add), "Continue to secure checkout")
        assertEquals("Minimum amount is ₦100.", ShadowToast.getTextOfLatestToast())
        // ₦50 is under the ₦100 minimum, so the screen refuses it before any funding request
        // reaches the server.
        assertFalse(server.calls.any { it.endsWith("customer-wallet-funding.php") })
        field(root(add), "Amount in naira").setText("5000")
        click(root(add), "Continue to secure checkout")
        waitFor("checkout") { shadowOf(add).peekNextStartedActivity() != null }
        val payment = server.state.payments.values.single { it.checkoutUrl.isNotEmpty() }
        // ₦5,000 is sent as kobo: 5,000 × 100 = 500,000.
        assertEquals(500_000L, payment.amountKobo)
        val checkout = launched(add, TcCheckoutActivity::class.java)
        val web = views(root(checkout)).filterIsInstance<WebView>().single()
        assertEquals(payment.checkoutUrl, shadowOf(web).lastLoadedUrl)
        // This imitates the checkout page redirecting to the return URL. The client catches that
        // URL and closes the checkout instead of loading it.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://app-host.example/garnotec/app/payment-return?payment_uid=${payment.uid}")
        assertTrue(checkout.isFinishing)
        // Pausing and resuming is what makes the screen check the payment again. The payment is
        // still unpaid here, so it shows the verifying text.
        controller.pause().resume()
        waitFor("verifying") { shows(root(add), "Payment is being verified.") }
        // Once credited, Add money answers RESULT_OK and home refetches the balance.
        synchronized(server.state) { payment.status = "credited"; server.state.credit(adaeze, 500_000, "wallet_funding", "Wallet funding via card") }
        controller.pause().resume()
        waitFor("credited") { add.isFinishing }
        shadowOf(main).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // The balance goes from ₦25,000 to ₦30,000 once the 500,000 kobo credit lands and home
        // fetches the balance again.
        waitFor("new balance") { shows(root(main), "₦30,000.00") }
    }

    @Test
    fun aCardPaymentTheSdkLeavesUnpaidEndsPending() {
        val card = cardPayStep()
        pay(card)
        // Each 3-second step moves the looper clock well ahead, so the screen's repeated checks
        // all run within waitFor's 10-second wall-clock limit.
        waitFor("pending", stepMs = 3000) { shows(root(card), "Check again") }
        assertTrue(shows(root(card), "Your payment is still pending."))
        // Because the SDK answered unpaid, the screen never calls confirm. It only polls
        // reconcile, exactly ten times, before it gives up as pending.
        assertFalse(server.calls.any { it.endsWith("customer-card-funding-confirm.php") })
        assertEquals(10, server.calls.count { it.endsWith("customer-card-funding-reconcile.php") })
    }

    @Test
    fun aPaidCardPaymentTheServerCreditsShowsTheSuccessCard() {
        val card = cardPayStep()
        // Only the card payment made at the pay step has a txRef, so single picks it out.
        val payment = server.state.payments.values.single { it.txRef.isNotEmpty() }
        // The payment is marked credited before paying, so the server's check after the SDK reply
        // finds it done.
        synchronized(server.state) { payment.status = "credited" }
        RavePayActivity.answerPaid = true
        pay(card)
        waitFor("success") { shows(root(card), "Payment successful") }
        assertTrue(payment.transactionId.matches(Regex("\\d+")))
        assertTrue(shows(root(card), payment.uid))
    }

    @Test
    fun payMyPeopleSendsToTheSecondCustomerByPhone() {
        val main = signedInHome()
        click(root(main), "More")
        click(root(main), "Pay My People")
        val t = launched(main, TcTransferActivity::class.java)
        fun send(phone: String, pin: String) {
            field(root(t), "Phone number").setText(phone)
            click(root(t), "Find recipient")
            waitFor("recipient") { shows(root(t), "Tu*** Be***") }
            field(root(t), "₦0").setText("1000")
            click(root(t), "Continue  →")
            field(root(t), "4-digit transaction PIN").setText(pin)
            click(root(t), "Send ₦1,000")
        }
        // An unknown number must show a lookup error before the real recipient is tried.
        field(root(t), "Phone number").setText("08000000000")
        click(root(t), "Find recipient")
        waitFor("lookup error") { shows(root(t), "No Billam wallet uses this phone number.") }
        send("08129876543", "9999")
        // A wrong PIN is rejected, and the form stays filled in, so only the PIN is typed again on
        // the next lines.
        waitFor("pin error") { shows(root(t), "Incorrect PIN.") }
        field(root(t), "4-digit transaction PIN").setText("1234")
        click(root(t), "Send ₦1,000")
        waitFor("sent") { shows(root(t), "Transfer successful") }
        // 2,500,000 kobo (₦25,000) less ₦1,000 (100,000 kobo) leaves 2,400,000.
        assertEquals(2_400_000L, adaeze.balanceKobo)
        assertEquals(950_000L, server.state.byUsername("tunde")!!.balanceKobo)
        // A freshly built wallet screen has to list the transfer, which shows it was recorded as a
        // transaction.
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        waitFor("wallet row") { shows(root(wallet), "Transfer to Tu*** Be***") }
        // The same transfer again is a new one, with a new key.
        click(root(t), "Send another")
        send("08129876543", "1234")
        waitFor("sent again") { shows(root(t), "Transfer successful") }
        // A second ₦1,000 leaves 2,300,000 kobo, so the repeat was not treated as a duplicate of
        // the first transfer.
        assertEquals(2_300_000L, adaeze.balanceKobo)
    }

    @Test
    fun theTabsMoveBetweenBankCardAndBillam() {
        val add = addMoney(signedInHome()).get()
        click(root(add), "Card")
        // A tab finishes the screen it leaves while starting the next one, so moving between tabs
        // does not stack screens.
        assertTrue(add.isFinishing)
        val card = launched(add, TcCardActivity::class.java)
        click(root(card), "Billam")
        val transfer = launched(card, TcTransferActivity::class.java)
        assertTrue(shows(root(transfer), "Pay My People"))
        click(root(transfer), "Bank")
        launched(transfer, AddMoneyActivity::class.java)
    }

    @Test
    fun checkingThePreviousPaymentShowsItsOwnAmount() {
        val card = cardPayStep()
        val payment = server.state.payments.values.single { it.txRef.isNotEmpty() }
        synchronized(server.state) { payment.status = "credited" }
        // With the credited ₦5,000 payment left behind, a new card screen asking for ₦1,000 offers
        // to check the earlier payment. The success card must then show the earlier payment's own
        // amount.
        card.finish()
        val again = Robolectric.buildActivity(TcCardActivity::class.java).setup().get().also { idle() }
        click(root(again), "₦1,000")
        click(root(again), "Continue securely  →")
        click(dialogRoot(), "Check previous")
        waitFor("success") { shows(root(again), "Payment successful") }
        assertTrue(shows(root(again), "₦5,000") && !shows(root(again), "₦1,000"))
    }
}
