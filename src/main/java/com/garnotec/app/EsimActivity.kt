/*
 * Builds a Travel eSIM browser entirely in code, with no layout resources. The activity first
 * shows a spinner and then fetches regions on a background thread, rendering either a destination
 * list or a message card. Tapping a destination replaces the same scrolling `body` container with
 * a spinner and then with that region's plan cards. Every screen change clears `body` and refills
 * it, so screens never stack and the header stays fixed. Network calls run off the main thread and
 * hand results back through `runOnUiThread` before any view is touched.
 */
package com.garnotec.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garnotec.app.ui.TeleclaspSpinner
import org.json.JSONArray
import org.json.JSONObject

class EsimActivity : Activity() {
    /**
     * Colour palette shared by every builder below, parsed once per activity instance.
     */
    private val ink = Color.parseColor("#151A2B"); private val slate = Color.parseColor("#667085")
    private val muted = Color.parseColor("#98A2B3"); private val line = Color.parseColor("#E7EAF0")
    private val paper = Color.parseColor("#F7F8FA"); private val brand = Color.parseColor("#315FE5")
    private val soft = Color.parseColor("#EDF2FF"); private val violet = Color.parseColor("#7A55D9")
    /**
     * The only container that changes between screens; `shell` assigns it, and it must run before
     * `loading`, `render`, `packageList` or `missing` touch it.
     */
    private lateinit var body: LinearLayout

    /**
     * `shell` must come first because `regions` may call `missing` right away, which writes into
     * `body`.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); shell(); regions() }
    /**
     * Converts density-independent units to pixels and truncates toward zero, so `dp(16)` on a
     * 2.75 density screen gives 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Returns a rounded fill with an optional one-dp border; `destination`, `planCard` and `card`
     * pass the border colour, while the intro panel and the initial badge omit it.
     */
    private fun round(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }
    /**
     * Only non-normal styles call `setTypeface`, so plain labels keep the default face unchanged.
     */
    private fun text(value: String, size: Float, color: Int = ink, style: Int = Typeface.NORMAL) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); if (style != Typeface.NORMAL) setTypeface(typeface, style)
    }

    /**
     * Lays out a fixed white header above a scroll area whose weight gives it all remaining
     * height, then shows the loading state.
     */
    private fun shell() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(paper) }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(18), dp(14)); setBackgroundColor(Color.WHITE)
        }
        // The back arrow closes the activity rather than stepping back from the plan list to the
        // destinations.
        header.addView(text("‹", 32f, ink, Typeface.BOLD).apply { gravity = Gravity.CENTER; contentDescription = "Back"; setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(42), dp(42)))
        val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(text("Travel eSIM", 19f, ink, Typeface.BOLD))
        titles.addView(text("Mobile data for your next destination", 9.5f, slate))
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(17), dp(16), dp(30)) }
        // A height of 0 with weight 1 lets the ScrollView take whatever space the header leaves.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root); loading()
    }

    /**
     * Loading state: the intro panel above a centred spinner and caption.
     */
    private fun loading() {
        body.removeAllViews(); body.addView(intro())
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, dp(40), 0, dp(40))
            addView(TeleclaspSpinner(context).apply { start() }, LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(text("Finding destinations…", 12f, slate).apply { setPadding(0, dp(12), 0, 0) })
        })
    }

    private fun intro(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(20)); background = round(ink, 24)
        addView(text("GLOBAL CONNECTIVITY", 9.5f, Color.parseColor("#AFC3FF"), Typeface.BOLD))
        addView(text("Land connected.", 24f, Color.WHITE, Typeface.BOLD).apply { setPadding(0, dp(6), 0, dp(5)) })
        addView(text("Choose your destination and get a travel data plan without changing your physical SIM.", 12f, Color.parseColor("#CAD1DE")))
    }

    /**
     * Without a stored token, no request is made and only the sign-in message appears.
     */
    private fun regions() {
        val token = CustomerSession.getToken(this)
        if (token.isNullOrBlank()) return missing("Sign in again to browse Travel eSIM plans.")
        // The network call blocks, so it runs on a plain thread; rendering is posted back to the
        // UI thread because views may only change there.
        Thread {
            val result = ApiClient.getEsimRegions(token)
            // A null result or a `success` flag that is not true both lead to the same "getting
            // ready" message.
            runOnUiThread { if (result != null && result.optBoolean("success")) render(result) else missing("Travel eSIM is getting ready. Check back soon.") }
        }.start()
    }

    private fun render(json: JSONObject) {
        // The region array may sit under `regions` or `data`, either at the top level or one
        // object deeper; see `array`.
        body.removeAllViews(); body.addView(intro()); val rows = array(json, "regions", "data")
        body.addView(text("CHOOSE A DESTINATION", 10f, slate, Typeface.BOLD).apply { letterSpacing = .08f; setPadding(0, dp(24), 0, dp(9)) })
        // An empty or absent list still shows the section heading, followed by a single "no
        // destinations" card.
        if (rows == null || rows.length() == 0) { body.addView(card("No destinations are available right now.")); return }
        for (index in 0 until rows.length()) {
            val region = rows.optJSONObject(index) ?: continue
            // `name` falls back to `code`, so an entry with a `code` but no `name` is listed under
            // its code; entries where both end up blank are skipped.
            val code = region.optString("code", ""); val name = region.optString("name", code); if (code.isBlank() || name.isBlank()) continue
            body.addView(destination(name, code), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) })
        }
        body.addView(text("Your eSIM must be supported by your device. Network availability and speeds depend on the destination and local operator.", 9.5f, muted).apply { setPadding(dp(4), dp(10), dp(4), 0) })
    }

    /**
     * One tappable row per region, showing the first letter of the name as a badge, the name
     * itself and a chevron.
     */
    private fun destination(name: String, code: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(15), dp(12), dp(12), dp(12)); background = round(Color.WHITE, 17, line)
        isClickable = true; isFocusable = true; setOnClickListener { packages(code, name) }
        // The corner radius of 100dp exceeds half of the 42dp side, which rounds the badge into a
        // circle.
        addView(text(name.take(1).uppercase(), 15f, brand, Typeface.BOLD).apply { gravity = Gravity.CENTER; background = round(soft, 100) }, LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(13) })
        addView(LinearLayout(this@EsimActivity).apply { orientation = LinearLayout.VERTICAL; addView(text(name, 13.5f, ink, Typeface.BOLD)); addView(text("View available plans", 9.5f, slate)) }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(text("›", 24f, slate))
    }

    /**
     * Immediately swaps the list for a titled spinner, so a tap gives feedback before the request
     * returns.
     */
    private fun packages(code: String, name: String) {
        body.removeAllViews(); body.addView(text(name, 22f, ink, Typeface.BOLD)); body.addView(text("Travel data plans", 11f, slate).apply { setPadding(0, dp(3), 0, dp(18)) })
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(30), 0, dp(30))
            addView(TeleclaspSpinner(context).apply { start() }, LinearLayout.LayoutParams(dp(56), dp(56)))
        })
        val token = CustomerSession.getToken(this)?.takeIf { it.isNotBlank() } ?: return missing("Sign in again to browse Travel eSIM plans.")
        // `result` may be null; `packageList` treats that the same as an unsuccessful response.
        Thread { val result = ApiClient.getEsimPackages(token, code); runOnUiThread { packageList(name, result) } }.start()
    }

    private fun packageList(name: String, json: JSONObject?) {
        body.removeAllViews(); body.addView(text(name, 22f, ink, Typeface.BOLD)); body.addView(text("Choose the plan that fits your trip.", 11f, slate).apply { setPadding(0, dp(4), 0, dp(18)) })
        // Reuses `array` with `packages` and `data` as the lookup keys.
        val rows = if (json != null && json.optBoolean("success")) array(json, "packages", "data") else null
        if (rows == null || rows.length() == 0) { body.addView(card("No plans are available for this destination right now.")); return }
        for (index in 0 until rows.length()) {
            val item = rows.optJSONObject(index) ?: continue
            // The plan code is read from `code`, or from `package_code` when `code` is missing.
            val code = item.optString("code", item.optString("package_code", ""))
            body.addView(planCard(code, item.optString("name", "Travel data"), item.optString("data_display", ""), item.optString("validity_display", ""), item.optString("price_display", ""), item.optString("speed", "")), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    /**
     * Shows a name and price row, an optional line of specs, and a "View plan" link.
     */
    private fun planCard(code: String, name: String, data: String, days: String, price: String, speed: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(17), dp(15), dp(17), dp(15)); background = round(Color.WHITE, 18, line)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(text(name, 14f, ink, Typeface.BOLD), LinearLayout.LayoutParams(0, -2, 1f))
            if (price.isNotBlank()) addView(text(price, 15f, brand, Typeface.BOLD))
        })
        // Blank specs are dropped before joining, so "5 GB", "7 days" and "" become "5 GB  •  7
        // days", and all blanks give no spec line at all.
        val specs = listOf(data, days, speed).filter { it.isNotBlank() }.joinToString("  •  ")
        if (specs.isNotBlank()) addView(text(specs, 10.5f, slate).apply { setPadding(0, dp(7), 0, 0) })
        addView(text("View plan  →", 11f, violet, Typeface.BOLD).apply { setPadding(0, dp(12), 0, 0) })
        // Tapping a plan only shows the checkout-unavailable message, which replaces the whole
        // plan list.
        setOnClickListener { missing("This Travel eSIM plan is not available for checkout yet.") }; isClickable = code.isNotBlank()
    }

    /**
     * Shared fallback screen: the intro panel followed by a message card placed 18dp below it.
     */
    private fun missing(message: String) { body.removeAllViews(); body.addView(intro()); body.addView(card(message), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) }) }
    /**
     * A centred white card with the fixed "Travel eSIM" title above the given message.
     */
    private fun card(message: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(22), dp(28), dp(22), dp(28)); background = round(Color.WHITE, 20, line); addView(text("Travel eSIM", 18f, ink, Typeface.BOLD)); addView(text(message, 11f, slate).apply { gravity = Gravity.CENTER; setPadding(0, dp(7), 0, 0) }) }
    // Takes the first array found under the given keys, either directly or one level down in a nested object.
    private fun array(json: JSONObject, vararg names: String): JSONArray? { for (name in names) { json.optJSONArray(name)?.let { return it }; json.optJSONObject(name)?.let { nested -> nested.optJSONArray("regions")?.let { return it }; nested.optJSONArray("packages")?.let { return it }; nested.optJSONArray("data")?.let { return it } } }; return null }
}
