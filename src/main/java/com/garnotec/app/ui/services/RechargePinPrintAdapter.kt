/*
 * Lays out recharge cards as dashed-border vouchers in a 5-by-12 grid on A4-sized PDF pages and
 * hands the file to the Android print framework. The framework calls onLayout first, which reports
 * a page count from the card list. It then calls onWrite, which builds the PDF with that same page
 * formula and places each card by its index. drawVoucher draws one card with Paint objects from
 * textPaint and a logo chosen by networkDrawable.
 */
package com.garnotec.app.ui.services

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.garnotec.vtu.R
import java.io.FileOutputStream
import java.util.Locale

class RechargePinPrintAdapter(
    private val context: Context,
    private val cards: List<RechargeCard>,
) : PrintDocumentAdapter() {
    /**
     * The grid size sets cardsPerPage (60), which both onLayout and onWrite use for paging, so the
     * two page counts stay in step.
     */
    private val columns = 5
    private val rows = 12
    private val cardsPerPage = columns * rows

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // Ceiling division: 61 cards give (61 + 59) / 60 = 2 pages. An empty list gives 0, which
        // is raised to 1, so one blank page is still reported.
        val pageCount = ((cards.size + cardsPerPage - 1) / cardsPerPage).coerceAtLeast(1)
        // The layout is reported as changed on every call, so the framework asks for a fresh write
        // each time.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder("Examplecom-Recharge-Cards.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build(),
            true,
        )
    }

    /**
     * Writes every page no matter which ranges are asked for, then reports ALL_PAGES. The finally
     * block closes the PdfDocument on success, failure and cancel.
     */
    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        val document = PdfDocument()
        try {
            // Page size is in PDF points. After margins and gaps each card is (595 - 18 - 8) / 5 =
            // 113.8 wide and (842 - 20 - 22) / 12 ≈ 66.7 tall.
            val pageWidth = 595
            val pageHeight = 842
            val marginX = 9f
            val marginY = 10f
            val gap = 2f
            val cardWidth = (pageWidth - marginX * 2 - gap * (columns - 1)) / columns
            val cardHeight = (pageHeight - marginY * 2 - gap * (rows - 1)) / rows
            val totalPages = ((cards.size + cardsPerPage - 1) / cardsPerPage).coerceAtLeast(1)

            for (pageIndex in 0 until totalPages) {
                // Cancel is checked once per page, so the pages already drawn are dropped without
                // being written.
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex + 1).create()
                val page = document.startPage(pageInfo)
                val canvas = page.canvas
                canvas.drawColor(Color.WHITE)

                // Slices the cards for this page. On page 1 of 61 cards, indices 60 to 60 are
                // drawn, so one card sits at row 0, column 0.
                val startIndex = pageIndex * cardsPerPage
                val endIndex = minOf(startIndex + cardsPerPage, cards.size)
                for (index in startIndex until endIndex) {
                    val local = index - startIndex
                    // Cards fill left to right and then top to bottom. Local index 7 lands at row
                    // 1, column 2.
                    val row = local / columns
                    val column = local % columns
                    val left = marginX + column * (cardWidth + gap)
                    val top = marginY + row * (cardHeight + gap)
                    drawVoucher(canvas, cards[index], left, top, cardWidth, cardHeight)
                }

                document.finishPage(page)
            }

            FileOutputStream(destination.fileDescriptor).use { output -> document.writeTo(output) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (exception: Exception) {
            callback.onWriteFailed(exception.message ?: "Unable to create recharge cards.")
        } finally {
            document.close()
        }
    }

    /**
     * Draws one card at (x, y) in page points. All text positions are fixed offsets from the
     * card's top-left or bottom edge, tuned to the roughly 114 by 67 cell.
     */
    private fun drawVoucher(
        canvas: Canvas,
        card: RechargeCard,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
    ) {
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.55f
            color = Color.parseColor("#98A2B3")
            pathEffect = DashPathEffect(floatArrayOf(2f, 1.5f), 0f)
        }
        canvas.drawRect(x, y, x + width, y + height, border)

        val leftTextX = x + 3.5f
        val drawableId = networkDrawable(card.network)
        // A resource that fails to decode gives null, and the card is then drawn without a logo.
        val bitmap = BitmapFactory.decodeResource(context.resources, drawableId)
        if (bitmap != null) {
            val maxLogoWidth = 16f
            val maxLogoHeight = 10f
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            // Fits the logo inside 16 by 10 while keeping its shape. An aspect of 2.0 is wider
            // than 1.6, so it gets 16 by 8. An aspect of 1.0 gets 10 by 10.
            val logoWidth = if (maxLogoWidth / maxLogoHeight < aspectRatio) maxLogoWidth else maxLogoHeight * aspectRatio
            val logoHeight = if (maxLogoWidth / maxLogoHeight < aspectRatio) maxLogoWidth / aspectRatio else maxLogoHeight
            canvas.drawBitmap(bitmap, null, RectF(leftTextX, y + 3f, leftTextX + logoWidth, y + 3f + logoHeight), null)
        }

        val pricePaint = textPaint(5.7f, bold = true)
        canvas.drawText("\u20A6${card.denomination}", x + width - 24f, y + 10f, pricePaint)

        val smallBold = textPaint(5.3f, bold = true)
        // A blank name falls back to the fixed label, and long names are cut to 20 characters to
        // stay inside the card.
        val business = card.businessName.ifBlank { "Example Vendor" }.take(20)
        canvas.drawText(business, leftTextX, y + 18f, smallBold)

        // The grouped PIN is split on spaces. The first three groups go on one line and the rest
        // on a second line, which is drawn only when there is something left.
        val pinParts = groupedRechargePin(card.pin).split(" ")
        val line1 = pinParts.take(3).joinToString(" ")
        val line2 = pinParts.drop(3).joinToString(" ")
        val pinPaint = textPaint(6.1f, bold = true, color = Color.BLACK, monospace = true)
        canvas.drawText(line1, leftTextX, y + 30f, pinPaint)
        if (line2.isNotBlank()) {
            canvas.drawText(line2, leftTextX, y + 39f, pinPaint)
        }

        val serialPaint = textPaint(4.3f, bold = false, color = Color.parseColor("#344054"))
        // The serial is cut to 19 characters, and a blank serial shows a placeholder.
        val serialText = if (card.serial.isBlank()) "S/N \u2014" else "S/N ${card.serial.take(19)}"
        canvas.drawText(serialText, leftTextX, y + 49f, serialPaint)

        val footPaint = textPaint(4.1f, bold = true, color = Color.parseColor("#FF6815"))
        canvas.drawText("${card.network} \u2022 ${card.position}/${card.total}", leftTextX, y + height - 6f, footPaint)

        val batchPaint = textPaint(3.8f, bold = false, color = Color.parseColor("#667085"))
        // Only the last 8 characters of the batch fit at the bottom-right corner.
        canvas.drawText(card.batch.takeLast(8), x + width - 29f, y + height - 6f, batchPaint)
    }

    /**
     * Builds a new anti-aliased Paint for each call. The monospace option keeps PIN digits in
     * aligned columns.
     */
    private fun textPaint(
        textSize: Float,
        bold: Boolean = false,
        color: Int = Color.BLACK,
        monospace: Boolean = false,
    ): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            this.color = color
            typeface = Typeface.create(if (monospace) Typeface.MONOSPACE else Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Matching ignores case. Any name other than the three listed, including an empty one, gets
     * the 9mobile logo.
     */
    private fun networkDrawable(network: String): Int {
        return when (network.uppercase(Locale.ROOT)) {
            "MTN" -> R.drawable.tc_network_mtn
            "AIRTEL" -> R.drawable.tc_network_airtel
            "GLO" -> R.drawable.tc_network_glo
            else -> R.drawable.tc_network_9mobile
        }
    }
}
