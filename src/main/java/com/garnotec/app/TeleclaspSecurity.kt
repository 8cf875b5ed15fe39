/*
 * Locks the app behind Android screen-lock or biometric authentication and relocks it once the app
 * has stayed in the background too long. Persistent state lives in one private SharedPreferences
 * file: an enabled flag and a background timestamp. The unlocked and authenticating flags exist
 * only in memory, so a new process starts locked. Callers record backgrounding with
 * markBackground, ask requiresUnlock on return, then call authenticate, which chooses a
 * BiometricPrompt path by API level or falls back to the confirm-device-credential screen. That
 * last path completes only when the host activity passes its result to handleActivityResult.
 */
package com.garnotec.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi

object TeleclaspSecurity {
    private const val PREFS = "teleclasp_security"
    private const val KEY_ENABLED = "app_lock_enabled"
    private const val KEY_BACKGROUND_AT = "background_at"
    /**
     * The host activity must forward results with this request code, because handleActivityResult
     * ignores every other code.
     */
    const val REQUEST_DEVICE_CREDENTIAL = 9107
    /**
     * Relock threshold of one minute in the background.
     */
    private const val LOCK_AFTER_MS = 60_000L

    /**
     * Starts false, so with the lock enabled the first requiresUnlock in a process returns true.
     */
    @Volatile private var unlocked = false
    /**
     * Blocks a second prompt while one is open; each path that ends an attempt clears it.
     */
    @Volatile internal var authenticating = false

    enum class Capability {
        BIOMETRIC_AND_CREDENTIAL,
        BIOMETRIC,
        DEVICE_CREDENTIAL,
        UNAVAILABLE,
    }

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
        // Counts as unlocked after enabling or disabling, so turning the lock on does not prompt
        // straight away.
        unlocked = true
    }

    fun markBackground(context: Context) {
        // Stamps the time only while the lock is enabled; otherwise the stored value is left
        // untouched.
        if (!isEnabled(context)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_BACKGROUND_AT, System.currentTimeMillis()).apply()
    }

    fun requiresUnlock(context: Context): Boolean {
        if (!isEnabled(context)) return false
        if (!unlocked) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A value of 0 means markAuthenticated cleared it or no background time was ever recorded,
        // and it never triggers a relock.
        val backgroundAt = prefs.getLong(KEY_BACKGROUND_AT, 0L)
        // Relock once the app has been in the background for at least LOCK_AFTER_MS.
        if (backgroundAt > 0 && System.currentTimeMillis() - backgroundAt >= LOCK_AFTER_MS) {
            // Left in the background at 10_000 and returning at 70_000 gives 60_000 ≥ 60_000, so
            // the app locks. It stays locked until markAuthenticated runs again.
            unlocked = false
        }
        return !unlocked
    }

    /**
     * Any exception while fetching the keyguard counts as not secure.
     */
    fun deviceSecure(context: Context): Boolean = try {
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    } catch (_: Throwable) {
        false
    }

    fun biometricAvailable(context: Context): Boolean {
        // Below P this reports false. On R and later it asks for strong biometrics only; on older
        // versions it uses the deprecated no-argument check. A null manager or any exception also
        // gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val manager = context.getSystemService(BiometricManager::class.java) ?: return false
            val result =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                } else {
                    @Suppress("DEPRECATION")
                    manager.canAuthenticate()
                }
            result == BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Throwable) {
            false
        }
    }

    fun capability(context: Context): Capability {
        val biometric = biometricAvailable(context)
        val secure = deviceSecure(context)
        // For example, biometrics with no screen lock maps to BIOMETRIC, and a PIN with no
        // biometrics maps to DEVICE_CREDENTIAL.
        return when {
            biometric && secure -> Capability.BIOMETRIC_AND_CREDENTIAL
            biometric -> Capability.BIOMETRIC
            secure -> Capability.DEVICE_CREDENTIAL
            else -> Capability.UNAVAILABLE
        }
    }

    fun capabilityLabel(context: Context): String = when (capability(context)) {
        Capability.BIOMETRIC_AND_CREDENTIAL ->
            "Fingerprint / secure face and device security available"
        Capability.BIOMETRIC -> "Fingerprint / secure face available"
        Capability.DEVICE_CREDENTIAL -> "Android PIN, pattern or password available"
        Capability.UNAVAILABLE -> "Set up screen lock or biometrics in Android Settings"
    }

    /**
     * The lock can be enabled when at least one method is usable.
     */
    fun canEnable(context: Context): Boolean = capability(context) != Capability.UNAVAILABLE

    fun authenticateSensitiveAction(
        activity: Activity,
        actionName: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        authenticate(
            activity,
            title = "Confirm $actionName",
            subtitle = "Use fingerprint, secure face or device security",
            onSuccess = onSuccess,
            onFailure = onFailure,
        )
    }

    fun authenticate(
        activity: Activity,
        title: String = "Unlock Billam",
        subtitle: String = "Confirm your identity",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // Returns with neither callback called while another attempt is in progress.
        if (authenticating) return
        val available = capability(activity)
        if (available == Capability.UNAVAILABLE) {
            onFailure("Set up a secure screen lock or biometric authentication first.")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            authenticateModern(activity, title, subtitle, onSuccess, onFailure)
            return
        }

        // On P and Q this path is taken when biometrics are enrolled. Otherwise the credential
        // screen opens without onSuccess, and a successful unlock is recorded later through
        // handleActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && biometricAvailable(activity)) {
            authenticateBiometricLegacy(activity, title, subtitle, onSuccess, onFailure)
            return
        }

        authenticateDeviceCredential(activity, title, subtitle, onFailure)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun authenticateModern(
        activity: Activity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // One prompt accepts either strong biometrics or the device credential. If building or
        // showing it throws, the code falls back to the credential screen, or reports the error
        // when the device has no secure lock.
        authenticating = true
        try {
            val executor = activity.mainExecutor
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription("Protected by Android secure authentication")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                        or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
            prompt.authenticate(
                CancellationSignal(),
                executor,
                callback(activity, onSuccess, onFailure),
            )
        } catch (error: Throwable) {
            authenticating = false
            if (deviceSecure(activity)) authenticateDeviceCredential(activity, title, subtitle, onFailure)
            else onFailure(error.localizedMessage ?: "Authentication unavailable")
        }
    }

    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.P)
    private fun authenticateBiometricLegacy(
        activity: Activity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        authenticating = true
        try {
            val executor = activity.mainExecutor
            // This builder offers no credential option, so the negative button switches to the
            // credential screen. The flag is cleared first so it does not stay set if that screen
            // cannot open.
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription("Protected by Android biometric authentication")
                .setNegativeButton(
                    "Use device security",
                    executor,
                    { _, _ ->
                        authenticating = false
                        authenticateDeviceCredential(activity, title, subtitle, onFailure)
                    },
                )
                .build()
            prompt.authenticate(
                CancellationSignal(),
                executor,
                callback(activity, onSuccess, onFailure),
            )
        } catch (error: Throwable) {
            authenticating = false
            if (deviceSecure(activity)) authenticateDeviceCredential(activity, title, subtitle, onFailure)
            else onFailure(error.localizedMessage ?: "Biometric authentication unavailable")
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun callback(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ): BiometricPrompt.AuthenticationCallback =
        object : BiometricPrompt.AuthenticationCallback() {
            // Clears the flag and records the unlock before running onSuccess, so the caller
            // already sees the app as unlocked.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                authenticating = false
                markAuthenticated(activity)
                onSuccess()
            }

            // Errors end the attempt, and this includes the user cancelling the prompt. The system
            // message is passed on unchanged.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                authenticating = false
                onFailure(errString.toString())
            }

            // A single failed match keeps the prompt open for another try, so the flag stays set.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        }

    /**
     * Takes no success callback. The outcome arrives through the activity result and is handled in
     * handleActivityResult.
     */
    private fun authenticateDeviceCredential(
        activity: Activity,
        title: String,
        subtitle: String,
        onFailure: (String) -> Unit,
    ) {
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguard.isDeviceSecure) {
            onFailure("Android device security is not configured.")
            return
        }
        val intent: Intent? = keyguard.createConfirmDeviceCredentialIntent(title, subtitle)
        if (intent == null) {
            onFailure("Device credential authentication is unavailable.")
            return
        }
        // Set only after both checks pass, so an early failure never leaves the flag set.
        authenticating = true
        try {
            activity.startActivityForResult(intent, REQUEST_DEVICE_CREDENTIAL)
        } catch (error: Throwable) {
            authenticating = false
            onFailure(error.localizedMessage ?: "Unable to open Android security")
        }
    }

    /**
     * Returns true for its own request code whatever the outcome, which tells the caller the
     * result was consumed. A cancel or failure only clears the flag and leaves the app locked.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, context: Context): Boolean {
        if (requestCode != REQUEST_DEVICE_CREDENTIAL) return false
        authenticating = false
        if (wasCredentialSuccessful(resultCode)) {
            markAuthenticated(context)
        }
        return true
    }

    /**
     * Resets the background time to 0 so an old timestamp cannot relock the app on the next
     * requiresUnlock.
     */
    internal fun markAuthenticated(context: Context) {
        unlocked = true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_BACKGROUND_AT, 0L)
            .apply()
    }

    /**
     * Any result code other than RESULT_OK, including a cancel, counts as failure.
     */
    fun wasCredentialSuccessful(resultCode: Int): Boolean =
        resultCode == Activity.RESULT_OK
}
