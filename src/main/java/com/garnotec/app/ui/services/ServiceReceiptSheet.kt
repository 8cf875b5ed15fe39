/*
 * Builds and shows a full-screen dialog with a receipt sheet anchored to the bottom, over a dimmed
 * backdrop. The sheet stacks a success tick, the title and the subtitle, then a card of
 * label/value rows, an optional custom view, optional extra buttons, a Done button and a footer
 * line. The dialog cannot be cancelled, so Done is its only exit: it dismisses the dialog and then
 * calls onDone.
 */
package com.garnotec.app.ui.services

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garnotec.app.ui.SuccessTick
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ServiceReceiptSheet {
    /**
     * Converts dp to pixels by multiplying by the screen density and truncating, so 20 at density
     * 2.75 gives 55.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * A non-blank explicit footer wins; otherwise the first keyword match in this order decides,
     * so "Data transfer" gets the transfer text, and "Mobile data" falls to the default because
     * "data" must start the title.
     */
    private fun footerFor(title: String, explicitFooter: String): String {
        if (explicitFooter.isNotBlank()) return explicitFooter
        return when {
            title.contains("transfer", ignoreCase = true) -> "Transfer processed securely by Exampay"
            title.contains("airtime", ignoreCase = true) -> "Airtime purchased securely on Exampay"
            title.startsWith("data", ignoreCase = true) -> "Data bundle purchased securely on Exampay"
            title.contains("funded", ignoreCase = true) -> "Wallet funding processed securely by Exampay"
            title.contains("payment", ignoreCase = true) || title.contains("power", ignoreCase = true) -> "Payment processed securely by Exampay"
            else -> "Processed securely by Exampay"
        }
    }

    fun show(
        context: Context,
        title: String,
        subtitle: String,
        rows: List<Pair<String, String>>,
        reference: String = "",
        customContent: View? = null,
        extraActions: List<Pair<String, () -> Unit>> = emptyList(),
        footer: String = "",
        onDone: () -> Unit,
    ) {
        val dialog = Dialog(context, android.R.style.Theme_Material_Light_NoActionBar)
        // Alpha 150 of 255 dims whatever is behind the dialog while leaving it faintly visible.
        val root = FrameLayout(context).apply { setBackgroundColor(Color.argb(150, 8, 12, 20)) }
        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(context.dp(20), context.dp(24), context.dp(20), context.dp(25))
            background = UiKit.bg(context, Color.WHITE, 28)
        }
        val tick = SuccessTick(context, TeleclaspDesign.success).apply {
            // Negative top and bottom margins pull the 92dp tick up into the sheet padding and the
            // title closer to it.
            layoutParams = LinearLayout.LayoutParams(context.dp(92), context.dp(92)).apply { topMargin = -context.dp(15); bottomMargin = -context.dp(15) }
        }
        sheet.addView(tick)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        sheet.addView(TextView(context).apply { text = title; textSize = 21f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.ink); setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(14) })
        sheet.addView(TextView(context).apply { text = subtitle; textSize = 11f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.secondary) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(4); bottomMargin = context.dp(15) })
        val receiptCard = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(context.dp(15), context.dp(8), context.dp(15), context.dp(8)); background = UiKit.bg(context, TeleclaspDesign.background, 18) }
        rows.forEach { (label, value) -> receiptCard.addView(ServiceUi.summaryRow(context, label, value)) }
        // The reference row is added only when non-blank, after the caller's rows.
        if (reference.isNotBlank()) receiptCard.addView(ServiceUi.summaryRow(context, "Transaction reference", reference))
        // The timestamp is taken when the sheet is shown; the English locale keeps month names and
        // AM/PM fixed whatever the device language.
        val dateTime = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date())
        receiptCard.addView(ServiceUi.summaryRow(context, "Date & time", dateTime))
        sheet.addView(receiptCard, LinearLayout.LayoutParams(-1, -2))
        // Height 0 with weight 1 gives the custom view the space left over in the sheet.
        if (customContent != null) sheet.addView(customContent, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = context.dp(10) })
        extraActions.forEachIndexed { index, (label, action) ->
            val button = UiKit.secondary(context, label).apply { setOnClickListener { action() } }
            // The first extra button sits 15dp below the content above it, and each later one 8dp
            // below the previous button.
            sheet.addView(button, LinearLayout.LayoutParams(-1, context.dp(52)).apply { topMargin = context.dp(if (index == 0) 15 else 8) })
        }
        val done = UiKit.primary(context, "Done").apply { setOnClickListener { dialog.dismiss(); onDone() } }
        sheet.addView(done, LinearLayout.LayoutParams(-1, context.dp(54)).apply { topMargin = context.dp(12) })
        sheet.addView(TextView(context).apply { text = footerFor(title, footer); textSize = 9f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.muted) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(12) })
        root.addView(sheet, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The title feature must be requested before setContentView, or the call throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setCancelable(false)
        dialog.show()
        // The window attributes are applied after show(); the transparent background and
        // full-screen size let the dimmed root cover the whole screen.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
