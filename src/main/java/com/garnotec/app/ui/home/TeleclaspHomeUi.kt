/*
 * Builds home screen pieces in code: a header row with an optional action link, and a card that
 * lays out service tiles four to a row. serviceGrid shows the list that ServicePrefs.dashboard
 * returns rather than the raw items. It then chunks that list into rows and makes one tile per
 * item, and tapping a tile runs that item's action. The private dp and bg helpers work the same
 * way as UiKit's.
 */
package com.garnotec.app.ui.home

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object TeleclaspHomeUi {
    /**
     * glyph is drawn as large text on a 48 dp rounded square, with color as its text color and
     * softColor as the square's fill; action runs when any part of the tile is tapped.
     */
    data class ServiceItem(
        val glyph: String,
        val title: String,
        val color: Int,
        val softColor: Int,
        val action: () -> Unit
    )

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    private fun bg(context: Context, color: Int, radius: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
            if (stroke != null) setStroke(dp(context, 1), stroke)
        }

    /**
     * The title has zero width and weight 1, so it takes all the space the action text leaves and
     * pushes that text to the right edge. The action is added only when actionText and onAction
     * are both non-null.
     */
    fun sectionHeader(context: Context, title: String, actionText: String? = null, onAction: (() -> Unit)? = null): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(TeleclaspDesign.ink)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (actionText != null && onAction != null) {
                addView(TextView(context).apply {
                    text = actionText
                    textSize = 12f
                    setTextColor(TeleclaspDesign.orange)
                    setTypeface(typeface, Typeface.BOLD)
                    // There is no right padding, so the link lines up with the row's edge, while
                    // the other sides widen its tap area.
                    setPadding(dp(context, 12), dp(context, 8), 0, dp(context, 8))
                    isClickable = true
                    setOnClickListener { onAction() }
                })
            }
        }

    fun serviceGrid(context: Context, items: List<ServiceItem>): LinearLayout {
        // An empty result gives a bordered card with no rows.
        val visibleItems = ServicePrefs.dashboard(context, items)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(context, TeleclaspDesign.surface, 22, TeleclaspDesign.border)
            setPadding(dp(context, 10), dp(context, 16), dp(context, 10), dp(context, 10))
            elevation = dp(context, 1).toFloat()
        }
        // chunked(4) splits, e.g., 10 items into rows of 4, 4 and 2.
        visibleItems.chunked(4).forEachIndexed { rowIndex, rowItems ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // With weightSum 4 and each cell weighted 1, every cell gets a quarter of the row
                // width.
                weightSum = 4f
            }
            rowItems.forEach { item ->
                row.addView(
                    serviceTile(context, item),
                    LinearLayout.LayoutParams(0, dp(context, 100), 1f)
                )
            }
            // Blank views fill the empty cells of a short last row, e.g. two of them after the
            // last 2 tiles of 10 items.
            repeat(4 - rowItems.size) {
                row.addView(View(context), LinearLayout.LayoutParams(0, dp(context, 100), 1f))
            }
            card.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Rows after the first get a 3 dp gap above them.
                if (rowIndex > 0) topMargin = dp(context, 3)
            })
        }
        return card
    }

    private fun serviceTile(context: Context, item: ServiceItem): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 4), dp(context, 5), dp(context, 4), dp(context, 5))
            isClickable = true
            isFocusable = true
            // The listener is on the whole tile, so taps on the glyph or the title both run the
            // action.
            setOnClickListener { item.action() }

            addView(TextView(context).apply {
                text = item.glyph
                gravity = Gravity.CENTER
                textSize = 21f
                setTextColor(item.color)
                background = bg(context, item.softColor, 18)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
            addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                textSize = 11f
                setTextColor(TeleclaspDesign.ink)
                setTypeface(typeface, Typeface.BOLD)
                // No ellipsize is set, so a title longer than two lines is cut off without an
                // ellipsis.
                maxLines = 2
                setPadding(0, dp(context, 8), 0, 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
}
