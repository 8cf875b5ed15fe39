/*
 * Holds the login screen's fixed colors and small factories that build its card, inputs and
 * headings from them, plus a fade-and-rise entrance for any view.
 */
package com.garnotec.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

object TeleclaspLoginStyle {
    val background = Color.parseColor("#0F1724")
    val surface = Color.parseColor("#172235")
    val inputSurface = Color.parseColor("#1C293B")
    val border = Color.parseColor("#2A3446")
    val orange = Color.parseColor("#FF6A1A")
    val white = Color.WHITE
    val muted = Color.parseColor("#A8B3C5")

    /**
     * Truncates to whole pixels: 15dp at density 1.5 gives 22.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun card(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = UiKit.bg(context, surface, 24, border)
        setPadding(context.dp(22), context.dp(24), context.dp(22), context.dp(24))
    }

    /**
     * Starts from UiKit.input, then sets this screen's text and hint colors, background and
     * padding on the result.
     */
    fun input(context: Context, hint: String): EditText = UiKit.input(context, hint).apply {
        setTextColor(white)
        setHintTextColor(muted)
        background = UiKit.bg(context, inputSurface, 16, border)
        setPadding(context.dp(16), context.dp(15), context.dp(16), context.dp(15))
    }

    fun title(context: Context, textValue: String, size: Float) = TextView(context).apply {
        text = textValue
        textSize = size
        setTextColor(white)
        setTypeface(typeface, Typeface.BOLD)
    }

    fun subtitle(context: Context, textValue: String) = TextView(context).apply {
        text = textValue
        textSize = 13f
        setTextColor(muted)
    }

    fun animateEntrance(view: View, delay: Long = 0L) {
        // When the system has animators turned off, this returns before hiding the view, so it
        // keeps its current alpha and position instead of being left at alpha 0.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.alpha = 0f
        // The view starts 14dp below its resting place and rises back to zero offset while fading
        // in over 350ms after the given delay.
        view.translationY = view.context.dp(14).toFloat()
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(350).start()
    }
}
