/*
 * Draws a transaction receipt as a PNG from one JSON wallet record, stores it under the app cache
 * and returns the file with its name. render reads each field with a fallback, wraps the title and
 * reference first to size the bitmap, then paints top to bottom while a running y coordinate moves
 * down the page. It finishes by pruning old receipts and encoding the image. The drawing helpers
 * share one Paint and overwrite its style, color, size, alignment and typeface, so every draw sets
 * everything it depends on.
 */
package com.garnotec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.garnotec.vtu.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

object TeleclaspReceiptRenderer {
    /**
     * file is the written PNG, and displayName is the same string as its file name.
     */
    data class Result(val file: File, val displayName: String)

    private const val WIDTH = 1080
    private val ink = Color.parseColor("#111827")
    private val muted = Color.parseColor("#667085")
    private val faint = Color.parseColor("#E8ECF2")
    private val page = Color.parseColor("#F4F6FA")
    private val orange = Color.parseColor("#FF6418")
    private val green = Color.parseColor("#159765")
    private val greenSoft = Color.parseColor("#EAF8F1")
    private val orangeSoft = Color.parseColor("#FFF1E8")
    private val dark = Color.parseColor("#151A23")

    fun render(context: Context, item: JSONObject): Result {
        val direction = item.optString("direction", "")
        // Direction is compared without regard to case, so anything other than "credit", including
        // a missing value, is drawn as a debit with a minus sign.
        val isCredit = direction.lowercase(Locale.US) == "credit"
        // The amount is read in kobo, and a missing value draws as ₦0.00.
        val amount = item.optLong("amount_kobo", 0L)
        val type = pretty(item.optString("type", "Wallet activity"))
        val title = item.optString("description", "").ifBlank { pretty(item.optString("type", "Wallet activity")) }
        val status = item.optString("status", "").trim().ifBlank { "Unknown" }.replaceFirstChar { it.uppercase() }
        // Status has already had its first letter uppercased, so the match ignores case;
        // "COMPLETED" and "success" both count, and anything else gets the orange style.
        val successful = status.equals("completed", true) || status.equals("successful", true) || status.equals("success", true)
        val reference = item.optString("reference", "").trim()
        val date = friendlyDate(item.optString("created_at", ""))

        val headlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 36f }
        val headlineLines = wrap(title, headlinePaint, 820f)
        val referenceLines = if (reference.isBlank()) emptyList() else {
            headlinePaint.textSize = 27f
            wrap(reference, headlinePaint, 790f)
        }
        // Height grows for each wrapped headline line after the first, for the reference block
        // (8 + 28 + a box of 62 + 39 per line + 45) and for the balance row (79). With three
        // headline lines, two reference lines and a balance it is 1540 + 2·46 + 221 + 79 = 1932.
        val contentHeight = 1540 + (headlineLines.size - 1).coerceAtLeast(0) * 46 +
            (if (referenceLines.isEmpty()) 0 else 143 + referenceLines.size * 39) +
            (if (item.has("balance_after") && !item.isNull("balance_after")) 79 else 0)
        val bitmap = Bitmap.createBitmap(WIDTH, contentHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(page)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // Receipt body.
        rounded(p, canvas, 54f, 54f, 1026f, contentHeight - 54f, 42f, Color.WHITE)
        // The dark header is a rounded card, and the square rectangle below it covers its lower
        // rounded corners so the header meets the white body with a straight edge.
        rounded(p, canvas, 54f, 54f, 1026f, 290f, 42f, dark)
        p.color = dark
        canvas.drawRect(54f, 210f, 1026f, 290f, p)

        // If the resource cannot be decoded, decodeResource yields null and the header is drawn
        // without a logo. The decoded bitmap is recycled right after its single use.
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
        if (logo != null) {
            canvas.drawBitmap(logo, null, RectF(96f, 94f, 180f, 178f), p)
            logo.recycle()
        }
        text(p, canvas, "BILLAM", 205f, 136f, 36f, Color.WHITE, true)
        text(p, canvas, "Official transaction receipt", 205f, 176f, 24f, Color.parseColor("#B8C0CC"))
        text(p, canvas, "NGN", 925f, 142f, 25f, Color.parseColor("#D8DEE8"), true, Paint.Align.RIGHT)

        // The rotation about the page centre is undone by restore, so only the faint watermark is
        // tilted. Because the watermark is drawn before the content, the content paints over it.
        canvas.save()
        canvas.rotate(-25f, WIDTH / 2f, contentHeight / 2f)
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#F1F3F6")
        p.textSize = 126f
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("BILLAM", WIDTH / 2f, contentHeight / 2f, p)
        canvas.restore()

        var y = 360f
        val statusBg = if (successful) greenSoft else orangeSoft
        val statusFg = if (successful) green else orange
        rounded(p, canvas, 404f, y, 676f, y + 66f, 33f, statusBg)
        text(p, canvas, if (successful) "✓  $status" else status, WIDTH / 2f, y + 44f, 26f, statusFg, true, Paint.Align.CENTER)
        y += 145f
        // The debit sign is the Unicode minus character, not an ASCII hyphen.
        text(p, canvas, "${if (isCredit) "+" else "−"}${money(amount)}", WIDTH / 2f, y, 68f, ink, true, Paint.Align.CENTER)
        y += 70f
        headlinePaint.textSize = 32f
        headlineLines.forEach { line -> text(p, canvas, line, WIDTH / 2f, y, 32f, muted, align = Paint.Align.CENTER); y += 44f }
        y += 42f

        p.color = faint; p.strokeWidth = 2f; canvas.drawLine(100f, y, 980f, y, p)
        y += 68f
        text(p, canvas, "TRANSACTION DETAILS", 100f, y, 24f, muted, true)
        y += 65f

        // The row function captures y and advances it. A row with one value moves y by 79: first
        // max(y+59, y+39+20) = y+59, then the divider at y+41, then +20. Each further value adds
        // 39.
        fun row(label: String, vararg values: String, color: Int = ink) {
            text(p, canvas, label, 100f, y, 27f, muted)
            var rowY = y
            values.forEach { value -> text(p, canvas, value, 980f, rowY, 29f, color, true, Paint.Align.RIGHT); rowY += 39f }
            y = maxOf(y + 59f, rowY + 20f)
            p.color = Color.parseColor("#F0F2F5"); p.strokeWidth = 2f; canvas.drawLine(100f, y - 18f, 980f, y - 18f, p)
            y += 20f
        }
        row("Status", status, color = statusFg)
        row("Type", type)
        row("Direction", if (isCredit) "Credit" else "Debit")
        row("Date & time", date)

        if (reference.isNotBlank()) {
            y += 8f
            text(p, canvas, "TRANSACTION REFERENCE", 100f, y, 22f, muted, true)
            y += 28f
            headlinePaint.textSize = 27f
            val lines = wrap(reference, headlinePaint, 790f)
            // A one-line reference gives a box 101 tall. The text is wrapped here at 27 and 790,
            // the same way as for the height above.
            val boxHeight = 62f + lines.size * 39f
            rounded(p, canvas, 100f, y, 980f, y + boxHeight, 22f, Color.parseColor("#F7F8FA"))
            var refY = y + 54f
            lines.forEach { line -> text(p, canvas, line, 135f, refY, 27f, ink, true); refY += 39f }
            y += boxHeight + 45f
        }
        // balance_after is read as a naira amount, not kobo. The row appears only when the key
        // exists and is not JSON null.
        if (item.has("balance_after") && !item.isNull("balance_after")) row("Balance after", nairaValue(item.optDouble("balance_after", 0.0)))

        y += 22f
        rounded(p, canvas, 100f, y, 980f, y + 142f, 25f, Color.parseColor("#F8F9FB"))
        text(p, canvas, "Receipt verification", 135f, y + 47f, 26f, ink, true)
        text(p, canvas, "Keep the transaction reference when contacting Billam Support.", 135f, y + 88f, 23f, muted)
        text(p, canvas, "This receipt reflects Billam's server-authoritative wallet record.", 135f, y + 119f, 21f, muted)

        y += 205f
        text(p, canvas, "SECURED BY BILLAM", WIDTH / 2f, y, 22f, orange, true, Paint.Align.CENTER)
        text(p, canvas, "Digital transaction receipt", WIDTH / 2f, y + 37f, 21f, muted, align = Paint.Align.CENTER)

        val directory = File(context.cacheDir, "receipts")
        // The bitmap is recycled before throwing, so a storage failure does not keep the large
        // pixel buffer around.
        if (!directory.exists() && !directory.mkdirs()) {
            bitmap.recycle()
            throw IllegalStateException("Unable to prepare receipt storage")
        }
        // On every render, files in the receipts folder older than 24 hours are deleted. A failed
        // delete is ignored.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) runCatching { file.delete() }
        }

        // Only letters, digits, underscore and hyphen are kept, up to 48 characters. A repeated
        // reference overwrites the earlier file, and a reference with nothing left falls back to a
        // timestamp name.
        val safeReference = reference.replace(Regex("[^A-Za-z0-9_-]"), "").take(48)
        val fileName = "Billam-Receipt-${safeReference.ifBlank { System.currentTimeMillis().toString() }}.png"
        val outputFile = File(directory, fileName)
        FileOutputStream(outputFile).use { output ->
            val ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            if (!ok) throw IllegalStateException("Unable to encode receipt")
        }
        bitmap.recycle()
        return Result(outputFile, fileName)
    }

    private fun rounded(paint: Paint, canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int) {
        paint.color = color; paint.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }

    private fun text(paint: Paint, canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) {
        paint.style = Paint.Style.FILL; paint.color = color; paint.textSize = size; paint.textAlign = align
        // The typeface is set on every call because the shared Paint may still carry bold from an
        // earlier draw.
        paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText(value, x, y, paint)
    }

    /**
     * For example, 150050 kobo becomes 1500.50 and formats as ₦1,500.50, with US grouping and
     * exactly two decimals.
     */
    private fun money(kobo: Long): String = "₦" + NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(kobo / 100.0)
    private fun nairaValue(value: Double): String = "₦" + NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(value)
    /**
     * For example, "airtime_purchase" becomes "Airtime Purchase", and runs of whitespace collapse
     * to one space.
     */
    private fun pretty(raw: String): String = raw.replace("_", " ").trim().split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

    private fun friendlyDate(raw: String): String {
        if (raw.isBlank()) return "—"
        return runCatching {
            // Input must start with the "yyyy-MM-dd HH:mm:ss" pattern. A parse failure throws,
            // which runCatching turns into the raw text, so the receipt shows the server string
            // unchanged.
            val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw) ?: return raw
            SimpleDateFormat("d MMM yyyy • h:mm a", Locale.US).format(parsed)
        }.getOrDefault(raw)
    }

    private fun wrap(value: String, paint: Paint, maxWidth: Float): List<String> {
        // Blank input becomes one em-dash line, so callers always get at least one line.
        if (value.isBlank()) return listOf("—")
        val words = value.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>(); var current = ""
        for (word in words) {
            val next = if (current.isBlank()) word else "$current $word"
            // Words are added greedily while the joined line still fits maxWidth.
            if (paint.measureText(next) <= maxWidth) current = next else {
                if (current.isNotBlank()) lines.add(current)
                // A single word wider than maxWidth is split character by character. Its last
                // piece becomes the current line, so following words can still join it.
                if (paint.measureText(word) > maxWidth) {
                    var chunk = ""
                    for (char in word) { val candidate = chunk + char; if (paint.measureText(candidate) > maxWidth) { if (chunk.isNotBlank()) lines.add(chunk); chunk = char.toString() } else chunk = candidate }
                    current = chunk
                } else current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines.ifEmpty { listOf("—") }
    }
}
