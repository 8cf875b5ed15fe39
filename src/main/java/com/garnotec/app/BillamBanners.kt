/*
 * Shows server-chosen banners over an activity's content view: a card at the top and a bottom
 * sheet. Each is built in code and removed by a close method that reports the event. onHome posts
 * to the main thread, where start checks the throttle and the login token, fetches on a worker
 * thread, and posts the JSON back to the main thread for parse, showStrip and a delayed showPopup.
 * The shown ids, the fetch timestamp and flag, and the image cache live in this object and are
 * shared by every call. The promotions switch saves a local preference, clears the throttle and
 * posts the choice to the same endpoint.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL
import java.util.HashSet

import org.json.JSONObject

/**
 * BillamBanners — server-driven banners on the home screen:
 *  - STRIP  = a floating card near the top of the content view
 *  - POPUP  = a bottom sheet over a scrim
 *
 * Promotional banners follow the "Promotions & announcements" setting (on by default).
 * Reduced motion is honoured: animations become instant.
 */
object BillamBanners {

    // ---- endpoint ----
    private const val API = "https://banners.example/api/customer-banners.php"
    /**
     * Preferences file shared by isPromosEnabled, setPromos and start; "promos" is the only key
     * used.
     */
    private const val PREFS = "billam_banner_prefs"
    /**
     * These tags mark the live views. start, showStrip and the delayed popup check look for them
     * with findViewWithTag so a second copy is not stacked. The close methods clear the tag so a
     * view that is animating out no longer blocks a new one.
     */
    private const val TAG_STRIP = "billam_banner_strip"
    private const val TAG_POPUP = "billam_banner_popup"

    // ---- palette ----
    private val INK = Color.parseColor("#151A2B")
    /**
     * Text and border colours shared by the settings row and both banner kinds. ORANGE only tints
     * the checked switch track.
     */
    private val SECONDARY = Color.parseColor("#667085")
    private val MUTED = Color.parseColor("#98A2B3")
    private val BORDER = Color.parseColor("#E7EAF0")
    private val ORANGE = Color.parseColor("#FF6815")

    /**
     * Accent colour, pale background colour and the chip label shown above the popup title for one
     * style.
     */
    private class Look(val accent: Int, val soft: Int, val label: String)

    /**
     * Any style other than the three named ones falls through to the last entry, including parse's
     * "info" default and an empty string.
     */
    private fun look(style: String): Look = when (style) {
        "success" -> Look(Color.parseColor("#169B5A"), Color.parseColor("#EAF8F0"), "Good news")
        "warning" -> Look(Color.parseColor("#E89A17"), Color.parseColor("#FFF6DF"), "Notice")
        "promo"   -> Look(Color.parseColor("#FF6815"), Color.parseColor("#FFF1E8"), "Offer")
        else      -> Look(Color.parseColor("#315FE5"), Color.parseColor("#EDF2FF"), "Info")
    }

    /**
     * Parsed banner payload. The strings come from optString, so a missing field holds the default
     * given in parse rather than null. kind is stored, but the shown code picks strip or popup by
     * the JSON key the object came under.
     */
    private class Banner(
        val id: Int,
        val kind: String,
        val style: String,
        val title: String,
        val body: String,
        val imageUrl: String,
        val ctaLabel: String,
        val ctaAction: String,
        val ctaUrl: String,
        val dismissible: Boolean,
        val canHide: Boolean
    )

    /**
     * Fetch results, delayed popups and decoded images are posted here because views may only be
     * touched on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * An id is added when its banner is shown, not when it is dismissed. A banner seen once is
     * therefore skipped for the rest of the process, even if the server keeps returning it.
     */
    private val shown = HashSet<Int>()          // banner ids already shown in this process
    private val images = LruCache<String, Bitmap>(8)   // decoded banner images, keyed by URL
    /**
     * Set only after a successful response; 0 means the next visit may fetch. With MIN_GAP_MS = 5
     * × 60 × 1000 = 300000 ms, a home visit within five minutes of the last success does nothing.
     */
    private var lastFetchAt = 0L
    private const val MIN_GAP_MS = 5 * 60 * 1000L
    /**
     * True while a request is in flight, so repeated onHome calls do not start parallel fetches.
     */
    private var fetching = false

    /** Safe to call repeatedly; fetches are throttled. */
    fun onHome(activity: Activity, onAction: (action: String, url: String) -> Unit) {
        // Posting runs start after the caller's current main-thread work, and the catch keeps any
        // failure in start from reaching the caller. The home view shown now is the one that asks.
        val home = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
        main.post { try { start(activity, onAction, home) } catch (_: Throwable) { /* ignored */ } }
    }

    // ---- preference ----

    fun isPromosEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("promos", true)

    /** Toggle promotional banners (default ON). Synced best-effort to the server. */
    fun setPromos(context: Context, enabled: Boolean) {
        // apply writes to disk asynchronously, but isPromosEnabled sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("promos", enabled).apply()
        // Allow the next home visit to re-evaluate immediately.
        lastFetchAt = 0L
        // Without a token the change stays local. Either way, the next successful fetch in start
        // copies the server's promos flag over this value.
        CustomerSession.getToken(context)?.let { token ->
            Thread {
                // Runs off the main thread; the response is ignored.
                try { call(token, "POST", JSONObject().put("action", "pref").put("promos", enabled)) }
                catch (_: Throwable) { /* local pref already saved */ }
            }.start()
        }
    }

    /** Switch row for the promotions preference. */
    fun settingsRow(activity: Activity): View {
        val ctx = activity
        // The text column takes the remaining width (zero width, weight 1), and the switch keeps
        // its natural size on the right.
        val r = LinearLayout(ctx)
        r.orientation = LinearLayout.HORIZONTAL
        r.gravity = Gravity.CENTER_VERTICAL
        r.setPadding(ctx.dp(16), ctx.dp(14), ctx.dp(16), ctx.dp(14))
        r.background = rounded(Color.WHITE, ctx.dp(16).toFloat(), BORDER, ctx.dp(1))

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val title = TextView(ctx).apply {
            this.text = "Promotions & announcements"
            setTextColor(INK); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f); setTypeface(typeface, Typeface.BOLD)
        }
        val subtitle = TextView(ctx).apply {
            this.text = "Offers, tips and product news. Important notices always show."
            setTextColor(SECONDARY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); setPadding(0, ctx.dp(2), 0, 0)
        }
        text.addView(title)
        text.addView(subtitle)
        r.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val toggle = Switch(ctx).apply {
            isChecked = isPromosEnabled(ctx)
            // Tint states are matched in order. The empty state array matches everything, so it
            // must stay last or the checked colour would never apply.
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(ORANGE, BORDER)
            )
            thumbTintList = ColorStateList.valueOf(Color.WHITE)
            contentDescription = "Promotions and announcements"
            // Fires both for taps on the switch and for the row click below, because toggle()
            // changes isChecked.
            setOnCheckedChangeListener { _, checked -> setPromos(activity, checked) }
        }
        r.addView(toggle)
        // Makes the whole row a touch target by delegating to the switch.
        r.setOnClickListener { toggle.toggle() }
        return r
    }

    // ---- fetch ----

    private fun start(activity: Activity, onAction: (String, String) -> Unit, home: View?) {
        // Guards run cheapest first. A finished activity, missing content, an open popup,
        // throttling or a missing token each end the call without any network work.
        if (activity.isFinishing || activity.isDestroyed) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // While a sheet is up no fetch happens at all, so the strip is not refreshed either.
        if (content.findViewWithTag<View>(TAG_POPUP) != null) return   // popup already on screen
        val now = System.currentTimeMillis()
        // Example: lastFetchAt 1,000,000 and now 1,200,000 gives a gap of 200000, which is under
        // 300000, so it returns.
        if (fetching || now - lastFetchAt < MIN_GAP_MS) return
        val token = CustomerSession.getToken(activity) ?: return
        // Remember the current first child; the delayed popup only shows if it is unchanged.
        val homeAtFetch = if (content.childCount > 0) content.getChildAt(0) else null
        if (homeAtFetch !== home) return   // home was left before the fetch began
        // Set on the main thread before the worker starts, so a second onHome posted meanwhile
        // sees it.
        fetching = true
        Thread {
            // Any failure, including a non-JSON body that makes call throw, becomes null.
            val res = try { call(token, "GET", null) } catch (_: Throwable) { null }
            main.post {
                // Cleared before the early returns so a failed request cannot block later fetches.
                // Because lastFetchAt is left untouched on failure, the next onHome tries again
                // without waiting.
                fetching = false
                if (res == null) return@post
                try {
                    if (!res.optBoolean("success", false)) return@post
                    // Only a response with success=true starts the five-minute gap.
                    lastFetchAt = System.currentTimeMillis()
                    // The server's flag replaces the local preference and defaults to true when
                    // absent.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean("promos", res.optBoolean("promos", true)).apply()
                    // The activity may have finished during the network call.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    val strip = parse(res.optJSONObject("strip"))
                    val popup = parse(res.optJSONObject("popup"))
                    // showStrip also returns on its own if a strip is already in the content view.
                    // Like the popup, the strip shows only while the home view is still the first child.
                    if (strip != null && strip.id !in shown && content.getChildAt(0) === homeAtFetch) showStrip(activity, content, strip, onAction)
                    if (popup != null && popup.id !in shown) {
                        // Show the popup shortly after the strip.
                        main.postDelayed({
                            try {
                                // The popup shows only if the home view captured before the fetch
                                // is still the first child, the activity is alive, and no other
                                // sheet arrived in the 700 ms wait.
                                val homeUntouched = content.childCount > 0 &&
                                    content.getChildAt(0) === homeAtFetch &&
                                    !activity.isFinishing && !activity.isDestroyed &&
                                    content.findViewWithTag<View>(TAG_POPUP) == null
                                // A popup skipped here is never added to shown, so a later fetch
                                // can still show it.
                                if (homeUntouched) showPopup(activity, content, popup, onAction)
                            } catch (_: Throwable) { /* best effort */ }
                        }, 700L)
                    }
                } catch (_: Throwable) { /* best effort */ }
            }
        }.start()
    }

    /**
     * Returns null for a missing object or for an id that is absent, zero or negative, so a
     * positive id is what makes a banner real.
     */
    private fun parse(o: JSONObject?): Banner? {
        if (o == null) return null
        val id = o.optInt("id", 0); if (id <= 0) return null
        return Banner(
            id = id,
            kind = o.optString("kind", "popup"),
            style = o.optString("style", "info"),
            title = o.optString("title", ""),
            body = o.optString("body", ""),
            imageUrl = o.optString("image_url", ""),
            ctaLabel = o.optString("cta_label", ""),
            ctaAction = o.optString("cta_action", "none"),
            ctaUrl = o.optString("cta_url", ""),
            dismissible = o.optBoolean("dismissible", true),
            canHide = o.optBoolean("can_hide", false)
        )
    }

    /**
     * Sends one bearer-authorised request to API and returns the parsed JSON for 2xx and error
     * responses alike; callers judge the result by its "success" field. It returns null when there
     * is no body stream and throws on network errors or non-JSON bodies. The connection is always
     * disconnected in finally.
     */
    private fun call(token: String, method: String, body: JSONObject?): JSONObject? {
        val c = URL(API).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = method
            // Allows 10 s to connect and 15 s for each read.
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading it
                // completes the request.
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // Using errorStream on non-2xx codes lets the server's error JSON be returned as well.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            if (stream == null) null else JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally { c.disconnect() }
    }

    /** Best-effort view/click/dismiss/hide report on a worker thread. */
    private fun sendEvent(context: Context, bannerId: Int, event: String) {
        // With no token, no event is sent.
        val token = CustomerSession.getToken(context) ?: return
        Thread {
            try { call(token, "POST", JSONObject().put("action", "event").put("banner_id", bannerId).put("event", event)) }
            catch (_: Throwable) { /* never blocks the UI */ }
        }.start()
    }

    // =========================================================================
    // POPUP — bottom sheet over a scrim, one main action,
    // back key + swipe-down dismissal for dismissible banners.
    // =========================================================================

    private fun showPopup(activity: Activity, content: ViewGroup, b: Banner, onAction: (String, String) -> Unit) {
        // Marked as shown before any view is built, so an exception later in this method still
        // counts the banner as seen.
        shown.add(b.id)
        val look = look(b.style)
        val ctx = activity
        // Read once, so every close path for this sheet uses the same choice.
        val animate = animationsOn(ctx)

        // The overlay fills the content view. Being clickable stops touches reaching the home
        // screen beneath. Being focusable lets it take the back key in the key listener below.
        val overlay = FrameLayout(ctx).apply {
            tag = TAG_POPUP
            setBackgroundColor(Color.parseColor("#99101828"))
            isClickable = true; isFocusable = true; isFocusableInTouchMode = true
            contentDescription = "Announcement: ${b.title}"
        }
        // The card is clickable so taps on it are consumed and never reach the overlay's
        // scrim-dismiss listener.
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val topRadius = ctx.dp(28).toFloat()
            // cornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left.
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Rounded top corners, square bottom corners.
                cornerRadii = floatArrayOf(
                    topRadius, topRadius,
                    topRadius, topRadius,
                    0f, 0f, 0f, 0f
                )
            }
            val hPad = ctx.dp(22); val bPad = ctx.dp(20)
            // Initial padding only; the insets listener later replaces it to add the system bottom
            // inset.
            setPadding(hPad, ctx.dp(10), hPad, bPad)
            isClickable = true; elevation = ctx.dp(12).toFloat()
        }
        // Drag handle.
        card.addView(View(ctx).apply {
            // A 2dp radius on a 4dp-tall bar gives fully rounded ends.
            background = rounded(BORDER, ctx.dp(2).toFloat(), 0, 0)
        }, LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = ctx.dp(14)
        })

        // Hero image (optional, https only, loaded on a worker thread).
        if (b.imageUrl.startsWith("https://")) {
            // Any other URL, including an empty one, adds no image view.
            val imageRadius = ctx.dp(18).toFloat()
            val img = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(look.soft)
                // Clipping to this outline rounds the bitmap's corners, which the background
                // colour alone would not. The outline reads the view's size when it is requested,
                // so it follows layout.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, imageRadius)
                    }
                }
                clipToOutline = true
            }
            card.addView(img, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(160)).apply { bottomMargin = ctx.dp(16) })
            // If loading fails the view becomes GONE, so its 160dp height and 16dp margin drop out
            // of the card.
            loadImage(b.imageUrl, img)
        }

        card.addView(TextView(ctx).apply {
            text = look.label
            setTextColor(look.accent); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f); setTypeface(typeface, Typeface.BOLD)
            setPadding(ctx.dp(10), ctx.dp(4), ctx.dp(10), ctx.dp(4))
            // A radius larger than half the chip's height draws pill-shaped ends.
            background = rounded(look.soft, ctx.dp(99).toFloat(), 0, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ctx.dp(10) })

        card.addView(TextView(ctx).apply {
            text = b.title; setTextColor(INK); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); setTypeface(typeface, Typeface.BOLD)
        })
        if (b.body.isNotEmpty()) {
            card.addView(TextView(ctx).apply {
                text = b.body; setTextColor(SECONDARY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setLineSpacing(0f, 1.15f); setPadding(0, ctx.dp(8), 0, 0)
            })
        }

        // A call to action needs both an action other than "none" and a label. Otherwise the
        // button reads "Got it" and only dismisses.
        val hasCta = b.ctaAction != "none" && b.ctaLabel.isNotEmpty()
        card.addView(TextView(ctx).apply {
            text = if (hasCta) b.ctaLabel else "Got it"
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f); setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER; isClickable = true
            contentDescription = text
            background = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
                rounded(look.accent, ctx.dp(16).toFloat(), 0, 0), null)
            setOnClickListener {
                // onAction runs inside closePopup's finish, after the overlay is removed and after
                // the exit animation when animating, so the host acts with the sheet gone.
                if (hasCta) closePopup(overlay, ctx, b, animate, card, "click") { onAction(b.ctaAction, b.ctaUrl) }
                else closePopup(overlay, ctx, b, animate, card, "dismiss")
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(54)).apply { topMargin = ctx.dp(20) })

        // A non-dismissible sheet gets only the main button, no scrim tap and no swipe. The back
        // key is still consumed below.
        if (b.dismissible) {
            card.addView(TextView(ctx).apply {
                text = "Maybe later"; setTextColor(SECONDARY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); gravity = Gravity.CENTER
                isClickable = true
                setPadding(0, ctx.dp(14), 0, ctx.dp(6))
                setOnClickListener { closePopup(overlay, ctx, b, animate, card, "dismiss") }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Lets the customer hide this banner for good.
            if (b.canHide) {
                card.addView(TextView(ctx).apply {
                    text = "Don't show again"; setTextColor(MUTED); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); gravity = Gravity.CENTER
                    isClickable = true
                    setPadding(0, ctx.dp(6), 0, ctx.dp(4))
                    setOnClickListener { closePopup(overlay, ctx, b, animate, card, "hide") }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // Tapping the scrim dismisses.
            overlay.setOnClickListener { closePopup(overlay, ctx, b, animate, card, "dismiss") }
        }

        // Swipe-down to dismiss.
        if (b.dismissible) {
            // Captured by the listener and reset on each ACTION_DOWN.
            var downY = 0f
            card.setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    // Returning false lets the clickable card's own touch handling claim the
                    // gesture, so later MOVE and UP events keep reaching this listener.
                    MotionEvent.ACTION_DOWN -> { downY = e.rawY; false }
                    MotionEvent.ACTION_MOVE -> {
                        val dy = e.rawY - downY
                        // Only downward drags move the card. Example: down at rawY 900 and a move
                        // to 1000 gives translationY 100 px.
                        if (dy > 0f) { v.translationY = dy; true } else false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // translationY is in pixels and is compared with dp(110); at density 2.0
                        // that is 220 px. A shorter drag springs back in 160 ms.
                        if (v.translationY > ctx.dp(110)) closePopup(overlay, ctx, b, animate, card, "dismiss")
                        else if (v.translationY > 0f) v.animate().translationY(0f).setDuration(160).start()
                        false
                    }
                    else -> false
                }
            }
        }
        // Back closes dismissible sheets; the key is consumed either way.
        overlay.setOnKeyListener { _, keyCode, e ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Closes on key-up only. Every back event, down or up, returns true, so back never
                // reaches the activity while the overlay has focus.
                if (e.action == KeyEvent.ACTION_UP && b.dismissible)
                    closePopup(overlay, ctx, b, animate, card, "dismiss")
                true
            } else false
        }

        // Gravity.BOTTOM pins the card to the bottom of the full-size overlay.
        overlay.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Keep the sheet above the bottom system inset.
        overlay.setOnApplyWindowInsetsListener { _, insets ->
            val bottom = insets.systemWindowInsetBottom
            // All four paddings are rewritten so only the bottom grows. Example at density 3: 60
            // px plus a 48 px bottom inset gives 108 px.
            card.setPadding(ctx.dp(22), ctx.dp(10), ctx.dp(22), ctx.dp(20) + bottom)
            insets
        }
        content.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Asks for a new insets pass, because the overlay was attached after the window's last
        // one.
        overlay.requestApplyInsets()
        // Focus lets the overlay's key listener receive the back key.
        overlay.requestFocus()
        // Reported once per showing, before any animation.
        sendEvent(ctx, b.id, "view")

        if (animate) {
            // Alpha 0 and INVISIBLE hide the sheet until layout. The posted block runs after
            // layout, when card.height is known, so the card can start exactly one height below
            // its resting place.
            overlay.alpha = 0f
            card.visibility = View.INVISIBLE
            card.post {
                card.translationY = card.height.toFloat()
                card.visibility = View.VISIBLE
                overlay.animate().alpha(1f).setDuration(220).start()
                card.animate().translationY(0f).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
            }
        }
    }

    /**
     * Every popup close path goes through here. It reports event (a null event sends nothing),
     * removes the overlay from its parent, then runs onDone. Without animation this all happens at
     * once; otherwise it happens when the card's slide ends.
     */
    private fun closePopup(overlay: FrameLayout, ctx: Context, b: Banner, animate: Boolean, card: LinearLayout, event: String?, onDone: (() -> Unit)? = null) {
        if (overlay.parent == null || overlay.tag == null) return   // already closing
        // Clearing the tag lets start and the delayed popup check treat the screen as free right
        // away.
        overlay.tag = null                                     // stop matching new checks
        event?.let { sendEvent(ctx, b.id, it) }
        // Removal goes through the overlay's parent at the time finish runs; the safe cast skips
        // removal if it has none.
        val finish = { (overlay.parent as? ViewGroup)?.removeView(overlay); onDone?.invoke() }
        if (!animate) finish()
        else {
            overlay.animate().alpha(0f).setDuration(180).start()
            // The card slides down by its own height, and finish is attached to this animation,
            // not to the 180 ms fade.
            card.animate().translationY(card.height.toFloat()).setDuration(220)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { finish() }.start()
        }
    }

    // =========================================================================
    // STRIP — a floating card at the top of the content view.
    // =========================================================================

    private fun showStrip(activity: Activity, content: ViewGroup, b: Banner, onAction: (String, String) -> Unit) {
        // Already on screen?
        if (content.findViewWithTag<View>(TAG_STRIP) != null) return
        // Marked as shown before the views are built, as in showPopup.
        shown.add(b.id)
        val look = look(b.style)
        val ctx = activity
        val animate = animationsOn(ctx)

        val strip = LinearLayout(ctx).apply {
            tag = TAG_STRIP
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The stroke keeps the accent's RGB and replaces its alpha byte with 0x44 (68 of 255,
            // about 27%), giving a faint tinted border.
            background = rounded(look.soft, ctx.dp(16).toFloat(), (look.accent and 0x00FFFFFF) or 0x44000000, ctx.dp(1))
            elevation = ctx.dp(8).toFloat()
            // The left padding is 0 because the accent bar's 10dp margins supply that space.
            setPadding(0, ctx.dp(10), ctx.dp(6), ctx.dp(10))
            contentDescription = "${b.title}. ${b.body}"
        }
        // Accent bar.
        strip.addView(View(ctx).apply { background = rounded(look.accent, ctx.dp(2).toFloat(), 0, 0) },
            LinearLayout.LayoutParams(ctx.dp(4), ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = ctx.dp(10); rightMargin = ctx.dp(10) })

        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(ctx).apply {
            // maxLines on the title and body keeps the strip's height bounded for long texts.
            this.text = b.title; setTextColor(INK); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTypeface(typeface, Typeface.BOLD); maxLines = 2
        })
        if (b.body.isNotEmpty()) text.addView(TextView(ctx).apply {
            this.text = b.body; setTextColor(SECONDARY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); maxLines = 3
            setPadding(0, ctx.dp(2), 0, 0)
        })
        // The text column takes the width left after the accent bar and the optional action label
        // and close button.
        strip.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Same rule as the popup, but here the label is plain text and the whole strip is the tap
        // target.
        val hasCta = b.ctaAction != "none" && b.ctaLabel.isNotEmpty()
        if (hasCta) strip.addView(TextView(ctx).apply {
            this.text = b.ctaLabel; setTextColor(look.accent); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTypeface(typeface, Typeface.BOLD)
            setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(6), ctx.dp(8))
        })
        // When there is no close button, the else branch widens the right padding from 6dp to
        // 12dp.
        if (b.dismissible) strip.addView(TextView(ctx).apply {
            this.text = "×"; setTextColor(MUTED); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); gravity = Gravity.CENTER; contentDescription = "Dismiss"
            isClickable = true
            setOnClickListener { closeStrip(strip, ctx, b, animate, "dismiss") }
        }, LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)))
        else strip.setPadding(0, ctx.dp(10), ctx.dp(12), ctx.dp(10))

        // Without a call to action the strip is not clickable, so only the close button, if any,
        // removes it through this code.
        if (hasCta) {
            strip.isClickable = true
            // onAction runs after the strip is removed, once its exit animation ends.
            strip.setOnClickListener { closeStrip(strip, ctx, b, animate, "click") { onAction(b.ctaAction, b.ctaUrl) } }
        }

        // Respect the status bar inset when content renders edge-to-edge.
        var topPad = ctx.dp(8)
        // Measurement problems leave topPad at the default 8dp.
        try {
            val loc = IntArray(2); content.getLocationOnScreen(loc)
            val status = content.rootWindowInsets?.systemWindowInsetTop ?: 0
            // Example: a 63 px status inset with content starting at y=0 gives dp(8)+63. If
            // content already starts at y=63 it adds nothing, and max keeps the extra from going
            // negative.
            topPad += kotlin.math.max(0, status - loc[1])
        } catch (_: Throwable) { /* default padding */ }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            leftMargin = ctx.dp(12); rightMargin = ctx.dp(12); topMargin = topPad
        }
        content.addView(strip, lp)
        // Reported once per showing, as soon as the strip is attached.
        sendEvent(ctx, b.id, "view")

        if (animate) {
            strip.alpha = 0f
            strip.post {
                // It starts its own height plus 40dp above its resting place; alpha stays 0 until
                // this post so it never flashes at rest before measurement.
                strip.translationY = -(strip.height + ctx.dp(40)).toFloat()
                strip.alpha = 1f
                strip.animate().translationY(0f).setDuration(280).setInterpolator(DecelerateInterpolator()).start()
            }
        }
    }

    /**
     * Strip counterpart of closePopup: returns if detached or already closing, clears the tag,
     * reports event, then removes the strip and runs onDone, after a slide-up and fade when
     * animating.
     */
    private fun closeStrip(strip: LinearLayout, ctx: Context, b: Banner, animate: Boolean, event: String?, onDone: (() -> Unit)? = null) {
        if (strip.parent == null || strip.tag == null) return
        strip.tag = null
        event?.let { sendEvent(ctx, b.id, it) }
        val finish = { (strip.parent as? ViewGroup)?.removeView(strip); onDone?.invoke() }
        if (!animate) finish()
        else strip.animate().translationY(-(strip.height + ctx.dp(40)).toFloat()).alpha(0f).setDuration(200).withEndAction { finish() }.start()
    }

    // ---- helpers ----

    private fun animationsOn(ctx: Context): Boolean = try {
        // Treats an animator duration scale of 0 as reduced motion. A missing setting counts as 1,
        // and a failure to read it means animate.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    } catch (_: Throwable) { true }

    /**
     * The result is truncated toward zero: 16dp at density 2.625 is 42.0 and gives 42; 1dp at 0.75
     * gives 0.
     */
    private fun Context.dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * A strokeWidth of 0 or less draws no border and ignores the stroke colour.
     */
    private fun rounded(fill: Int, radius: Float, stroke: Int, strokeWidth: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = radius; if (strokeWidth > 0) setStroke(strokeWidth, stroke)
        }

    /**
     * Image load on a worker thread; the view is hidden if loading fails.
     * Decoded bitmaps are cached per URL.
     */
    private fun loadImage(url: String, view: ImageView) {
        // A cache hit is applied synchronously. The cache keeps 8 entries, counted as bitmaps
        // because sizeOf is not overridden.
        images.get(url)?.let { view.setImageBitmap(it); return }
        Thread {
            val bmp = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 10000
                val bytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                // Empty bodies and bodies over 3,000,000 bytes give null, which hides the view.
                if (bytes.size !in 1..(3_000_000)) null
                else {
                    // Read the bounds first to pick a sample size.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // With inJustDecodeBounds only outWidth and outHeight are filled in, and no
                    // pixels are allocated.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    var sample = 1
                    // Halves until the next halving would drop below 1200 px wide. Example: width
                    // 5000 gives 2500 ≥ 1200 (sample 2), then 1250 ≥ 1200 (sample 4), then 625
                    // stops, so the decode is 1250 px wide.
                    while (opts.outWidth / (sample * 2) >= 1200) sample *= 2
                    // Undecodable bytes give a null bitmap, which hides the view.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            } catch (_: Throwable) { null }
            main.post {
                // Only successes are cached, so a URL that failed is fetched again the next time
                // it appears.
                if (bmp != null) { images.put(url, bmp); view.setImageBitmap(bmp) }
                else view.visibility = View.GONE
            }
        }.start()
    }
}
