package com.garnotec.app

import android.app.Application
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class GarnoTecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Install the link gateway before anything else, including Firebase init.
        BillamEdge.install(this)
        val prefs = getSharedPreferences("garnotec_prefs", MODE_PRIVATE)
        // A Firebase init failure is logged and does not stop startup.
        try {
            FirebaseInitHelper.init(applicationContext)
        } catch (error: Throwable) {
            Log.w("TeleclaspApp", "Firebase initialization failed", error)
        }
        // Global crash capture: every uncaught crash is recorded to shared prefs and a file.
        // Crashes on background threads originating from Firebase/GMS are recorded and swallowed;
        // anything else kills the process immediately.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val text = StringWriter().also { ex.printStackTrace(PrintWriter(it)) }.toString()
                // commit, not apply, so the write finishes before the process dies.
                prefs.edit().putString("last_crash", text).commit()
                File(filesDir, "teleclasp_crash.txt").writeText(text)
            } catch (_: Throwable) { /* never let the crash logger itself crash */ }
            // A push crash must be off the main thread with a Firebase or GMS frame anywhere in
            // its stack. Only that thread ends.
            val fromPush = thread != Looper.getMainLooper().thread && ex.stackTrace.any {
                it.className.startsWith("com.google.firebase") || it.className.startsWith("com.google.android.gms")
            }
            if (fromPush) {
                // Message capped at 160 characters. Each push crash overwrites the previous
                // record.
                prefs.edit().putString("push_crash", "${ex.javaClass.simpleName}: ${ex.message.orEmpty().take(160)}").commit()
            } else {
                // Any other crash: kill the process right away instead of handing it to the default handler.
                android.os.Process.killProcess(android.os.Process.myPid())
                // Reached only if killProcess returns.
                kotlin.system.exitProcess(1)
            }
        }
    }
}
