package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher, not a test: starts the backend stand-in, points the app at it,
 * starts MainActivity, signs in with -Dlogin/-Dpassword, opens -Ddestination (a push destination
 * name) or -Ddrawer (a drawer entry's label), prints the texts on screen and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTestBase() {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        waitFor("start") { shows(root(main), "Welcome back") || shows(root(main), "Services") }
        val login = System.getProperty("login").orEmpty()
        if (login.isNotBlank()) {
            signIn(main, login, System.getProperty("password").orEmpty())
            waitFor("home or an error") { shows(root(main), "Wallet balance") || shows(root(main), "Welcome back") }
        }
        val destination = System.getProperty("destination").orEmpty()
        val drawer = System.getProperty("drawer").orEmpty()
        if (destination.isNotBlank()) {
            main.startActivity(Intent(main, MainActivity::class.java).putExtra("notification_destination", destination))
        }
        if (drawer.isNotBlank()) {
            click(root(main), "☰")
            click(dialogRoot(), drawer)
        }
        var shown: Activity = main
        // Home is taken once its balance is in, before the banner popup and growth cards that follow.
        val home = destination.isBlank() && drawer.isBlank()
        var steps = 0
        while (steps++ < 40 && !(home && shows(root(main), "Wallet balance"))) {
            idle(50)
            Thread.sleep(25)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { next ->
                shown = if (next.component?.className == MainActivity::class.java.name) {
                    main.also { controller.newIntent(next) }
                } else {
                    Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                }
            }
        }
        println("== ${shown.javaClass.simpleName} ==")
        texts(root(shown)).filter { it.isNotBlank() }.forEach { println(it) }
        val view = root(shown)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
