/*
 * Covers MainActivity's sign-in and home screen: the server's balance and error message after
 * sign-in, a refusal that sends no request, drawer navigation and sign-out, the customizable
 * service grid, the More list and the spotlight slide timer. CustomerSession.hasSession shows
 * whether sign-in stored a session.
 */
package com.garnotec.app

import android.view.View
import com.garnotec.app.ui.home.ServicePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTestBase() {
    @Test
    fun startShowsSignIn() {
        val main = startMain()
        waitFor("sign-in") { shows(root(main), "Welcome back") }
        // Looking up the Password field is the check here; the test fails if no such field is on
        // screen.
        field(root(main), "Password")
    }

    @Test
    fun signInShowsTheServersBalance() {
        // 1,234,550 kobo is shown as ₦12,345.50.
        server.state.byUsername("adaeze")!!.balanceKobo = 1_234_550
        val main = startMain()
        signIn(main)
        waitFor("balance") { shows(root(main), "₦12,345.50") }
        assertTrue(CustomerSession.hasSession(main))
        assertTrue(shows(root(main), "Hi, adaeze"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val main = startMain()
        signIn(main, password = "wrong")
        waitFor("error") { shows(root(main), "Incorrect login or password.") }
        assertFalse(CustomerSession.hasSession(main))
    }

    @Test
    fun emptyLoginIsRefusedBeforeAnyRequest() {
        val main = startMain()
        signIn(main, login = "")
        settle()
        assertTrue(shows(root(main), "Enter your login and password."))
        // The empty login is caught in the app, so the server records no call at all.
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun drawerGoesHomeAndSignsOut() {
        val main = signedInHome()
        click(root(main), "☰")
        // A blank view replaces the screen while the drawer is open, so the home checks below pass
        // only if tapping Home rebuilds it.
        main.showScreen(View(main))
        click(dialogRoot(), "Home")
        waitFor("home") { shows(root(main), "Services") && shows(root(main), "₦25,000.00") }
        click(root(main), "☰")
        click(dialogRoot(), "Sign out")
        assertTrue(shows(root(main), "Welcome back"))
        assertFalse(CustomerSession.hasSession(main))
    }

    @Test
    fun customizedPicksLeadTheHomeGrid() {
        val main = signedInHome()
        click(root(main), "Customize")
        click(dialogRoot(), "Education")
        click(dialogRoot(), "Jara")
        click(dialogRoot(), "Save")
        // Keeps only tile labels from the service catalogue, in screen order, so the first two
        // must be the picks in the order they were tapped.
        val tiles = texts(root(main)).filter { it in ServicePrefs.CATALOG }
        assertEquals(listOf("Education", "Jara"), tiles.take(2))
    }

    @Test
    fun moreListsAllServices() {
        val main = signedInHome()
        click(root(main), "More")
        assertTrue(texts(root(main)).containsAll(ServicePrefs.CATALOG))
    }

    @Test
    fun spotlightAdvancesToTheNextSlide() {
        val main = signedInHome()
        assertTrue(shows(root(main), "1 / 3"))
        // Seven seconds of idle time moves the spotlight from slide 1 to slide 2 of 3.
        idle(7000)
        assertTrue(shows(root(main), "2 / 3"))
        assertTrue(shows(root(main), "Airtime and data"))
    }
}
