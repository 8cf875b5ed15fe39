// Test stand-ins for Android printing, which Robolectric lacks. PrintManager.print hands its adapter to
// the test instead of a print service; PdfDocument writes a real PDF of what each page's canvas drew
// (Robolectric records text and rectangles; bitmaps are not recorded and are left out).
package com.garnotec.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowTypeface
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Replaces PrintManager.print: the adapter is kept in the companion field for the test to drive,
 * and null is returned, so no print job exists.
 */
@Implements(PrintManager::class)
class PrintManagerStandIn {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        adapter = documentAdapter
        return null
    }

    companion object {
        /** The adapter of the latest print call. */
        var adapter: PrintDocumentAdapter? = null
    }
}

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject lateinit var real: PdfDocument
    /**
     * Each finished page's size and the shadow canvas that recorded its drawing, in finish order;
     * pdf writes one PDF page per entry.
     */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, ShadowCanvas>>()

    /**
     * Reflector access to the real finishPage, so the framework's own page handling still runs
     * after this shadow has recorded the page.
     */
    @ForType(PdfDocument::class)
    interface Real { @Direct fun finishPage(page: PdfDocument.Page) }

    /** A non-zero handle marks the document open. */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to Shadow.extract<ShadowCanvas>(page.canvas)
        reflector(Real::class.java, real).finishPage(page)
    }

    /**
     * The chunk buffer is not used; the whole generated PDF goes to the stream in a single write.
     */
    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write(pdf())

    private fun pdf(): ByteArray {
        // Font resources F1 to F3 map to these in order, as objects 3 to 5.
        val fonts = listOf("Helvetica", "Helvetica-Bold", "Courier-Bold")
        // Object 1 is the catalog and object 2 the page tree. Page i is object 6 + 2i, with its
        // content stream at 7 + 2i, so two pages list kids 6 and 8 with contents 7 and 9.
        val bodies = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${6 + 2 * it} 0 R" }}] >>")
        fonts.forEach { bodies += "<< /Type /Font /Subtype /Type1 /BaseFont /$it /Encoding /WinAnsiEncoding >>" }
        pages.forEachIndexed { i, (info, c) ->
            val h = info.pageHeight
            // Locale.US keeps the decimal separator a dot, which PDF numbers need.
            fun rgb(color: Int) = String.format(Locale.US, "%.3f %.3f %.3f", Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
            val ops = StringBuilder()
            for (n in 0 until c.rectPaintHistoryCount) c.getDrawnRect(n).run {
                val stroke = paint.style == Paint.Style.STROKE
                // Canvas y grows downward and PDF y grows upward, so the rectangle's origin is h −
                // bottom and its height is bottom − top. Stroked paint sets RG and the line width
                // and ends with S; filled paint uses rg and f.
                ops.append("${rgb(paint.color)} ${if (stroke) "RG ${paint.strokeWidth} w" else "rg"} $left ${h - bottom} ${right - left} ${bottom - top} re ${if (stroke) "S" else "f"}\n")
            }
            for (n in 0 until c.textHistoryCount) c.getDrawnTextEvent(n).run {
                val face = paint.typeface?.let { Shadow.extract<ShadowTypeface>(it).fontDescription }
                // Regular text uses F1; bold text uses F3 for the monospace family and F2 for
                // everything else.
                val font = if (face == null || face.style and Typeface.BOLD == 0) 1 else if (face.familyName == "monospace") 3 else 2
                // The naira sign has no windows-1252 byte, so it becomes N. Backslashes are
                // doubled before parentheses are escaped, so the backslashes added for parentheses
                // are not doubled again.
                val escaped = text.replace("₦", "N").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                ops.append("BT /F$font ${paint.textSize} Tf ${rgb(paint.color)} rg 1 0 0 1 $x ${h - y} Tm ($escaped) Tj ET\n")
            }
            // The stream Length must count encoded bytes; decoding them as ISO-8859-1 and writing
            // them back the same way keeps the bytes unchanged.
            val content = ops.toString().toByteArray(charset("windows-1252"))
            bodies += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} $h] /Resources << /Font << /F1 3 0 R /F2 4 0 R /F3 5 0 R >> >> /Contents ${7 + 2 * i} 0 R >>"
            bodies += "<< /Length ${content.size} >>\nstream\n${String(content, Charsets.ISO_8859_1)}\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        // Each offset is the byte count just before its object header, which is what the
        // cross-reference table needs.
        val offsets = bodies.mapIndexed { i, body -> out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.size()
        // Entry 0 is the head of the free list; every entry is a 20-byte line holding a ten-digit
        // offset.
        write("xref\n0 ${bodies.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) })
        write("trailer\n<< /Size ${bodies.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }
}
