package com.garnotec.app.ui.services

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign

/**
 * The confirm sheet before a payment: the summary rows, the total and the 4-digit PIN. Confirm
 * hands the PIN to the caller and leaves the sheet open; the caller closes it through the
 * controller once the payment went through.
 */
object TransactionSheet {
    interface Controller {
        /** While busy, confirm, the PIN field and cancel are disabled. */
        fun processing(busy: Boolean)
        /** Shows the message under the PIN; the sheet stays open. */
        fun error(message: String)
        /** Closes the sheet; nothing happens if it is already closed. */
        fun dismiss()
    }

    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun show(
        context: Context,
        title: String,
        subtitle: String,
        rows: List<Pair<String, String>>,
        totalLabel: String,
        totalValue: String,
        confirmLabel: String,
        onConfirm: (pin: String, controller: Controller) -> Unit,
    ) {
        val dialog = Dialog(context, android.R.style.Theme_Material_Light_NoActionBar)
        val root = FrameLayout(context).apply { setBackgroundColor(Color.argb(150, 8, 12, 20)) }
        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(24), context.dp(20), context.dp(25))
            background = UiKit.bg(context, Color.WHITE, 28)
        }
        sheet.addView(TextView(context).apply { text = title; textSize = 21f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.ink); setTypeface(typeface, Typeface.BOLD) })
        sheet.addView(TextView(context).apply { text = subtitle; textSize = 11f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.secondary) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(4); bottomMargin = context.dp(15) })
        val card = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(context.dp(15), context.dp(8), context.dp(15), context.dp(8)); background = UiKit.bg(context, TeleclaspDesign.background, 18) }
        rows.forEach { (label, value) -> card.addView(ServiceUi.summaryRow(context, label, value)) }
        card.addView(ServiceUi.summaryRow(context, totalLabel, totalValue, emphasize = true))
        sheet.addView(card, LinearLayout.LayoutParams(-1, -2))
        val pin = UiKit.input(context, "4-digit transaction PIN").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            gravity = Gravity.CENTER
        }
        sheet.addView(pin, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(15) })
        val error = TextView(context).apply { textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#C53B4C")); visibility = View.GONE }
        sheet.addView(error, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8) })
        val confirm = UiKit.primary(context, confirmLabel)
        sheet.addView(confirm, LinearLayout.LayoutParams(-1, context.dp(54)).apply { topMargin = context.dp(12) })
        val cancel = UiKit.secondary(context, "Cancel").apply { setOnClickListener { dialog.dismiss() } }
        sheet.addView(cancel, LinearLayout.LayoutParams(-1, context.dp(52)).apply { topMargin = context.dp(8) })

        val controller = object : Controller {
            override fun processing(busy: Boolean) {
                confirm.isEnabled = !busy; pin.isEnabled = !busy; cancel.isEnabled = !busy
                confirm.text = if (busy) "Processing…" else confirmLabel
                // Back cannot close the sheet while a request is in flight.
                dialog.setCancelable(!busy)
            }
            override fun error(message: String) { error.text = message; error.visibility = View.VISIBLE }
            override fun dismiss() { if (dialog.isShowing) dialog.dismiss() }
        }
        confirm.setOnClickListener { error.visibility = View.GONE; onConfirm(pin.text.toString(), controller) }

        root.addView(sheet, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
