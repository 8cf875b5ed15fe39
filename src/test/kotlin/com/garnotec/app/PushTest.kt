/*
 * Checks how push messages become notifications and navigation. Each message is delivered by
 * calling onMessageReceived on a freshly built service, and the results are read back from the
 * shadow NotificationManager. A notification's content intent is fed to MainActivity with
 * newIntent, or used to start it, to check where a tap leads with or without a session. Other
 * tests cover a balance refresh after a wallet push, registration of the device token against a
 * server that is stopped and restarted, and a crash inside the push library on a background thread
 * that must not end the app.
 */
package com.garnotec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import backend.BackendServer
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTestBase() {
    /**
     * This is a getter, so every read returns the shadow of the current application's manager.
     */
    private val notifications get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    private fun push(vararg data: Pair<String, String>) {
        // The pairs become the message's data map, and idle lets any work posted by the service
        // run before the assertions.
        Robolectric.buildService(GarnoTecFcmService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))
        idle()
    }

    /**
     * The result is the title and text pair; a missing extra becomes the string "null" through
     * toString.
     */
    private fun Notification.texts() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun purchasePushNotifiesOnTheMoneyChannelAndItsTapOpensMain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        signIn(main)
        waitFor("home") { shows(root(main), "₦25,000.00") }
        // The amount and campaign_id ride along as extra data, while the title and text shown come
        // from the event's defaults.
        push("event" to "airtime_purchase_successful", "amount" to "500", "campaign_id" to "easter")
        val n = notifications.allNotifications.single()
        assertEquals("teleclasp_money_v4", n.channelId)
        assertEquals("Airtime delivered" to "Your airtime purchase was completed successfully.", n.texts())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("airtime", tap.getStringExtra("notification_destination"))
        click(root(main), "More")
        // The app is moved to More first, so showing Buy Airtime proves that the tap intent drove
        // the navigation.
        controller.newIntent(tap)
        idle()
        assertTrue(shows(root(main), "Buy Airtime"))
    }

    @Test
    fun notificationTappedWhileSignedOutOpensItsScreenAfterSignIn() {
        push("event" to "cable_purchase_successful", "amount" to "4,400")
        // The tap intent starts the app signed out; the destination must survive sign-in and open
        // once home is reached.
        val main = startMain(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        signIn(main)
        waitFor("TV & Cable") { shows(root(main), "Renew your decoder subscription") }
        main.onBackPressed()
        assertTrue(shows(root(main), "Services"))
    }

    @Test
    fun pushTitleAndMessageAreShownAndABlankTitleFallsBack() {
        push("event" to "payment_received", "title" to "Salary in", "message" to "Your salary arrived.", "notification_id" to "7")
        // A whitespace-only title counts as blank and falls back to the event's title. The
        // distinct notification ids keep both notifications.
        push("event" to "payment_received", "title" to "  ", "amount" to "5,000", "notification_id" to "8")
        assertEquals("Salary in" to "Your salary arrived.", notifications.getNotification(7).texts())
        assertEquals("Money received" to "5,000 was added to your Billam wallet.", notifications.getNotification(8).texts())
    }

    @Test
    fun walletPushRefreshesTheBalanceOnHome() {
        val main = signedInHome()
        // 3,050,000 kobo is ₦30,500.00, the amount the home screen must show after the push
        // triggers a refresh.
        synchronized(server.state) { server.state.byUsername("adaeze")!!.balanceKobo = 3_050_000 }
        push("event" to "wallet_funded", "amount" to "5,500")
        waitFor("new balance") { shows(root(main), "₦30,500.00") }
    }

    @Test
    fun signInRegistersTheDeviceTokenAndAFailedRegistrationRetries() {
        val main = signedInHome()
        val prefs = main.getSharedPreferences("garnotec_prefs", Context.MODE_PRIVATE)
        waitFor("registered") { prefs.getString("fcm_status", "") == "FCM registered" }
        // The server holds exactly one token for the user: the one saved in prefs.
        assertEquals(setOf(prefs.getString("fcm_token", "")), server.state.byUsername("adaeze")!!.fcmTokens)
        // A start with the session while the server is down fails, then retries 15 s later.
        server.stop()
        // The session from sign-in is still stored, so this start tries to register while the
        // server is down.
        startMain()
        waitFor("failure") { prefs.getString("fcm_status", "") == "Registration failed: no_response" }
        // The server is restarted on the same state, and the system property points the app at its
        // new base.
        server = BackendServer.start(server.state)
        System.setProperty(BillamEdge.PROPERTY, server.base)
        // Advancing the idle clock by 15,000 ms lets the delayed retry run.
        idle(15_000)
        waitFor("registered again") { prefs.getString("fcm_status", "") == "FCM registered" }
        assertTrue("POST /api/customer-fcm-token.php" in server.calls)
    }

    @Test
    fun pushLibraryCrashOffTheMainThreadIsRecordedAndTheAppLivesOn() {
        val main = startMain()
        // The Firebase stand-in reads applicationContext itself, so its frames are on the crashing stack.
        val broken = object : ContextWrapper(main) {
            // Every call to applicationContext throws, so the library's own frames end up in the
            // recorded stack.
            override fun getApplicationContext(): Context = throw IllegalStateException("token store gone")
        }
        // The call runs on another thread and is joined, so the crash handler has written prefs
        // before they are read.
        Thread { FirebaseApp.getApps(broken) }.apply { start(); join() }
        val prefs = main.getSharedPreferences("garnotec_prefs", Context.MODE_PRIVATE)
        assertEquals("IllegalStateException: token store gone", prefs.getString("push_crash", null))
        assertTrue(prefs.getString("last_crash", "")!!.contains("at com.google.firebase.FirebaseApp"))
        // Signing in afterwards shows the app still works after the background crash.
        signIn(main)
        waitFor("home") { shows(root(main), "₦25,000.00") }
    }
}
