/*
 * Tests the app lock. It checks that the lock can be turned on from Security, that it covers home
 * after more than a minute in the background until biometrics succeed, and that it cannot be
 * turned on without device authentication. The first test keeps the activity controller so it can
 * drive pause, stop, restart and resume itself.
 */
package com.garnotec.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.widget.Switch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class AppLockTest : AppTestBase() {
    @Test
    fun appLockCoversHomeAfterAMinuteAwayUntilUnlocked() {
        val app = RuntimeEnvironment.getApplication()
        // A secure device is needed for App Lock to turn on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        signIn(main)
        waitFor("home") { shows(root(main), "₦25,000.00") }
        click(root(main), "☰")
        click(dialogRoot(), "Security")
        find(root(main), "App Lock").performClick()
        // The switch persists the setting, as TeleclaspSecurity reads it back.
        assertTrue(TeleclaspSecurity.isEnabled(main))
        click(root(main), "‹")
        waitFor("home") { shows(root(main), "Wallet balance") }
        // Stopping records the time the app went to the background in the preferences read below.
        controller.pause().stop()
        // The lock reads the wall clock, which idling does not move: date the background back 61 s.
        val lock = app.getSharedPreferences("teleclasp_security", Context.MODE_PRIVATE)
        // 61 s is just over the one-minute grace, and commit writes it before the restart reads
        // it.
        lock.edit().putLong("background_at", lock.getLong("background_at", 0) - 61_000).commit()
        controller.restart().resume()
        assertTrue(shows(root(main), "Billam is locked"))
        assertFalse(shows(root(main), "Wallet balance"))
        // Cancelling the prompt keeps the lock up and shows the error; Unlock starts a new prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by you")
        idle()
        assertTrue(shows(root(main), "Cancelled by you"))
        assertFalse(shows(root(main), "Wallet balance"))
        click(root(main), "Unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(shows(root(main), "Billam is locked"))
        assertTrue(shows(root(main), "Wallet balance"))
    }

    @Test
    fun withoutAScreenLockAppLockCannotBeEnabled() {
        val home = signedInHome()
        // Authentication is turned off only after home is reached, and then Security is opened
        // directly through the open_security extra.
        Shadow.extract<ShadowBiometricManager>(home.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val main = startMain(Intent(home, MainActivity::class.java).putExtra("open_security", true))
        assertTrue(shows(root(main), "Set up screen lock or biometrics in Android Settings"))
        val switch = find(root(main), "App Lock")
        // The switch is both disabled and unchecked.
        assertFalse(switch.isEnabled)
        assertFalse((switch as Switch).isChecked)
    }
}
