/*
 * Checks a fixed HTTPS release manifest for a higher version code and, if one is found, shows a
 * dialog whose confirm button downloads the APK on a background thread. The download is hashed
 * with SHA-256 as it is written, and the verified file is handed to the system installer through a
 * content URI. check runs fetchRelease and installedVersionCode off the UI thread and then posts
 * showUpdateDialog; download later posts install back to the UI thread. When the app may not yet
 * request package installs, install opens the unknown-sources settings screen and records a
 * pending flag in memory and in SharedPreferences. resumePendingInstall reads that flag to
 * relaunch the installer, and the checking flag lets only one check run at a time.
 */
package com.garnotec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sideload update checker.
 *
 *   - Never installs automatically; Android's package installer confirms updates.
 *   - Downloads only HTTPS APKs from [EXPECTED_HOST], verifies SHA-256, then
 *     exposes the APK through the app's FileProvider (never via file://).
 *   - Store-installed copies do not attempt an APK install.
 *
 * Release manifest contract:
 *   { "version_code": 11, "version_name": "1.1",
 *     "mandatory": false, "apk_url": "https://<expected host>/.../update.apk",
 *     "sha256": "64 hex characters",
 *     "release_notes": ["...", "..."] }
 */
object UpdateManager {

    /**
     * The manifest location fetched by fetchRelease; it goes through openHttps, so it must itself
     * pass the scheme and host check.
     */
    private const val RELEASE_URL =
        "https://updates.example/downloads/app/release.json"

    /**
     * Compared case-insensitively with the parsed host of both the manifest URL and the APK URL;
     * any other host makes the fetch or download throw.
     */
    private const val EXPECTED_HOST = "updates.example"

    /**
     * install builds the content URI it passes to the installer from this authority and the fixed
     * APK file name.
     */
    private const val AUTHORITY = "com.garnotec.app.fileprovider"

    /** SharedPreferences file + flag that guards the unknown-sources install flow across the
     * Settings round-trip. */
    private const val UPDATE_PREFS = "teleclasp_update_state"
    /**
     * Set by install when the permission is missing and removed by resumePendingInstall, so the
     * pending state survives the app process ending during the Settings detour.
     */
    private const val KEY_PENDING_INSTALL = "pending_verified_install"
    /**
     * In-memory copy of the pending flag; resumePendingInstall treats either this or the stored
     * preference as pending.
     */
    @Volatile private var awaitingInstallPermission = false

    /**
     * check claims this with compareAndSet and the worker thread releases it in finally, so a call
     * made while a check is in flight returns at once.
     */
    private val checking = AtomicBoolean(false)

    /**
     * fetchRelease builds this only after versionCode is positive, apkUrl has passed the host
     * check and sha256 is 64 lowercase hex characters.
     */
    data class Release(
        val versionCode: Long,
        val versionName: String,
        val mandatory: Boolean,
        val apkUrl: String,
        val sha256: String,
        val releaseNotes: List<String>
    )

    // ── store-install detection ────────────────────────────────────────────

    /** Packages that count as "sideload" installers — any other non-blank installer is a store. */
    private val SIDELOAD_INSTALLERS = setOf(
        "com.google.android.packageinstaller", // stock installer after APK open
        "com.android.packageinstaller",
        "com.samsung.android.packageinstaller",
        "com.miui.packageinstaller",
        "com.android.shell",                   // adb install
        "com.google.android.documentsui",      // Files app
        "com.android.documentsui",
        "com.google.android.apps.nbu.files",   // "Files by Google"
        "com.sec.android.app.myfiles",
        "com.mi.android.globalFileexplorer",
        "com.android.chrome",                  // downloaded in browser, installed via intent
        "org.mozilla.firefox",
        "com.termux"
    )

    /** True when updates are delivered by a store, so we must NOT trigger a
     * sideload/self-update flow. */
    fun isStoreInstall(context: Context): Boolean {
        // Any exception from the installer lookup is treated as not a store install, so the
        // sideload flow stays available.
        return try {
            val installer = context.packageManager
                .getInstallerPackageName(context.packageName)
            // A null or blank installer name counts as sideloaded; only a non-blank name outside
            // SIDELOAD_INSTALLERS makes this true.
            !installer.isNullOrBlank() && installer !in SIDELOAD_INSTALLERS
        } catch (_: Exception) {
            false
        }
    }

    // ── check ──────────────────────────────────────────────────────────────

    /**
     * Check for an update. [silent] = true suppresses the toasts for store installs,
     * "up to date" and errors.
     */
    fun check(activity: Activity, silent: Boolean = true) {
        if (isStoreInstall(activity)) {
            if (!silent) {
                Toast.makeText(
                    activity,
                    "Updates for this install come from your app store.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        // A concurrent call drops out here without any toast, even when silent is false.
        if (!checking.compareAndSet(false, true)) return

        // Network and package lookups run on a plain background thread, and every UI effect is
        // posted back with runOnUiThread.
        Thread {
            try {
                val release = fetchRelease()
                val current = installedVersionCode(activity)
                // Strictly greater, so equal codes count as up to date: with 10 installed, a
                // manifest code of 11 shows the dialog, while 10 shows the up-to-date toast only
                // when not silent.
                if (release.versionCode > current) {
                    activity.runOnUiThread { showUpdateDialog(activity, release) }
                } else if (!silent) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Billam is up to date.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                // Every failure lands here, including a manifest rejected by fetchRelease's
                // validation, and a silent check reports nothing.
                if (!silent) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Could not check for updates.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } finally {
                // Released in finally so a failed check cannot block later ones; the dialog is
                // only posted, so the flag clears before the user answers it.
                checking.set(false)
            }
        }.start()
    }

    /**
     * Throws IllegalStateException for a non-2xx status, a non-positive version code, an APK URL
     * failing the host check or a malformed hash; the optional fields fall back to defaults.
     */
    private fun fetchRelease(): Release {
        val conn = openHttps(RELEASE_URL)
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request, and any status outside 200 to 299 aborts the
            // check.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("Release HTTP ${conn.responseCode}")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            // A missing or non-numeric version_code becomes 0, which the next line rejects.
            val code = j.optLong("version_code", 0L)
            if (code <= 0) throw IllegalStateException("Invalid release version")
            // Without a version_name the code's text is used, e.g. "11" for version code 11.
            val name = j.optString("version_name", code.toString())
            val apkUrl = j.optString("apk_url", "")
            // Checked here at parse time and again by openHttps when download opens the URL.
            validateTeleclaspUrl(apkUrl)
            // Lowercased before the pattern check so uppercase hex in the manifest still equals
            // the lowercase digest download computes.
            val sha256 = j.optString("sha256", "").lowercase()
            if (!sha256.matches(Regex("^[0-9a-f]{64}$"))) {
                throw IllegalStateException("Invalid release hash")
            }
            val notes = mutableListOf<String>()
            // A missing or non-array release_notes leaves the list empty, and entries that are
            // blank after trimming are dropped.
            val arr: JSONArray? = j.optJSONArray("release_notes")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i).trim()
                    if (n.isNotEmpty()) notes.add(n)
                }
            }
            val mandatory = j.optBoolean("mandatory", false)
            return Release(code, name, mandatory, apkUrl, sha256, notes)
        } finally {
            // Disconnects whether parsing succeeded or threw.
            conn.disconnect()
        }
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(activity: Activity): Long {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28 the long version code is read; earlier releases only offer the int
        // versionCode, widened here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            pi.versionCode.toLong()
        }
    }

    private fun showUpdateDialog(activity: Activity, release: Release) {
        // The dialog is posted from a background thread and may arrive after the activity has
        // closed, so it is skipped then.
        if (activity.isFinishing || activity.isDestroyed) return
        val sb = StringBuilder()
        sb.append("Billam ").append(release.versionName).append(" is available.")
        if (release.releaseNotes.isNotEmpty()) {
            sb.append("\n\nWhat's new:\n")
            for (note in release.releaseNotes) sb.append("• ").append(note).append('\n')
        }
        sb.append("\nThe update will be downloaded securely from Billam and verified ")
            .append("before Android opens the installer.")

        val builder = AlertDialog.Builder(activity)
            .setTitle(if (release.mandatory) "Update required" else "Update available")
            .setMessage(sb.toString())
            .setPositiveButton("Update now") { _, _ -> download(activity, release) }
        // A mandatory release gets no Later button and is not cancelable, so back presses and
        // outside taps cannot dismiss it.
        if (!release.mandatory) {
            builder.setNegativeButton("Later", null)
        }
        builder.setCancelable(!release.mandatory).show()
    }

    // ── download + install ─────────────────────────────────────────────────

    private fun download(activity: Activity, release: Release) {
        // Shown on the calling UI thread before the worker starts.
        Toast.makeText(activity, "Downloading Billam update…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val dir = File(activity.cacheDir, "updates")
                if (!dir.exists() && !dir.mkdirs()) {
                    throw IllegalStateException("Cannot create update directory")
                }
                // Bytes go to the .part file first, and only a file whose hash matches is moved to
                // the final name that install and resumePendingInstall look for.
                val out = File(dir, "TeleClasp-update.apk.part")
                val verified = File(dir, "TeleClasp-update.apk")
                // Leftovers from an earlier attempt are removed first, so a previously verified
                // APK is not reused if this download fails.
                out.delete(); verified.delete()
                val conn = openHttps(release.apkUrl)
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    conn.requestMethod = "GET"
                    // Redirects are not followed, so a 3xx response fails the 2xx check instead of
                    // fetching from a host that validateTeleclaspUrl never saw.
                    conn.instanceFollowRedirects = false
                    if (conn.responseCode !in 200..299) {
                        throw IllegalStateException("APK HTTP ${conn.responseCode}")
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    // The digest is fed exactly the bytes written to the file, so it describes the
                    // file on disk.
                    conn.inputStream.buffered().use { input ->
                        FileOutputStream(out).use { stream ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                digest.update(buffer, 0, n)
                                stream.write(buffer, 0, n)
                            }
                            // Forces the written data to storage before the file is renamed and
                            // read by the installer.
                            stream.fd.sync()
                        }
                    }
                    // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64
                    // characters, the same form fetchRelease enforces for release.sha256.
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    if (actual != release.sha256) {
                        out.delete()
                        throw IllegalStateException("Update checksum mismatch")
                    }
                    // If the rename fails, the file is copied to the final name and the .part file
                    // is deleted.
                    if (!out.renameTo(verified)) {
                        out.copyTo(verified, overwrite = true)
                        out.delete()
                    }
                } finally {
                    conn.disconnect()
                }
                // install starts activities and shows toasts, so it is posted back to the UI
                // thread.
                activity.runOnUiThread { install(activity) }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Update failed. Please try again.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Re-launch the installer if it was interrupted by the unknown-sources detour and the user
     * has now returned to the app. No-op if no update was pending or the package install
     * permission is still denied.
     */
    fun resumePendingInstall(activity: Activity) {
        val prefs = activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
        val pending = awaitingInstallPermission ||
            prefs.getBoolean(KEY_PENDING_INSTALL, false)
        if (!pending) return
        // While the permission is still denied, the pending flag is left set so a later call can
        // retry.
        if (!activity.packageManager.canRequestPackageInstalls()) return
        // The verified APK must still be on disk; otherwise just clear the pending state.
        val f = File(File(activity.cacheDir, "updates"), "TeleClasp-update.apk")
        // With no verified APK on disk there is nothing to install, so the pending state is
        // cleared and nothing else happens.
        if (!f.isFile) {
            awaitingInstallPermission = false
            prefs.edit().remove(KEY_PENDING_INSTALL).apply()
            return
        }
        // Cleared before calling install, which sets it again if the permission has been withdrawn
        // in the meantime.
        awaitingInstallPermission = false
        prefs.edit().remove(KEY_PENDING_INSTALL).apply()
        install(activity)
    }

    private fun install(activity: Activity) {
        // Without the permission, the pending flag is stored in memory and in preferences, the
        // settings screen is opened and the method returns; the installer is launched later only
        // through resumePendingInstall or a new check.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Remember the pending install across the Settings round-trip.
            awaitingInstallPermission = true
            activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)
            )
            Toast.makeText(
                activity,
                "Allow Billam to install updates, then return to the app and check again.",
                Toast.LENGTH_LONG
            ).show()
            activity.startActivity(settings)
            return
        }
        awaitingInstallPermission = false

        // The URI path is the same fixed file name that download writes the verified APK under.
        val uri = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/TeleClasp-update.apk"
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and the new-task flag starts
            // it in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    /**
     * Every connection goes through the scheme and host check before it is opened.
     */
    private fun openHttps(rawUrl: String): HttpURLConnection {
        validateTeleclaspUrl(rawUrl)
        return URL(rawUrl).openConnection() as HttpURLConnection
    }

    private fun validateTeleclaspUrl(rawUrl: String) {
        val uri = Uri.parse(rawUrl)
        if (uri.scheme != "https" || !uri.host.equals(EXPECTED_HOST, ignoreCase = true)) {
            throw IllegalStateException("Untrusted update URL")
        }
    }
}
