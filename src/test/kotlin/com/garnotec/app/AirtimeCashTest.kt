/*
 * Tests the airtime-to-cash flow through the screens against the test server, and then the
 * transfer queue's rules directly. The screen tests reach a quote with quoted(), enter a transfer
 * PIN with send(), and then check what the screen shows and what TransferRepository holds. The
 * queue tests build a TransferQueue from a scripted Carrier executor, an authorizer that returns
 * one fixed AuthorizationResult, and the same repository. They run under runTest, so virtual time
 * measures the waits between attempts.
 */
package com.garnotec.app

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.widget.Spinner
import garnotec.app.transfer.AuthorizationResult
import garnotec.app.transfer.LocalTransferAuthorizer
import garnotec.app.transfer.TransferAttempt
import garnotec.app.transfer.TransferExecutionResult
import garnotec.app.transfer.TransferExecutor
import garnotec.app.transfer.TransferQueue
import garnotec.app.transfer.TransferRepository
import garnotec.app.transfer.TransferRequest
import garnotec.app.transfer.TransferStatus
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class AirtimeCashTest : AppTestBase() {
    /**
     * Each access builds a new TransferRepository over the application context, so the test reads
     * the same rows the screens saved.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repository get() = TransferRepository(app)

    /** Opens Airtime to Cash from the drawer and asks for a quote. */
    private fun quoted(network: Int = 0, amount: String = "1000"): MainActivity {
        val main = signedInHome()
        click(root(main), "☰")
        click(dialogRoot(), "Airtime to Cash")
        // The first Spinner on the screen picks the network by position; index 2 gives the screen
        // that asks for a 5-digit PIN, as queueRefusalShowsItsMessage shows.
        views(root(main)).filterIsInstance<Spinner>().first().setSelection(network)
        // Lets the main looper handle the selection before the fields are looked up by their
        // hints.
        idle()
        field(root(main), "Number sending the airtime").setText("08031234567")
        field(root(main), "Airtime amount (₦)").setText(amount)
        click(root(main), "Get quote")
        // The quote is a POST whose reply posts back to the main looper, so the test polls until
        // the credit line appears.
        waitFor("quote") { shows(root(main), "Credited to wallet") }
        return main
    }

    /**
     * The PIN field's hint changes with the chosen network, so the caller passes it in.
     */
    private fun send(main: MainActivity, hint: String, pin: String) {
        field(root(main), hint).setText(pin)
        click(root(main), "Send airtime")
    }

    @Test
    fun mtnQuoteShowsTheDesignatedNumberAndCredit() {
        val main = quoted()
        assertTrue(shows(root(main), "08035550101"))
        // A ₦1,000 quote credits ₦800 to the wallet.
        assertTrue(shows(root(main), "₦800"))
        assertTrue(server.calls.contains("POST /api/airtime-cash-quote.php"))
    }

    @Test
    fun confirmedTransferIsSavedWithTheCarriersOutcome() {
        // A secure device lets the authorizer show a biometric prompt; the test at the end of this
        // group turns authentication off to get the opposite path.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val main = quoted()
        send(main, "4-digit MTN transfer PIN", "1234")
        waitFor("prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // No carrier provider is configured under test, so the attempt ends UNKNOWN, yet it is
        // still saved.
        waitFor("outcome") { shows(root(main), "Carrier transaction provider is not configured") }
        val saved = repository.recent()
        assertEquals(listOf(TransferStatus.UNKNOWN), saved.map { it.status })
        // The saved recipient is the quote's designated number, not the number sending the
        // airtime.
        assertEquals("08035550101", saved[0].recipient)
        // Shown under this transfer and under recent attempts.
        assertEquals(2, texts(root(main)).count { it == "Unknown" })
        assertEquals(2, texts(root(main)).count { it == "MTN ₦1,000 to 08035550101" })
    }

    @Test
    fun queueRefusalShowsItsMessage() {
        // Network index 2 needs a 5-digit PIN, so "1234" is refused before any row is written.
        val main = quoted(network = 2)
        send(main, "5-digit Glo transfer PIN", "1234")
        waitFor("pin") { shows(root(main), "Glo requires a 5-digit transfer PIN") }
        assertTrue(repository.recent().isEmpty())
    }

    @Test
    fun withoutDeviceSecurityTheAuthorizerFailsAndNothingIsSaved() {
        // With no way to authenticate, the authorizer refuses before any prompt and the queue
        // saves nothing.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val main = quoted()
        send(main, "4-digit MTN transfer PIN", "1234")
        waitFor("refusal") { shows(root(main), "Set up a secure screen lock or biometric authentication first.") }
        assertTrue(repository.recent().isEmpty())
    }

    // ── The queue's rules ────────────────────────────────────────────────────
    private val valid = TransferRequest("r1", "08031234567", "08035550101", 1000, 1, "MTN", 0, "1234")

    /** Returns [outcomes] in turn and records the PIN each attempt carried. */
    private class Carrier(vararg val outcomes: TransferExecutionResult) : TransferExecutor {
        // Its size is also the index of the next outcome, so a test must supply at least as many
        // outcomes as the attempts it expects to reach the carrier.
        val pins = mutableListOf<String?>()
        // The outcome is read before the PIN is recorded; for example, the second call reads
        // outcomes[1], and only then does pins grow to two.
        override suspend fun execute(attempt: TransferAttempt) = outcomes[pins.size].also { pins += attempt.sharePin }
    }

    private fun queue(carrier: TransferExecutor, auth: AuthorizationResult = AuthorizationResult.Authorized) =
        TransferQueue(carrier, object : LocalTransferAuthorizer {
            override suspend fun authorize(request: TransferRequest) = auth
        }, repository)

    /**
     * Returns the message of whatever execute throws, or null if it returns normally.
     */
    private suspend fun refusal(queue: TransferQueue, request: TransferRequest): String? =
        try { queue.execute(request); null } catch (e: Exception) { e.message }

    @Test
    fun refusedRequestsLeaveNoRowsAndNeverReachTheCarrier() = runTest {
        val carrier = Carrier()
        val q = queue(carrier)
        // Each request breaks one rule. A blank id is refused, a 10-digit recipient is one digit
        // short, 101 repetitions is over the 100 cap, and 50,001 × 2 = 100,002 is over the batch
        // limit.
        mapOf(
            valid.copy(id = " ") to "Request ID is required",
            valid.copy(sourceNumber = "") to "Source is required",
            valid.copy(recipientNumber = "0803555010") to "Enter a valid Nigerian recipient number",
            valid.copy(amount = 0) to "Amount must be greater than zero",
            valid.copy(repetitions = 101) to "Transfers must be between 1 and 100",
            valid.copy(amount = 50_001, repetitions = 2) to "Batch total exceeds the configured safety limit",
            valid.copy(subscriptionId = -1) to "Select an active SIM",
            valid.copy(network = "9MOBILE") to "Unsupported carrier",
            valid.copy(network = "AIRTEL", sharePin = "12a4") to "Airtel requires a 4-digit transfer PIN",
        ).forEach { (request, message) -> assertEquals(message, refusal(q, request)) }
        // Denied gives a fixed message, while Failed passes its own message through.
        assertEquals("Transfer authorization denied", refusal(queue(carrier, AuthorizationResult.Denied), valid))
        assertEquals("Locked out", refusal(queue(carrier, AuthorizationResult.Failed("Locked out")), valid))
        // No refused request reached the carrier, and none left a row.
        assertTrue(carrier.pins.isEmpty())
        assertTrue(repository.recent(50).isEmpty())
    }

    @Test
    fun batchesEndOnFailureOrUnknownAndWaitOnlyBetweenSuccesses() = runTest {
        val ok = TransferExecutionResult.Success("ref")
        val three = valid.copy(repetitions = 3)
        // currentTime is runTest's virtual clock: delays finish at once but still advance it.
        var start = currentTime
        assertEquals(3, queue(Carrier(ok, ok, ok)).execute(three.copy(id = "a")).size)
        // Three successes take two waits, 10,000 ms in all, so each wait is 5,000 ms, matching the
        // single wait in batch b.
        assertEquals(10_000, currentTime - start)
        start = currentTime
        // The second attempt fails, so the third is never tried.
        val failed = queue(Carrier(ok, TransferExecutionResult.Failure("Declined"))).execute(three.copy(id = "b"))
        assertEquals(listOf(TransferStatus.SUCCESS, TransferStatus.FAILED), failed.map { it.status })
        assertEquals(5_000, currentTime - start)
        start = currentTime
        // Unknown on the first attempt ends the batch without any wait.
        val unknown = queue(Carrier(TransferExecutionResult.Unknown("No reply"))).execute(three.copy(id = "c"))
        assertEquals(listOf(TransferStatus.UNKNOWN), unknown.map { it.status })
        assertEquals(0, currentTime - start)
        // Batch b's rows come back in sequence order, with the failure's message stored as error.
        assertEquals(listOf(TransferStatus.SUCCESS, TransferStatus.FAILED), repository.get("b").map { it.status })
        assertEquals("Declined", repository.get("b")[1].error)
    }

    @Test
    fun pinsReachOnlyTheCarrierAndRowsComeBackInOrder() = runTest {
        val carrier = Carrier(TransferExecutionResult.Success(), TransferExecutionResult.Success())
        val result = queue(carrier).execute(valid.copy(repetitions = 2))
        // Each attempt carried the PIN to the executor.
        assertEquals(listOf("1234", "1234"), carrier.pins)
        assertTrue((result + repository.get("r1")).all { it.sharePin == null })
        // Scans every column of every row so that no stored value equals the PIN.
        DbHelper(app).readableDatabase.use { db ->
            db.rawQuery("SELECT * FROM transfer_attempts", null).use { c ->
                while (c.moveToNext()) for (i in 0 until c.columnCount) assertTrue(c.getString(i) != "1234")
            }
        }
        // Saving an attempt again replaces its row; get is in sequence order, recent newest first.
        fun attempt(id: String, seq: Int, at: Long) = TransferAttempt(id, seq, 100, "08035550101", "MTN", 0, createdAt = at)
        // Rows are saved out of sequence order, to check that get sorts them.
        listOf(attempt("x", 2, 3_000), attempt("x", 1, 1_000), attempt("y", 1, 2_000)).forEach(repository::save)
        // Saving x/2 again replaces its row: the total stays at 5, two from r1 plus x/1, x/2 and
        // y/1.
        repository.save(attempt("x", 2, 3_000).apply { status = TransferStatus.FAILED })
        assertEquals(listOf(1, 2), repository.get("x").map { it.sequence })
        assertEquals(TransferStatus.FAILED, repository.get("x")[1].status)
        val times = repository.recent(50).map { it.createdAt }
        assertEquals(5, times.size)
        assertEquals(times.sortedDescending(), times)
    }
}
