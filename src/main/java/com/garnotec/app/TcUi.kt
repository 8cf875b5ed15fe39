/*
 * Builds the app's views in code: helpers make rounded or oval backgrounds sized in dp, styled
 * text, buttons, a segmented tab strip, hero and info cards, and a numeric keypad. Most helpers
 * return a fresh view or drawable and hold no state, and colours come from TcTheme or are ARGB
 * literals converted with toInt. Callers own the callbacks: tabStrip and keypad only report taps. A changed tab selection
 * shows only once the caller builds the strip again.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object TcUi {
  /**
   * Converts dp to pixels, rounding to nearest: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
   */
  fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

  fun rect(c: Context, fill: Int, radiusDp: Int, stroke: Int = 0, strokeDp: Int = 0): GradientDrawable =
    GradientDrawable().apply {
      setColor(fill)
      cornerRadius = dp(c, radiusDp).toFloat()
      // A stroke is drawn only when strokeDp is positive, so the stroke colour is ignored at the
      // default width.
      if (strokeDp > 0) setStroke(dp(c, strokeDp), stroke)
    }

  fun oval(c: Context, fill: Int, stroke: Int = 0, strokeDp: Int = 0): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(fill)
      if (strokeDp > 0) setStroke(dp(c, strokeDp), stroke)
    }

  fun pressable(c: Context, normal: Int, pressed: Int, radiusDp: Int, stroke: Int = 0, strokeDp: Int = 0): StateListDrawable =
    StateListDrawable().apply {
      // The pressed state must be added first; the empty state set matches every state, so listing
      // it earlier would hide the pressed colour.
      addState(intArrayOf(android.R.attr.state_pressed), rect(c, pressed, radiusDp, stroke, strokeDp))
      addState(intArrayOf(), rect(c, normal, radiusDp, stroke, strokeDp))
    }

  fun text(c: Context, s: String, sp: Float, color: Int, bold: Boolean = false): TextView =
    TextView(c).apply {
      text = s
      // textSize takes the value in sp.
      textSize = sp
      setTextColor(color)
      if (bold) setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD)
    }

  fun label(c: Context, s: String): TextView =
    text(c, s.uppercase(), 11f, 0xFF8A93A6.toInt(), true).apply { letterSpacing = 0.12f }

  fun primaryButton(c: Context, label: String): TextView =
    text(c, label, 16f, Color.WHITE, true).apply {
      gravity = Gravity.CENTER
      minHeight = dp(c, 52)
      // The orange pressable background comes from setEnabledBtn rather than being set here.
      setEnabledBtn(this, true)
    }

  fun darkButton(c: Context, label: String): TextView =
    text(c, label, 16f, Color.WHITE, true).apply {
      gravity = Gravity.CENTER
      minHeight = dp(c, 52)
      background = pressable(c, TcTheme.PILL, TcTheme.NAVY, TcTheme.R_BTN, TcTheme.PILL_BORDER, 1)
    }

  fun setEnabledBtn(btn: TextView, enabled: Boolean) {
    val c = btn.context
    // Disabling stops clicks and swaps in a flat pale rect with no pressed state, so the button
    // gives no press feedback.
    btn.isEnabled = enabled
    btn.background = if (enabled) pressable(c, TcTheme.ORANGE, TcTheme.ORANGE_PRESS, TcTheme.R_BTN)
    else rect(c, TcTheme.ORANGE_DISABLED, TcTheme.R_BTN)
  }

  fun tabStrip(c: Context, labels: List<String>, selected: Int, onSelect: (Int) -> Unit): View {
    val wrap = LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(c, 20), dp(c, 8), dp(c, 20), dp(c, 8))
    }
    val row = LinearLayout(c).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(c, 5), dp(c, 5), dp(c, 5), dp(c, 5))
      background = rect(c, 0xFFE9EDF4.toInt(), 20)
    }
    // on is fixed when the strip is built; tapping another tab does not restyle this strip, it
    // only calls onSelect.
    labels.forEachIndexed { i, t ->
      val on = i == selected
      val tab = text(c, t, 14f, if (on) Color.WHITE else TcTheme.TEXT_SOFT, on).apply {
        gravity = Gravity.CENTER
        minHeight = dp(c, 40)
        background = if (on) rect(c, TcTheme.NAVY, 16) else rect(c, 0xFFE9EDF4.toInt(), 16)
        elevation = if (on) dp(c, 3).toFloat() else 0f
        alpha = if (on) 1f else 0.85f
        // Screen readers hear the tab label followed by "payment method".
        contentDescription = "$t payment method"
        isClickable = true
        setOnClickListener {
          // Tapping the already selected tab does nothing.
          if (!on) {
            // onSelect runs only after the 90 ms fade to 0.65 alpha ends, and alpha is restored to
            // 1 first.
            animate().alpha(0.65f).setDuration(90).withEndAction {
              alpha = 1f
              onSelect(i)
            }.start()
          }
        }
      }
      // Zero width with weight 1 gives every tab an equal share of the row.
      row.addView(tab, LinearLayout.LayoutParams(0, dp(c, 40), 1f))
    }
    wrap.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
    return wrap
  }

  fun wrapWithTabs(a: Activity, content: View, labels: List<String>, selected: Int, onSelect: (Int) -> Unit): View {
    val root = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(TcTheme.PAGE)
      fitsSystemWindows = true
    }
    root.addView(tabStrip(a, labels, selected, onSelect), LinearLayout.LayoutParams(MATCH, WRAP))
    // Height 0 with weight 1 lets content fill all the space under the tab strip.
    root.addView(content, LinearLayout.LayoutParams(MATCH, 0, 1f))
    return root
  }

  /** Premium hero header. */
  fun premiumHero(
    c: Context,
    eyebrow: String,
    title: String,
    subtitle: String,
    symbol: String = "✦",
  ): View {
    val box = LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 18))
      // Three-stop diagonal gradient from top-left to bottom-right, with 20 dp corners.
      background = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFF101828.toInt(), 0xFF1D3554.toInt(), 0xFF253F60.toInt()),
      ).apply { cornerRadius = dp(c, 20).toFloat() }
      elevation = dp(c, 1).toFloat()
    }

    val topRow = LinearLayout(c).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    topRow.addView(
      text(c, eyebrow.uppercase(), 11f, 0xFFBB9CDC.toInt(), true).apply { letterSpacing = 0.12f },
      LinearLayout.LayoutParams(0, WRAP, 1f),
    )
    val badge = text(c, symbol, 20f, TcTheme.ORANGE, true).apply {
      gravity = Gravity.CENTER
      background = oval(c, 0xFF347676.toInt())
    }
    // A fixed 34 dp square keeps the oval badge round.
    topRow.addView(badge, LinearLayout.LayoutParams(dp(c, 34), dp(c, 34)))
    box.addView(topRow)

    box.addView(text(c, title, 20f, Color.WHITE, true).apply { setPadding(0, dp(c, 8), 0, dp(c, 4)) })
    box.addView(text(c, subtitle, 14f, 0xFFC4CFDF.toInt()).apply {
      setLineSpacing(dp(c, 3).toFloat(), 1f)
    })

    // Short accent bar under the subtitle, 48 by 4 dp, with a 12 dp gap above it.
    val rule = View(c).apply { background = rect(c, TcTheme.ORANGE, 3) }
    box.addView(rule, LinearLayout.LayoutParams(dp(c, 48), dp(c, 4)).apply { topMargin = dp(c, 12) })
    return box
  }

  fun premiumSection(c: Context, title: String, subtitle: String): View =
    LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, dp(c, 8), 0, dp(c, 12))
      addView(text(c, title, 20f, TcTheme.TEXT, true))
      addView(text(c, subtitle, 13f, TcTheme.TEXT_SOFT).apply { setPadding(0, dp(c, 5), 0, 0) })
    }

  fun premiumInfoCard(c: Context, title: String, description: String): View =
    LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(c, 20), dp(c, 20), dp(c, 20), dp(c, 20))
      // White card with a 1 dp light border and 22 dp corners.
      background = rect(c, Color.WHITE, 22, TcTheme.CARD_BORDER, 1)
      addView(text(c, title, 16f, TcTheme.TEXT, true))
      addView(text(c, description, 14f, TcTheme.TEXT_SOFT).apply {
        setPadding(0, dp(c, 8), 0, 0)
        setLineSpacing(dp(c, 3).toFloat(), 1f)
      })
    }

  fun keypad(c: Context, onKey: (String) -> Unit): View {
    val container = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    // Keys form a 4-by-3 grid; the bottom-left slot is empty, and the back key passes the string
    // "⌫" to onKey, which the caller must interpret.
    val rowsData = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))
    rowsData.forEach { keys ->
      val row = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
      keys.forEach { k ->
        val v = text(c, k, 22f, TcTheme.TEXT, true).apply {
          gravity = Gravity.CENTER
          // The empty slot stays blank and inert
          if (k.isNotEmpty()) {
            background = pressable(c, Color.WHITE, TcTheme.KEY_PRESS, TcTheme.R_KEY, 0xFFE7EAF0.toInt(), 1)
            setOnClickListener { onKey(k) }
          }
        }
        // Equal-weight cells 48 dp tall, with 3 dp margins all round.
        val lp = LinearLayout.LayoutParams(0, dp(c, 48), 1f).apply { setMargins(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3)) }
        row.addView(v, lp)
      }
      container.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
    }
    return container
  }

  /**
   * Short aliases for the layout size constants used throughout.
   */
  private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
  private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
}
