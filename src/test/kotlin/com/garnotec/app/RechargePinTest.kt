/*
 * Buys recharge PIN cards through the drawer screen and checks the receipt, printing, sharing and
 * the quantity rules. buyFive takes five cards through the PIN sheet to the receipt dialog, and
 * pins gathers every receipt text in four groups of four digits. Printing is checked by grabbing
 * the adapter that PrintManagerStandIn records, running its layout and write callbacks by hand,
 * and searching the PDF bytes for each card's text. The last test checks that a purchase retried
 * after a lost reply uses the newly typed quantity.
 */
package com.garnotec.app

import android.content.Intent
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * These shadows take over the print manager and PDF document, so the print adapter can be captured
 * and run here.
 */
@Config(shadows = [PrintManagerStandIn::class, PdfDocumentStandIn::class])
class RechargePinTest : AppTestBase() {
    /**
     * The pattern is four groups of four digits, each separated by a single space.
     */
    private val groupedPin = Regex("\\d{4} \\d{4} \\d{4} \\d{4}")

    /** Drawer → Recharge PIN, once the denominations have loaded. */
    private fun openRechargePin(main: MainActivity): View {
        click(root(main), "☰")
        click(dialogRoot(), "Recharge PIN")
        // The ₦100 denomination showing means the plans have loaded.
        waitFor("denominations") { shows(root(main), "₦100") }
        return root(main)
    }

    /** Five MTN ₦100 cards for "Ada Phones", bought with the PIN; returns the receipt. */
    private fun buyFive(main: MainActivity): View {
        val screen = openRechargePin(main)
        click(screen, "5")
        field(screen, "e.g. John's Communication Centre").setText("Ada Phones")
        // Five cards have a face value of ₦500.00 and are charged at ₦485.00.
        assertTrue(texts(screen).containsAll(listOf("× 5", "₦500.00", "₦485.00")))
        click(screen, "Continue")
        field(dialogRoot(), "4-digit transaction PIN").setText("1234")
        click(dialogRoot(), "Buy Recharge PINs")
        waitFor("receipt") { shows(dialogRoot(), "Recharge cards ready") }
        return dialogRoot()
    }

    private fun pins(receipt: View) = texts(receipt).filter { groupedPin.matches(it) }

    @Test
    fun buysFiveMtnCardsAndShowsTheirVouchers() {
        val main = signedInHome()
        val receipt = buyFive(main)
        val adaeze = server.state.byUsername("adaeze")!!
        // 2,500,000 kobo (₦25,000.00) minus 48,500 kobo (₦485.00) leaves 2,451,500 kobo, which
        // home then shows as ₦24,515.00.
        assertEquals(2_451_500L, adaeze.balanceKobo)
        // The newest transaction, at index 0, carries the batch reference.
        val batch = adaeze.transactions[0].reference
        assertTrue(shows(receipt, batch))
        // Converting to a set checks that the five PINs are all different.
        assertEquals(5, pins(receipt).toSet().size)
        assertTrue(texts(receipt).containsAll(listOf("Ada Phones", "MTN • 1/5", "MTN • 5/5", batch.takeLast(8))))
        click(receipt, "Done")
        waitFor("home balance") { shows(root(main), "₦24,515.00") }
    }

    @Test
    fun printLaysTheCardsOutOnOnePdfPage() {
        val main = signedInHome()
        val receipt = buyFive(main)
        // The adapter is held in a static field, so it is cleared first to keep an adapter from an
        // earlier test from passing.
        PrintManagerStandIn.adapter = null
        click(receipt, "Print cards / Save PDF")
        val adapter = PrintManagerStandIn.adapter!!
        var pages = 0
        // The old attributes are null and the new ones ask for A4; the callback records how many
        // pages the layout produced.
        adapter.onLayout(null, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), CancellationSignal(),
            object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
            }, null)
        assertEquals(1, pages)
        // Any earlier file is deleted, so stale output cannot satisfy the checks.
        val file = File("target/recharge-cards.pdf").apply { delete() }
        var written = false
        // The adapter closes the descriptor's stream itself.
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = true }
            override fun onWriteFailed(error: CharSequence?) = throw AssertionError(error)
        })
        assertTrue(written)
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as a
        // string.
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1 "))
        // Only the first three groups must appear as one text run; for example 1234 5678 9012 3456
        // becomes 1234 5678 9012.
        pins(receipt).forEach { assertTrue(pdf.contains("(${it.substringBeforeLast(' ')}) Tj")) }
        assertTrue(pdf.contains("(Ada Phones) Tj") && pdf.contains("(MTN \u0095 5/5) Tj"))
    }

    @Test
    fun sharePinsSendsEachPinAndSerial() {
        val main = signedInHome()
        val receipt = buyFive(main)
        click(receipt, "Share PINs")
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val serials = texts(receipt).filter { it.startsWith("S/N ") }.map { it.removePrefix("S/N ") }
        assertEquals(5, serials.size)
        pins(receipt).forEach { assertTrue(text.contains("PIN: $it")) }
        serials.forEach { assertTrue(text.contains("S/N: $it")) }
        assertTrue(text.contains("Batch: ${server.state.byUsername("adaeze")!!.transactions[0].reference}"))
    }

    @Test
    fun quantityIsClampedAndANetworkWithoutPlansSaysSo() {
        val screen = openRechargePin(signedInHome())
        // Typing 99 is clamped to 60, + at 60 keeps 60, and typing 0 becomes 1.
        field(screen, "1").setText("99")
        assertTrue(shows(screen, "× 60"))
        click(screen, "+")
        assertEquals("60", field(screen, "1").text.toString())
        field(screen, "1").setText("0")
        assertTrue(shows(screen, "× 1"))
        // A network with no plans shows a message and keeps Continue disabled.
        click(screen, "9mobile")
        assertTrue(shows(screen, "No 9MOBILE recharge PIN denominations are available."))
        assertFalse(find(screen, "Continue").isEnabled)
    }

    @Test
    fun quantityTypedAfterALostReplyIsBoughtAsANewOrder() {
        val main = signedInHome()
        val screen = openRechargePin(main)
        click(screen, "5")
        click(screen, "Continue")
        field(dialogRoot(), "4-digit transaction PIN").setText("1234")
        // loseReplies returns the function that restores replies.
        val restore = loseReplies()
        click(dialogRoot(), "Buy Recharge PINs")
        waitFor("lost reply") { shows(dialogRoot(), "The recharge PIN purchase could not be completed.") }
        restore()
        click(dialogRoot(), "Cancel")
        // After the lost reply and Cancel, the quantity is changed to 3, and exactly 3 PINs are
        // expected rather than the lost order's 5.
        field(screen, "1").setText("3")
        click(screen, "Continue")
        field(dialogRoot(), "4-digit transaction PIN").setText("1234")
        click(dialogRoot(), "Buy Recharge PINs")
        waitFor("receipt") { shows(dialogRoot(), "Recharge cards ready") }
        assertEquals(3, pins(dialogRoot()).size)
    }
}
