/*
 * Stores service-selection settings in a private shared-preferences file: a mode, a "|"-joined
 * list of picked titles, and one tap counter per title under "use_<title>". order reorders any
 * list either by those picks or by the counters. dashboard applies order to home service items,
 * trims them to the slot limit, wraps each action so a tap bumps its counter, and keeps "More"
 * last. showCustomize builds a dialog in code over a local copy of the mode and picks, and refresh
 * repaints the mode buttons, hint and number badges from that copy after every change. The mode
 * and picks reach preferences only through Save, and most entry points swallow any Throwable and
 * fall back to defaults or the input list.
 */
package com.garnotec.app.ui.home

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Service selection: services ordered by how often they are used, or by the
 * customer's own picks, stored in shared preferences.
 */
object ServicePrefs {
    /**
     * Keys inside this file are "mode", "pins" and one "use_<title>" counter per tapped service.
     */
    private const val FILE = "tc_service_prefs"
    const val MODE_MOST_USED = "most_used"
    const val MODE_PICKS = "my_picks"
    /**
     * Appears here only in refresh's hint, which tells the customer how many of their first picks
     * show on Home.
     */
    const val STRIP_COUNT = 4
    /**
     * Caps both the dialog's selection and dashboard's slot count, where "More" takes slots too:
     * one "More" item leaves 7 services.
     */
    const val MAX_PICKS = 8

    // Full catalogue a customer can pick from.
    val CATALOG = listOf(
        "Airtime", "Data", "Power", "TV", "Betting", "Jara",
        "Ask Oga", "Travel eSIM", "Transfer", "Recharge PIN",
        "Education", "Airtime Cash", "Add Money", "Pay My People", "Transactions"
    )

    // Short label for a service title.
    fun shortLabel(title: String): String = when (title) {
        "Add Money" -> "Add money"
        "Recharge PIN" -> "PIN"
        "Travel eSIM" -> "eSIM"
        "Transactions" -> "History"
        "Pay My People" -> "People"
        "Airtime Cash" -> "Cash"
        else -> title
    }

    /**
     * Goes through applicationContext so the same preferences are reached whichever Activity or
     * dialog context is passed.
     */
    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun mode(c: Context): String =
        sp(c).getString("mode", MODE_MOST_USED) ?: MODE_MOST_USED

    /**
     * Stored as e.g. "Power|Airtime"; an empty or missing value splits to [""], which the blank
     * filter turns into an empty list.
     */
    fun pins(c: Context): List<String> =
        (sp(c).getString("pins", "") ?: "")
            .split("|").filter { it.isNotBlank() }

    // Bump how often a service is used (tapped). Best-effort.
    fun recordUse(c: Context, title: String) = try {
        // Read-then-write increment, with the write applied asynchronously; the "use_" prefix is
        // also what Reset deletes.
        val p = sp(c); val k = "use_$title"; p.edit().putInt(k, p.getInt(k, 0) + 1).apply()
    } catch (e: Throwable) {}

    /**
     * A title never tapped has no key and counts as 0.
     */
    private fun uses(c: Context, title: String): Int =
        try { sp(c).getInt("use_$title", 0) } catch (e: Throwable) { 0 }

    // Reorder a list by the customer's chosen mode. My picks → picks first;
    // Most used → most-frequent first. On any error, returns the list untouched.
    fun <T> order(c: Context, items: List<T>, titleOf: (T) -> String): List<T> = try {
        // Mode is read on every call, so a saved change takes effect the next time a list is
        // ordered.
        if (mode(c) == MODE_PICKS) {
            // Keeps pin order and drops pins with no matching item. Example: pins [Power,
            // Airtime], items [Airtime, Data, Power] gives pinned [Power, Airtime].
            val pinned = pins(c).mapNotNull { n -> items.firstOrNull { titleOf(it) == n } }
            // Unpinned items keep their input order after the pins, so the example ends as [Power,
            // Airtime, Data].
            pinned + items.filter { it !in pinned }
        } else {
            // The sort is stable, so equal counts keep input order; the selector runs per
            // comparison, so a title's count can be read more than once.
            items.sortedByDescending { uses(c, titleOf(it)) }
        }
    } catch (e: Throwable) { items }

    // Ordered services (up to MAX_PICKS together with "More"), "More" kept last;
    // every tap on a service records a use.
    fun dashboard(c: Context, items: List<TeleclaspHomeUi.ServiceItem>):
        List<TeleclaspHomeUi.ServiceItem> = try {
        // "More" items are split off so they are never reordered or cut by take.
        val more = items.filter { it.title == "More" }
        val svc = items.filter { it.title != "More" }
        // Example: 14 services and one "More" give count 7, so the result is 7 ordered services
        // plus "More", 8 tiles in all; take returns everything when fewer remain.
        val count = MAX_PICKS - more.size
        val ordered = order(c, svc) { it.title }.take(count)
        // The wrapper records the use before running the item's original action, which is captured
        // from s.
        ordered.map { s ->
            s.copy(action = { recordUse(c, s.title); s.action.invoke() })
        } + more
    } catch (e: Throwable) { items }

    // ── Service Selection popup ───────────────────────────────────────────────
    // onClosed runs when the dialog goes, so a shown home can take the saved order.
    fun showCustomize(ctx: Context, onClosed: () -> Unit = {}) {
        try {
            val dp = ctx.resources.displayMetrics.density
            fun px(v: Int) = (v * dp).toInt()
            val orange = TeleclaspDesign.orange
            val ink = TeleclaspDesign.ink
            val secondary = TeleclaspDesign.secondary
            val border = TeleclaspDesign.border
            val surface = TeleclaspDesign.surface

            val dlg = Dialog(ctx)
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Working copies edited by the dialog; Cancel or any dismissal without Save leaves the
            // stored mode and picks unchanged.
            var pickedMode = mode(ctx)
            val selected = pins(ctx).toMutableList()

            // Rounded background used for the card and the Save button; the 1dp border is added
            // only when a stroke colour is given.
            fun pill(color: Int, radius: Int, stroke: Int?) = GradientDrawable().apply {
                setColor(color); cornerRadius = px(radius).toFloat()
                if (stroke != null) setStroke(px(1), stroke)
            }

            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = pill(surface, 22, border)
                setPadding(px(20), px(20), px(20), px(16))
            }

            root.addView(TextView(ctx).apply {
                text = "Customize services"; textSize = 20f; setTextColor(ink)
                setTypeface(null, Typeface.BOLD)
            })
            val hint = TextView(ctx).apply {
                textSize = 12f; setTextColor(secondary)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = px(6); bottomMargin = px(12) }
            }
            root.addView(hint)

            // Filled in CATALOG order by the row loop below, before the first refresh; refresh
            // walks it to repaint each row's badge.
            val numViews = LinkedHashMap<String, TextView>()

            // Mode segmented control
            val modeBar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val mostBtn = TextView(ctx); val picksBtn = TextView(ctx)
            modeBar.addView(mostBtn, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = px(6) })
            modeBar.addView(picksBtn, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = px(6) })
            root.addView(modeBar)
            // Switching mode leaves the selection intact, so picks survive a trip to Most used and
            // back.
            mostBtn.setOnClickListener {
                pickedMode = MODE_MOST_USED
                refresh(mostBtn, picksBtn, hint, numViews, selected, pickedMode,
                    orange, secondary, surface, border, ink, ::px)
            }
            picksBtn.setOnClickListener {
                pickedMode = MODE_PICKS
                refresh(mostBtn, picksBtn, hint, numViews, selected, pickedMode,
                    orange, secondary, surface, border, ink, ::px)
            }

            // Per-service rows with number badge
            val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            for (name in CATALOG) {
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(px(4), px(11), px(4), px(11))
                }
                row.addView(TextView(ctx).apply {
                    text = name; textSize = 15f; setTextColor(ink)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val num = TextView(ctx).apply {
                    gravity = Gravity.CENTER; textSize = 13f
                    setTypeface(null, Typeface.BOLD)
                }
                row.addView(num, LinearLayout.LayoutParams(px(30), px(30)))
                // tapping a row toggles pick
                row.setOnClickListener {
                    // Any toggle, removal included, switches the mode to My picks; removing a pick
                    // shifts later badges down, e.g. dropping B from [A, B, C] makes C show 2.
                    if (selected.contains(name)) { selected.remove(name); pickedMode = MODE_PICKS }
                    else if (selected.size >= MAX_PICKS) {
                        // Returns before refresh, so a ninth pick changes neither the list nor the
                        // screen.
                        Toast.makeText(ctx, "You can pick up to $MAX_PICKS services",
                            Toast.LENGTH_SHORT).show(); return@setOnClickListener
                    } else { selected.add(name); pickedMode = MODE_PICKS }
                    refresh(mostBtn, picksBtn, hint, numViews, selected, pickedMode,
                        orange, muted = secondary, surface, border, ink, ::px)
                }
                numViews[name] = num
                list.addView(row)
            }
            // The list scrolls inside a fixed 300dp height so all catalogue rows fit without
            // growing the dialog.
            val scroll = ScrollView(ctx).apply { addView(list) }
            root.addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(300)).apply { topMargin = px(8) })

            // Footer buttons
            val foot = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val reset = TextView(ctx).apply {
                text = "Reset"; textSize = 14f; setTextColor(secondary)
                setPadding(px(8), px(12), px(8), px(12))
                setOnClickListener {
                    // Picks and mode are reset only locally, but the use counters are deleted from
                    // preferences at once, so Cancel afterwards does not bring them back.
                    selected.clear(); pickedMode = MODE_MOST_USED
                    runCatching {
                        val p = sp(ctx); val e = p.edit()
                        // Keys come from a snapshot of all entries, and every removal goes through
                        // the one editor applied afterwards.
                        for (k in p.all.keys) if (k.startsWith("use_")) e.remove(k)
                        e.apply()
                    }
                    refresh(mostBtn, picksBtn, hint, numViews, selected, pickedMode,
                        orange, secondary, surface, border, ink, ::px)
                }
            }
            val cancel = TextView(ctx).apply {
                text = "Cancel"; textSize = 14f; setTextColor(ink)
                setPadding(px(14), px(12), px(14), px(12))
                setOnClickListener { dlg.dismiss() }
            }
            val save = TextView(ctx).apply {
                text = "Save"; textSize = 14f; gravity = Gravity.CENTER
                setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                background = pill(orange, 12, null)
                setPadding(px(22), px(12), px(22), px(12))
                setOnClickListener {
                    // The selection's order becomes the pin order, e.g. [Power, Airtime] is stored
                    // as "Power|Airtime"; picks are saved even in Most used mode.
                    sp(ctx).edit().putString("mode", pickedMode)
                        .putString("pins", selected.joinToString("|")).apply()
                    Toast.makeText(ctx, "Saved. Your services are updated.",
                        Toast.LENGTH_SHORT).show()
                    dlg.dismiss()
                }
            }
            foot.addView(reset)
            // Weighted spacer pushes Cancel and Save to the right edge, with Reset alone on the
            // left.
            foot.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            foot.addView(cancel); foot.addView(save)
            root.addView(foot, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(10) })

            // Paints the initial state so buttons, hint and badges are filled before the dialog
            // appears.
            refresh(mostBtn, picksBtn, hint, numViews, selected, pickedMode,
                orange, secondary, surface, border, ink, ::px)
            dlg.setContentView(root)
            // Fires on every dismissal, whether from Save, Cancel, back or a tap outside.
            dlg.setOnDismissListener { onClosed() }
            // Clears the window's default background so only the root's rounded card shows.
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Width is 92% of the screen; height follows the content.
            dlg.window?.setLayout(
                (ctx.resources.displayMetrics.widthPixels * 0.92).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dlg.show()
        } catch (e: Throwable) {}
    }

    /**
     * Holds no state of its own: every call rebuilds the segment and badge visuals from the values
     * passed in.
     */
    private fun refresh(
        mostBtn: TextView, picksBtn: TextView, hint: TextView,
        numViews: Map<String, TextView>, selected: MutableList<String>,
        pickedMode: String,
        orange: Int, muted: Int, surface: Int, border: Int, ink: Int,
        px: (Int) -> Int
    ) {
        fun seg(b: TextView, on: Boolean, label: String) {
            b.text = label; b.textSize = 13f; b.gravity = Gravity.CENTER
            b.setTypeface(null, Typeface.BOLD)
            b.setTextColor(if (on) Color.WHITE else ink)
            b.background = GradientDrawable().apply {
                setColor(if (on) orange else surface); cornerRadius = px(12).toFloat()
                if (!on) setStroke(px(1), border)
            }
            b.setPadding(px(8), px(12), px(8), px(12))
        }
        seg(mostBtn, pickedMode == MODE_MOST_USED, "Most used\n(automatic)")
        seg(picksBtn, pickedMode == MODE_PICKS, "My picks\n(you choose)")
        hint.text = if (pickedMode == MODE_PICKS)
            "Tap services to pick up to $MAX_PICKS. Your first $STRIP_COUNT show on Home; all picks lead the All services list."
        else "Services you use most move to the top automatically."
        // A picked service shows its 1-based position in the selection; any other shows "+".
        for ((name, badge) in numViews) {
            val idx = selected.indexOf(name)
            if (idx >= 0) {
                badge.text = "${idx + 1}"
                badge.setTextColor(Color.WHITE)
                badge.background = GradientDrawable().apply {
                    setColor(orange); cornerRadius = px(15).toFloat()
                }
            } else {
                badge.text = "+"; badge.setTextColor(muted)
                badge.background = GradientDrawable().apply {
                    setColor(surface); cornerRadius = px(15).toFloat()
                    setStroke(px(1), border)
                }
            }
        }
    }
}
