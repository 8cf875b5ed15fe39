package com.garnotec.app.ui.services

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garnotec.app.ApiClient
import com.garnotec.app.CustomerSession
import com.garnotec.app.ui.TeleclaspSkeleton
import com.garnotec.app.ui.UiKit
import com.garnotec.app.ui.home.TeleclaspDesign
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The shared base of the Ask Oga, Ask pay, Auto-renew and Invoices screens: a scrolling page that
 * each screen fills through these builders, and call(), the blocking backend request they make from
 * worker threads. Colours follow TeleclaspDesign; sizes are in dp, truncated toward zero.
 */
abstract class AskBase(protected val context: Context) {
    protected val INK = TeleclaspDesign.ink
    protected val MUTED = TeleclaspDesign.secondary
    protected val BORDER = TeleclaspDesign.border
    protected val GREEN = TeleclaspDesign.success
    protected val ORANGE = TeleclaspDesign.orange
    protected val RED = UiKit.red
    protected val AMBER = TeleclaspDesign.amber

    /** The page column; newPage() makes a fresh one each time. */
    protected lateinit var page: LinearLayout

    /** Makes a new page and returns the scroll view that holds it (the screen's root). */
    protected fun newPage(): View {
        page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(28))
        }
        return ScrollView(context).apply {
            isFillViewport = true
            setBackgroundColor(TeleclaspDesign.background)
            addView(page)
        }
    }

    protected fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    /** Full width with top/bottom margins in dp; with a weight, a width-0 cell of a horizontal row. */
    protected fun lp(top: Int, bottom: Int, weight: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(if (weight > 0f) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, weight).apply { topMargin = dp(top); bottomMargin = dp(bottom) }

    protected fun box(fill: Int, radius: Int, stroke: Int? = null): GradientDrawable = UiKit.bg(context, fill, radius, stroke)

    /** The colour with its alpha set to [alpha] of 255. */
    protected fun tint(color: Int, alpha: Int): Int = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

    protected fun tv(text: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** Orange when primary, else white with a border; a later setOnClickListener replaces onClick. */
    protected fun button(label: String, primary: Boolean, onClick: () -> Unit): Button =
        (if (primary) UiKit.primary(context, label) else UiKit.secondary(context, label)).apply { setOnClickListener { onClick() } }

    /** Adds a back arrow and the title to the page. */
    protected fun header(title: String, onBack: () -> Unit) {
        page.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(tv("‹", 34f, INK).apply {
                gravity = Gravity.CENTER
                contentDescription = "Back"
                setOnClickListener { onBack() }
            }, LinearLayout.LayoutParams(dp(42), dp(50)))
            addView(tv(title, 22f, INK, true))
        })
    }

    /** Adds an orange banner with a title and a line under it. */
    protected fun hero(title: String, sub: String) {
        page.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#FF6815"), Color.parseColor("#C93F00"))).apply { cornerRadius = dp(22).toFloat() }
            addView(tv(title, 20f, Color.WHITE, true))
            addView(tv(sub, 13f, Color.parseColor("#FFE6D6")), lp(6, 0))
        }, lp(6, 8))
    }

    /** Adds a small caption, as given (not upper-cased). */
    protected fun label(text: String) {
        page.addView(tv(text, 13f, MUTED, true), lp(12, 5))
    }

    protected fun input(hint: String, type: Int, maxLen: Int, value: String = ""): EditText = EditText(context).apply {
        this.hint = hint
        inputType = type
        setText(value)
        filters = arrayOf(InputFilter.LengthFilter(maxLen))
        setTextColor(INK)
        setHintTextColor(MUTED)
        textSize = 16f
        background = box(Color.WHITE, 12, BORDER)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /** Calls onChange with the field's (untrimmed) text on every later change. */
    protected fun watch(field: EditText, onChange: (String) -> Unit) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onChange(s.toString())
        })
    }

    protected fun chip(text: String, selected: Boolean, onClick: () -> Unit): TextView =
        tv(text, 14f, if (selected) Color.WHITE else INK, selected).apply {
            background = box(if (selected) ORANGE else Color.WHITE, 20, if (selected) ORANGE else BORDER)
            setPadding(dp(14), dp(9), dp(14), dp(9))
            setOnClickListener { onClick() }
        }

    /** A horizontally scrolling row of chips. */
    protected fun chipRow(chips: List<View>): View = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            chips.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) }) }
        })
    }

    protected fun pill(text: String, color: Int): TextView = tv(text, 11f, color, true).apply {
        background = box(tint(color, 30), 100)
        setPadding(dp(10), dp(5), dp(10), dp(5))
    }

    protected fun skeleton(rows: Int): View = TeleclaspSkeleton.serviceLoading(context, rows)

    /** Whole naira, e.g. 1500 → "₦1,500". */
    protected fun money(naira: Number): String = "₦" + NumberFormat.getNumberInstance(Locale.US).format(naira.toLong())

    protected fun netLabel(network: String): String = when (network) {
        "AIRTEL" -> "Airtel"
        "GLO" -> "Glo"
        "9MOBILE" -> "9mobile"
        else -> network
    }

    /**
     * A blocking request to the backend with the customer's bearer token: (HTTP status, JSON body).
     * Error bodies are parsed too; the body is null when empty or not JSON; status 0 means no reply.
     */
    protected fun call(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject?> =
        ApiClient.exchange(method, CustomerSession.getToken(context), path, body)

    /** Runs the block on the main thread. */
    protected fun ui(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    protected fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, "Share")
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    protected fun copy(text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Billam", text))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
