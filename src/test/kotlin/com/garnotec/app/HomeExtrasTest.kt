/*
 * Checks home-screen extras that depend on server data: banners, the referral card and ticker, the
 * invite link share, the update check and the post-success nudge. Banner clicks, dismissals, hides
 * and the promotions setting are read back from the server's BannerBook through book. book holds
 * the same server.state monitor that the tests hold when they change server state. Several tests
 * call freshBanners, reload home, and then check which banners come back.
 */
package com.garnotec.app

import android.app.AlertDialog
import android.content.Intent
import android.media.ToneGenerator
import backend.BannerBook
import backend.BannerEvent
import backend.banners
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Home extras: server banners, Invite & Earn, the update check and Preferences. */
class HomeExtrasTest : AppTestBase() {
    private val promo = "Invite friends, earn ₦200"
    private val adaezeId get() = server.state.byUsername("adaeze")!!.id

    /**
     * Runs the read while holding server.state's monitor, the same monitor the tests take when
     * they change server state.
     */
    private fun <T> book(read: BannerBook.() -> T): T = synchronized(server.state) { server.state.banners.read() }

    private fun drawer(main: MainActivity, item: String) {
        click(root(main), "☰")
        click(dialogRoot(), item)
    }

    @Test
    fun stripCtaOpensItsDestinationAndDismissIsRecorded() {
        val main = signedInHome()
        waitFor("strip") { shows(root(main), promo) }
        click(root(main), "Invite")
        waitFor("share sheet") { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The Invite CTA on the strip is recorded as a click event for banner 1 under adaeze's id.
        waitFor("click event") { BannerEvent(adaezeId, 1, "click") in book { events.toList() } }
        freshBanners()
        main.showHome()
        waitFor("strip again") { shows(root(main), promo) }
        // Dismissing the strip is recorded as an event for the same banner 1.
        click(root(main), "×")
        waitFor("dismiss event") { BannerEvent(adaezeId, 1, "dismiss") in book { events.toList() } }
        assertFalse(shows(root(main), promo))
    }

    @Test
    fun popupHiddenWithDontShowAgainNeverComesBack() {
        val main = signedInHome()
        waitFor("popup") { shows(root(main), "Don't show again") }
        click(root(main), "Don't show again")
        // The popup is banner 2; Don't show again adds it to adaeze's hidden set on the server.
        waitFor("hide stored") { 2 in book { hidden[adaezeId].orEmpty().toSet() } }
        freshBanners()
        main.showHome()
        waitFor("strip") { shows(root(main), promo) }
        // A further second of idling gives a late popup time to appear before the test asserts
        // that it is absent.
        idle(1000)
        assertFalse(shows(root(main), "5% off MTN data this week"))
    }

    @Test
    fun promotionsOffIsStoredOnTheServerAndHidesThePromoBanner() {
        val main = signedInHome()
        waitFor("promo strip") { shows(root(main), promo) }
        drawer(main, "Preferences")
        click(root(main), "Promotions & announcements")
        // Switching promotions off is stored per user on the server, as false in the promos map.
        waitFor("stored") { book { promos[adaezeId] } == false }
        freshBanners()
        click(root(main), "‹")
        waitFor("notice strip") { shows(root(main), "Bank transfers may be slow tonight") }
        assertFalse(shows(root(main), promo))
    }

    @Test
    fun homeShowsTheReferralCardAndTickerComputedByTheServer() {
        synchronized(server.state) {
            // Tunde spends 50,000 kobo, which the ticker shows as ₦500 of data.
            server.state.debit(server.state.byUsername("tunde")!!, 50_000, "data_purchase", "MTN 1GB data")
        }
        val main = signedInHome()
        waitFor("referral card") { shows(root(main), "🎉 ₦200 Invite & Earn reward added") }
        assertTrue(shows(root(main), "LIVE"))
        assertTrue(shows(root(main), "Tunde bought ₦500 data · just now"))
    }

    @Test
    fun aScreenOpenedWhileHomeLoadsGetsNoneOfHomesCards() {
        val main = startMain()
        signIn(main)
        waitFor("home") { shows(root(main), "Services") }
        click(root(main), "Airtime")
        // By this point home's banner and ticker requests have been sent while the Airtime screen
        // is already showing.
        waitFor("home's fetches") { "GET /api/customer-banners.php" in server.calls && "GET /api/customer-ticker.php" in server.calls }
        // Thirty rounds of main-looper idling and short sleeps give those responses time to arrive
        // and be handled.
        repeat(30) { idle(100); Thread.sleep(20) }
        assertTrue(shows(root(main), "Buy Airtime"))
        // Neither the banner strip nor the growth overlay, both identified by tag, may be added to
        // the Airtime screen.
        assertTrue(views(root(main)).none { it.tag == "billam_banner_strip" || it.tag == "billam_growth_overlay" })
    }

    @Test
    fun inviteAndEarnSharesALinkWithTheReferralCode() {
        val main = signedInHome()
        drawer(main, "Invite & Earn")
        waitFor("share sheet") { shadowOf(main).peekNextStartedActivity() != null }
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text must carry the invite link built from adaeze's referral code.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://billam.com.ng/i/ADAEZE25"))
    }

    @Test
    fun checkForUpdatesDownloadsTheApkForTheInstaller() {
        val main = signedInHome()
        // The update check runs with no installer package recorded and with permission to request
        // installs, the setup under which this test expects the APK download.
        main.packageManager.setInstallerPackageName(main.packageName, null)
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        drawer(main, "Preferences")
        click(root(main), "Check for updates")
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shows(dialog.window!!.decorView, "Billam 2.0 is available."))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("installer") { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val uri = shadowOf(main).nextStartedActivity.data!!
        assertEquals("content://com.garnotec.app.fileprovider/TeleClasp-update.apk", uri.toString())
        val apk = main.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val sha = JSONObject(URL(server.base + "/downloads/app/release.json").readText()).getString("sha256")
        // The downloaded bytes must hash to the sha256 published in release.json, written as
        // lowercase hex with two digits per byte.
        assertEquals(sha, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }

    @Test
    fun checkForUpdatesWithTheServerUnreachableSaysSo() {
        val main = signedInHome()
        main.packageManager.setInstallerPackageName(main.packageName, null)
        drawer(main, "Preferences")
        // The server is stopped before the click, so the release check cannot reach it.
        server.stop()
        click(root(main), "Check for updates")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Could not check for updates." }
    }

    @Test
    fun afterSuccessPlaysTheToneAndShowsTheShareNudge() {
        val main = signedInHome()
        // succeeded plays the acknowledge tone at once; the share nudge is shown only after the
        // 900 ms idle.
        main.succeeded()
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
        idle(900)
        assertTrue(shows(root(main), "Enjoying Billam?"))
    }
}
