/*
 * Drives MainActivity under Robolectric to check navigation, pairing each drawer label with a
 * predicate that recognises its destination, either by text inside the activity's root view or by
 * the next activity it started, read through its shadow. The first test opens the drawer for each
 * label in map order and clicks the entry. The second test delivers intents carrying a destination
 * extra to the same activity and looks up the drawer predicates by label, so a push destination
 * passes only if it reaches the same screen as its drawer entry. leaveHome runs before every
 * check.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Every drawer entry and every push destination opens its screen; two names for one thing open one screen. */
class WholeAppTest : AppTestBase() {
    private fun text(value: String): (MainActivity) -> Boolean = { shows(root(it), value) }

    /**
     * peekNextStartedActivity leaves the intent queued and gives null when nothing was started, so
     * the comparison is then false.
     */
    private fun starts(screen: Class<out Activity>): (MainActivity) -> Boolean =
        { shadowOf(it).peekNextStartedActivity()?.component?.className == screen.name }

    /**
     * Passes whenever the next started intent has the chooser action, whatever it targets.
     */
    private val chooser: (MainActivity) -> Boolean = { shadowOf(it).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }

    // Drawer label → what it shows, in the drawer's order; Sign out comes last.
    private val screens = linkedMapOf(
        "Home" to text("Services"), "Wallet" to starts(WalletActivity::class.java),
        "Add Money" to starts(AddMoneyActivity::class.java), "Bank Transfer" to starts(BankTransferActivity::class.java),
        "Transactions" to starts(WalletActivity::class.java), "Airtime" to text("Buy Airtime"), "Data" to text("Buy Data"),
        "Electricity" to text("Pay for prepaid and postpaid meters"), "TV & Cable" to text("Renew your decoder subscription"),
        "Fund Betting Account" to text("Fund Betting Account"), "Travel eSIM" to starts(EsimActivity::class.java),
        "Recharge PIN" to text("Create ready-to-print recharge cards"), "Education" to text("Exam PINs and result services."), "Airtime to Cash" to text("Airtime to Cash"),
        "Billam Jara" to text("Subscriptions and vouchers from your wallet"), "Ask Oga" to text("A friend pays your airtime or data"),
        "Auto-renew" to text("Auto-renew"), "Invoices" to text("Invoices"), "Profile" to starts(ProfileActivity::class.java),
        "Invite & Earn" to chooser, "Security" to text("App Lock"), "Preferences" to text("Check for updates"),
        "Help & Support" to starts(SupportActivity::class.java), "Sign out" to text("Welcome back")
    )

    /**
     * Swaps the content for a blank View and empties the started-activity queue, so neither text
     * left on screen nor an activity started by an earlier step can satisfy the next predicate.
     */
    private fun leaveHome(main: MainActivity) {
        main.showScreen(View(main))
        shadowOf(main).clearNextStartedActivities()
    }

    @Test
    fun eachDrawerEntryOpensItsScreen() {
        val main = signedInHome()
        // linkedMapOf keeps insertion order, so Sign out runs after every other entry on this one
        // signed-in activity.
        screens.forEach { (label, shown) ->
            main.showHome()
            click(root(main), "☰")
            // Runs after the drawer opens but before the entry is clicked, so even the Home entry
            // must redraw its own screen to pass.
            leaveHome(main)
            click(dialogRoot(), label)
            waitFor(label) { shown(main) }
        }
    }

    @Test
    fun eachPushDestinationOpensTheScreenOfItsDrawerEntry() {
        // The controller lets newIntent hand each intent to this same running activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        signIn(main)
        waitFor("home") { shows(root(main), "Wallet balance") }
        // getValue below throws if a label here is missing from screens, which fails the test;
        // "wallet" and "activity" both expect WalletActivity.
        val destinations = linkedMapOf(
            "home" to "Home", "wallet" to "Wallet", "activity" to "Transactions", "airtime" to "Airtime", "data" to "Data",
            "power" to "Electricity", "cable" to "TV & Cable", "betting" to "Fund Betting Account",
            "bank_transfer" to "Bank Transfer", "recharge_pin" to "Recharge PIN", "education" to "Education",
            "esim" to "Travel eSIM", "airtime_cash" to "Airtime to Cash", "add_money" to "Add Money",
            "invite" to "Invite & Earn", "support" to "Help & Support", "security" to "Security"
        )
        destinations.forEach { (destination, label) ->
            leaveHome(main)
            controller.newIntent(Intent(main, MainActivity::class.java).putExtra("notification_destination", destination))
            waitFor(destination) { screens.getValue(label)(main) }
        }
        leaveHome(main)
        // Checked once, with no waitFor, so Security must be showing as soon as newIntent returns.
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("open_security", true))
        assertTrue(screens.getValue("Security")(main))
    }
}
