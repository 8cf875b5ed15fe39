/*
 * Builds the view trees for service screens in code: a network picker, scrolling chips, a
 * fixed-column choice grid, a data plan card and label/value rows, plus a Nigerian-locale currency
 * formatter. Each builder takes a Context, the current selection and a callback, and returns new
 * views with the matching item styled as active. Clicking only calls the callback and does not
 * restyle anything, so the caller has to build the views again to show a new selection. Sizes pass
 * through a local dp helper that scales by display density, and backgrounds come from UiKit.bg.
 */
package com.garnotec.app.ui.services

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import com.garnotec.vtu.R
import java.text.NumberFormat
import java.util.Locale

object ServiceUi {
  /**
   * A new formatter is made on each call, and the price always has two decimals, so 1500.0 becomes
   * 1,500.00 with the en-NG currency symbol.
   */
  fun money(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale("en", "NG")).apply {
      minimumFractionDigits = 2
      maximumFractionDigits = 2
    }.format(amount)

  fun networkSelector(context: Context, networks: List<String>, selected: String, onSelected: (String) -> Unit): LinearLayout {
    // The result is truncated by toInt, so at density 2.75, dp(3) is 8.25 and becomes 8 pixels.
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      // The weight sum equals the number of networks, and each tile has zero width and weight 1,
      // so all tiles share the row equally.
      weightSum = networks.size.toFloat()
      networks.forEachIndexed { index, network ->
        val active = network.equals(selected, ignoreCase = true)
        // Any name other than MTN, AIRTEL or GLO falls to the else branches here and below, so it
        // gets the fallback colour, the 9mobile logo and the label "9mobile".
        val brand = when (network.uppercase()) {
          "MTN" -> Color.parseColor("#E5A900")
          "AIRTEL" -> Color.parseColor("#D62828")
          "GLO" -> Color.parseColor("#119447")
          else -> Color.parseColor("#0E8A83")
        }
        val logo = when (network.uppercase()) {
          "MTN" -> R.drawable.tc_network_mtn
          "AIRTEL" -> R.drawable.tc_network_airtel
          "GLO" -> R.drawable.tc_network_glo
          else -> R.drawable.tc_network_9mobile
        }
        val label = when (network.uppercase()) {
          "MTN" -> "MTN"
          "AIRTEL" -> "Airtel"
          "GLO" -> "Glo"
          else -> "9mobile"
        }
        addView(
          LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(4), dp(7), dp(4), dp(6))
            // An active tile is filled with the brand colour at alpha 18 of 255 and given a brand
            // border; an inactive tile is white with the shared border colour.
            background = UiKit.bg(
              context,
              if (active) Color.argb(18, Color.red(brand), Color.green(brand), Color.blue(brand)) else Color.WHITE,
              15,
              if (active) brand else TeleclaspDesign.border
            )
            isClickable = true
            isFocusable = true
            // The callback receives the original network string, not the display label.
            setOnClickListener { onSelected(network) }
            addView(ImageView(context).apply {
              setImageResource(logo)
              scaleType = ImageView.ScaleType.CENTER_INSIDE
              contentDescription = "$label network"
            }, LinearLayout.LayoutParams(dp(38), dp(34)))
            addView(TextView(context).apply {
              text = label
              textSize = 9f
              gravity = Gravity.CENTER
              setTextColor(TeleclaspDesign.ink)
              setTypeface(typeface, Typeface.BOLD)
              setPadding(0, dp(3), 0, 0)
            })
          },
          LinearLayout.LayoutParams(0, dp(68), 1f).apply {
            // The outer edges of the first and last tiles get no margin, and every inner edge gets
            // 3dp, so neighbouring tiles sit 6dp apart; a single tile gets no margins at all.
            setMargins(if (index == 0) 0 else dp(3), 0, if (index == networks.lastIndex) 0 else dp(3), 0)
          }
        )
      }
    }
  }

  /**
   * The chips sit in one wrap-width row inside a scroll view with its scrollbar hidden, so long
   * lists scroll sideways instead of wrapping.
   */
  fun chips(context: Context, values: List<String>, selected: String, onSelected: (String) -> Unit): HorizontalScrollView {
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(0, dp(2), dp(4), dp(2))
    }
    values.forEach { value ->
      val active = value.equals(selected, ignoreCase = true)
      row.addView(TextView(context).apply {
        // The chip shows text from prettyPlanType, but the click callback gets the raw value.
        text = prettyPlanType(value)
        textSize = 11f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(if (active) Color.WHITE else TeleclaspDesign.ink)
        background = UiKit.bg(context, if (active) TeleclaspDesign.orange else Color.WHITE, 100, if (active) TeleclaspDesign.orange else TeleclaspDesign.border)
        setPadding(dp(15), dp(9), dp(15), dp(9))
        isClickable = true
        setOnClickListener { onSelected(value) }
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply { rightMargin = dp(8) })
    }
    return HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(row) }
  }

  fun choiceGrid(context: Context, values: List<String>, selected: String, columns: Int = 2, onSelected: (String) -> Unit): LinearLayout {
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      // chunked requires columns to be at least 1. For example, five values with two columns give
      // the rows [a,b], [c,d] and [e].
      values.chunked(columns).forEachIndexed { rowIndex, rowValues ->
        addView(
          LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = columns.toFloat()
            rowValues.forEachIndexed { itemIndex, value ->
              val active = value.equals(selected, ignoreCase = true)
              addView(
                TextView(context).apply {
                  text = prettyPlanType(value)
                  textSize = 9.5f
                  gravity = Gravity.CENTER
                  maxLines = 2
                  setTypeface(typeface, Typeface.BOLD)
                  setTextColor(if (active) Color.WHITE else TeleclaspDesign.ink)
                  background = UiKit.bg(
                    context,
                    if (active) TeleclaspDesign.orange else Color.WHITE,
                    14,
                    if (active) TeleclaspDesign.orange else TeleclaspDesign.border
                  )
                  setPadding(dp(7), dp(6), dp(7), dp(6))
                  isClickable = true
                  isFocusable = true
                  setOnClickListener { onSelected(value) }
                },
                LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                  leftMargin = if (itemIndex == 0) 0 else dp(3)
                  // The right margin is 0 only for the last item of a full row; in a short row the
                  // last item keeps 3dp because a spacer follows it.
                  rightMargin = if (itemIndex == rowValues.lastIndex && rowValues.size == columns) 0 else dp(3)
                }
              )
            }
            // Invisible spacers with the same weight fill a short row, so the lone item e stays
            // half the width instead of stretching.
            repeat(columns - rowValues.size) { addView(View(context), LinearLayout.LayoutParams(0, dp(42), 1f)) }
          },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)).apply {
            // Rows after the first get a 6dp top gap.
            if (rowIndex > 0) topMargin = dp(6)
          }
        )
      }
    }
  }

  fun planCard(context: Context, plan: DataPlan?, count: Int, onClick: () -> Unit): LinearLayout {
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(14), dp(14), dp(14), dp(14))
      // The border turns orange once a plan is chosen.
      background = UiKit.bg(context, Color.WHITE, 18, if (plan != null) TeleclaspDesign.orange else TeleclaspDesign.border)
      isClickable = count > 0
      // setOnClickListener makes the view clickable again, so this count check is what stops
      // onClick when no plans are available.
      setOnClickListener { if (count > 0) onClick() }
      addView(TextView(context).apply {
        // With no plan, a symbol placeholder is shown in a larger font in place of the plan size.
        text = plan?.size ?: "▤"; textSize = if (plan == null) 20f else 12f; gravity = Gravity.CENTER; setTextColor(TeleclaspDesign.orange); setTypeface(typeface, Typeface.BOLD)
        background = UiKit.bg(context, TeleclaspDesign.orangeSoft, 14)
      }, LinearLayout.LayoutParams(dp(58), dp(54)))
      addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(8), 0) }.also { column ->
        column.addView(TextView(context).apply { text = plan?.name ?: "Choose a data plan"; textSize = 12f; setTextColor(TeleclaspDesign.ink); setTypeface(typeface, Typeface.BOLD); maxLines = 2 })
        // With no plan, the subtitle shows the number of available plans; otherwise it shows the
        // formatted type and the validity.
        column.addView(TextView(context).apply { text = plan?.let { "${prettyPlanType(it.type)} • ${it.validity}" } ?: "$count plans available"; textSize = 9.5f; setTextColor(TeleclaspDesign.secondary) })
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(TextView(context).apply {
        // A chosen plan shows its price through money; otherwise a large chevron is shown.
        text = plan?.let { money(it.price) } ?: "›"; textSize = if (plan == null) 25f else 12f
        setTextColor(if (plan != null) TeleclaspDesign.ink else TeleclaspDesign.secondary); setTypeface(typeface, Typeface.BOLD)
      })
    }
  }

  fun summaryRow(context: Context, label: String, value: String, emphasize: Boolean = false): LinearLayout {
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, dp(7), 0, dp(7))
      // The label takes the remaining width through weight 1, which pushes the value to the right
      // edge.
      addView(TextView(context).apply { text = label; textSize = 10.5f; setTextColor(TeleclaspDesign.secondary) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // With emphasize set, the value is shown larger and in orange.
      addView(TextView(context).apply { text = value; textSize = if (emphasize) 15f else 11f; setTextColor(if (emphasize) TeleclaspDesign.orange else TeleclaspDesign.ink); setTypeface(typeface, Typeface.BOLD) })
    }
  }
}
