package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the backend stand-in for each test, points the app at it and drives screens by their texts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer.start()
        System.setProperty(BillamEdge.PROPERTY, server.base)
        freshBanners()
        // Installed from a store, so home's silent update check stays quiet; update tests sideload.
        RuntimeEnvironment.getApplication().run { packageManager.setInstallerPackageName(packageName, "com.android.vending") }
    }

    /** Robolectric keeps Kotlin objects between tests: forget the banners shown and the fetch throttle, as a new process would. */
    fun freshBanners() {
        val c = BillamBanners::class.java
        (c.getDeclaredField("shown").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        c.getDeclaredField("lastFetchAt").apply { isAccessible = true }.setLong(null, 0L)
        c.getDeclaredField("fetching").apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun stopServer() = server.stop()

    /** Objects keep their fields across tests in one JVM; start them as a new process would. */
    @Before
    fun freshProcess() {
        fun reset(obj: Any, vararg fields: Pair<String, Any>) = fields.forEach { (name, value) ->
            obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(obj, value)
        }
        reset(TokenInitializer, "retryScheduled" to false, "retryCount" to 0, "fetching" to false,
            "lastFetchAt" to 0L, "registering" to false)
        reset(TeleclaspSecurity, "unlocked" to false, "authenticating" to false)
    }

    /**
     * Until the returned function runs, each request still reaches the server, but its reply is
     * lost on the way back (a 502 with no body), as when a connection drops mid-request.
     */
    fun loseReplies(): () -> Unit {
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        relay.createContext("/") { ex ->
            val out = URL(server.base + ex.requestURI).openConnection() as HttpURLConnection
            out.requestMethod = ex.requestMethod
            listOf("Authorization", "Content-Type").forEach { h -> ex.requestHeaders.getFirst(h)?.let { out.setRequestProperty(h, it) } }
            val body = ex.requestBody.readBytes()
            if (body.isNotEmpty()) { out.doOutput = true; out.outputStream.use { it.write(body) } }
            out.responseCode
            ex.sendResponseHeaders(502, -1); ex.close()
        }
        relay.start()
        System.setProperty(BillamEdge.PROPERTY, "http://127.0.0.1:${relay.address.port}")
        return { System.setProperty(BillamEdge.PROPERTY, server.base); relay.stop(0) }
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Gives a request a refused action might have sent time to reach the server. */
    fun settle() { Thread.sleep(300); idle() }

    fun startMain(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /** Idles the main looper [stepMs] at a time until [check] holds (background HTTP replies post back to it). */
    fun waitFor(what: String = "condition", stepMs: Long = 50, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            idle(stepMs)
            Thread.sleep(20)
        }
    }

    fun root(activity: Activity): View = activity.window.decorView

    fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> =
        views(view).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun shows(view: View, text: String) = texts(view).any { it.contains(text) }

    fun find(view: View, text: String): TextView =
        views(view).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }
            ?: throw AssertionError("No \"$text\" in ${texts(view)}")

    /** Clicks the view showing [text], or its nearest clickable parent (tiles, rows). */
    fun click(view: View, text: String) {
        var v: View = find(view, text)
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle(600)
    }

    fun field(view: View, hint: String): EditText =
        views(view).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    fun signIn(activity: MainActivity, login: String = "adaeze", password: String = "Passw0rd!") {
        waitFor("sign-in page") { shows(root(activity), "Sign in") }
        field(root(activity), "Username, email or phone").setText(login)
        field(root(activity), "Password").setText(password)
        click(root(activity), "Sign in")
    }

    fun signedInHome(): MainActivity = startMain().also {
        signIn(it)
        waitFor("balance") { shows(root(it), "₦25,000.00") }
    }
}
