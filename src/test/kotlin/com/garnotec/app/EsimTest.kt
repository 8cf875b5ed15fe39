/*
 * Opens Travel eSIM from the drawer and checks the destination list and each region's plans. The
 * local esim function builds a fresh EsimActivity from the same started intent on every call, so
 * the Ghana check starts from the destination list and not from the United Kingdom's plans.
 */
package com.garnotec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EsimTest : AppTestBase() {
    @Test
    fun regionsListAndEachRegionShowsItsPlansOrSaysItHasNone() {
        val main = signedInHome()
        click(root(main), "☰")
        click(dialogRoot(), "Travel eSIM")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EsimActivity::class.java.name, intent.component!!.className)
        fun esim() = Robolectric.buildActivity(EsimActivity::class.java, intent).setup().get()
            .also { waitFor("destinations") { shows(root(it), "CHOOSE A DESTINATION") } }
        val uk = esim()
        assertTrue(texts(root(uk)).containsAll(listOf("United Kingdom", "United Arab Emirates", "Ghana")))
        click(root(uk), "United Kingdom")
        waitFor("plans") { shows(root(uk), "UK Starter") }
        assertTrue(texts(root(uk)).containsAll(listOf("₦8,500.00", "3 GB  •  7 days  •  4G/5G", "UK Explorer")))
        val ghana = esim()
        click(root(ghana), "Ghana")
        // Ghana is listed but has no plans, so the screen shows the empty-state text.
        waitFor("no plans") { shows(root(ghana), "No plans are available for this destination right now.") }
    }
}
