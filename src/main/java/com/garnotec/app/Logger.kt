package com.garnotec.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent app log in filesDir/teleclasp_log.txt: one "yyyy-MM-dd HH:mm:ss message" line per
 * call, oldest first, capped at the last 200 lines. Thread-safe and never throws.
 */
object Logger {
    private const val FILE_NAME = "teleclasp_log.txt"
    private const val MAX_LINES = 200

    @Synchronized
    fun log(context: Context, message: String) {
        try {
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            // Keep each entry on one line.
            val line = "$stamp ${message.replace(Regex("[\\r\\n]+"), " ")}"
            val file = file(context)
            val lines = read(file) + line
            file.writeText(lines.takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
        } catch (_: Throwable) {
            // Logging must never break the caller (it is used inside catch blocks).
        }
    }

    @Synchronized
    fun getLog(context: Context): String =
        try { read(file(context)).joinToString("\n") } catch (_: Throwable) { "" }

    private fun file(context: Context) = File((context.applicationContext ?: context).filesDir, FILE_NAME)

    private fun read(file: File): List<String> =
        if (file.exists()) file.readLines().filter { it.isNotEmpty() } else emptyList()
}
