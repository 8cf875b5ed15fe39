/*
 * Defines a shared color palette and factory functions that build styled Android views in code,
 * with every size given in dp. dp turns those sizes into pixels, and bg makes the rounded
 * GradientDrawable backgrounds that card, input, both buttons and pill draw. Each factory returns
 * a new view with no layout params, so callers attach params separately to get a full-width,
 * wrap-height child with dp margins.
 */
package com.garnotec.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

object UiKit {
    /**
     * Every color is parsed once, when the object is first touched; a malformed string would make
     * parseColor throw and fail that first access.
     */
    val orange = Color.parseColor("#FF6815")
    val orangeSoft = Color.parseColor("#FFF1E8")
    val background = Color.parseColor("#F6F7FB")
    val white = Color.WHITE
    val text = Color.parseColor("#151A2B")
    val muted = Color.parseColor("#798296")
    val border = Color.parseColor("#E7EAF0")
    val green = Color.parseColor("#169B5A")
    val greenSoft = Color.parseColor("#EAF8F0")
    val red = Color.parseColor("#D94252")
    val redSoft = Color.parseColor("#FFF0F2")
    val blue = Color.parseColor("#315FE5")
    val blueSoft = Color.parseColor("#EDF2FF")
    val amber = Color.parseColor("#A96600")
    val amberSoft = Color.parseColor("#FFF5E5")

    /**
     * Scales by screen density and truncates with toInt instead of rounding, e.g. 18 dp at density
     * 2.75 gives 49.5 and becomes 49 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * radius is in dp and stroke is a border color, not a width; the border is always 1 dp wide
     * when a color is given and is left off when stroke is null.
     */
    fun bg(context: Context, color: Int, radius: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
            if (stroke != null) setStroke(dp(context, 1), stroke)
        }

    fun title(context: Context, value: String, size: Float = 22f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            // Qualified as UiKit.text because inside apply a bare text would resolve to the
            // TextView's own text property.
            setTextColor(UiKit.text)
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
        }

    fun body(context: Context, value: String, size: Float = 13f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(muted)
        }

    fun section(context: Context, value: String): TextView =
        TextView(context).apply {
            // Locale.ROOT keeps the uppercasing the same whatever the device language is.
            text = value.uppercase(Locale.ROOT)
            textSize = 10f
            letterSpacing = 0.08f
            setTextColor(muted)
            setTypeface(typeface, Typeface.BOLD)
        }

    fun card(context: Context, padding: Int = 18): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Inside apply, background is the view's own property, not UiKit.background.
            background = bg(context, white, 20, border)
            setPadding(dp(context, padding), dp(context, padding), dp(context, padding), dp(context, padding))
            elevation = dp(context, 1).toFloat()
        }

    fun input(context: Context, hintText: String): EditText =
        EditText(context).apply {
            hint = hintText
            textSize = 14f
            setTextColor(UiKit.text)
            setHintTextColor(Color.parseColor("#A5ABB7"))
            setSingleLine(true)
            setPadding(dp(context, 17), dp(context, 14), dp(context, 17), dp(context, 14))
            background = bg(context, white, 14, border)
        }

    fun primary(context: Context, value: String): Button =
        Button(context).apply {
            text = value
            textSize = 14f
            // Turns off the platform's default all-caps so the label keeps the casing it was
            // given.
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            background = bg(context, orange, 15)
            // Primary buttons are 2 dp taller than secondary ones (54 vs 52) and have a fill but
            // no border.
            minHeight = dp(context, 54)
        }

    fun secondary(context: Context, value: String): Button =
        Button(context).apply {
            text = value
            textSize = 14f
            isAllCaps = false
            setTextColor(UiKit.text)
            setTypeface(typeface, Typeface.BOLD)
            background = bg(context, white, 15, border)
            minHeight = dp(context, 52)
        }

    fun pill(context: Context, value: String, foreground: Int, fill: Int): TextView =
        TextView(context).apply {
            text = value
            textSize = 10f
            gravity = Gravity.CENTER
            setTextColor(foreground)
            setTypeface(typeface, Typeface.BOLD)
            // A 100 dp radius is larger than the pill's height, so both ends draw as full
            // semicircles.
            background = bg(context, fill, 100)
            setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6))
        }

    /**
     * Arguments are dp and are named top, bottom, left, right, which differs from setMargins'
     * left, top, right, bottom order, so named arguments avoid mixing them up.
     */
    fun params(context: Context, top: Int = 0, bottom: Int = 0, left: Int = 0, right: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom))
        }
}
