/*
 * Adds referral-growth overlays to an activity's content view: a status card and a rotating
 * live-activity capsule on the home screen, plus a share prompt after a successful transaction.
 * onHome waits, then start fetches status and ticker JSON on a background thread and posts them
 * back to the main thread. There build picks a card with pickCard and assembles the views. A
 * generation counter discards results from superseded runs and stops the repeating ticker tasks.
 * Shared preferences hold the campaign share line, dismissal levels, acknowledged rewards, the
 * cached referral code and the last nudge time, which share and showNudge read back.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * A singleton, so the handler, the generation counter and the ticker-hidden flag are shared by
 * every activity that calls in and live as long as the process.
 */
object BillamGrowth {

    /**
     * Marks the overlay container in the content view; start removes a tagged view before fetching
     * and build refuses to add a second one.
     */
    private const val TAG          = "billam_growth_overlay"
    /**
     * All three endpoints are read with get, sending the session token as a bearer header.
     */
    private const val STATUS_API   = "https://billam.com.ng/api/customer-ref-status.php"
    private const val REF_API      = "https://billam.com.ng/api/customer-referrals.php"
    private const val TICKER_API   = "https://billam.com.ng/api/customer-ticker.php"
    /**
     * One preferences file holds every persisted value this object reads or writes.
     */
    private const val PREFS        = "billam_growth_prefs"

    // Home screen shown: build the referral card / live ticker overlay.
    fun onHome(activity: Activity) {
        // The 1200 ms delay lets the home layout settle before the overlay is measured; any
        // exception from start is swallowed and never reaches the caller. The overlay is built
        // only while the home view shown now is still the content's first child.
        val home = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
        main.postDelayed({
            try { start(activity, home) } catch (e: Throwable) {}
        }, 1200L)
    }

    /**
     * Kept only in memory, so a hidden ticker appears again after the process restarts; build
     * reads it and the ticker's close button sets it.
     */
    private var tickerHidden = false   // user dismissed it this session

    /**
     * Every view change and every repeating ticker task is posted through this main-looper
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each start increments this. build and the ticker runnables compare their captured value
     * against it, so a fetch that finishes late builds nothing and older timers stop on their next
     * tick.
     */
    private var generation = 0

    // App signal: a transaction just succeeded. Chime, then show the
    // Recognition Nudge.
    fun afterSuccess(activity: Activity) {
        // The sound plays at once; the nudge follows 900 ms later on the main thread.
        BillamSound.success(activity)
        main.postDelayed({
            try { showNudge(activity) } catch (e: Throwable) {}
        }, 900L)
    }

    // App signal: user tapped Share.
    fun share(activity: Activity) {
        // Without a session token no share sheet is opened at all.
        val token = CustomerSession.getToken(activity) ?: return
        Thread {
            // The referral lookup runs off the main thread; on any failure the code is null and
            // the message falls back to the site root instead of aborting.
            val refCode = try { referralCode(activity, token) } catch (e: Throwable) { null }
            main.post {
                try {
                    // With a code the link is the invite path followed by that code; without one
                    // it is the plain site address.
                    val link = refCode?.let { "https://billam.com.ng/i/$it" } ?: "https://billam.com.ng"
                    // The share line is whatever build stored last; a blank one is left out of the
                    // message.
                    val offer = prefs(activity).getString("share_line", "") ?: ""
                    val text = "I use Billam for cheap airtime, data, electricity and cable TV. Join with my link: $link" +
                        if (offer.isNotBlank()) "\n$offer" else ""
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
                    }
                    activity.startActivity(Intent.createChooser(send, "Share Billam"))
                } catch (e: Throwable) {}
            }
        }.start()
    }

    // ── Core ────────────────────────────────────────────────────────────

    private fun start(activity: Activity, home: View?) {
        // A finishing activity gets no overlay and no network calls.
        if (activity.isFinishing) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val token = CustomerSession.getToken(activity) ?: return
        // Removing an earlier overlay before the fetch makes a repeated onHome replace the overlay
        // instead of stacking a second one.
        content.findViewWithTag<View>(TAG)?.let { c -> content.removeView(c) }
        val gen = ++generation

        Thread {
            // The two requests run one after the other. A failure in either yields null for that
            // part only, and build handles either being null.
            val status = try { get(token, STATUS_API) } catch (e: Throwable) { null }
            val ticker = try { get(token, TICKER_API) } catch (e: Throwable) { null }
            main.post {
                try { if (content.getChildAt(0) === home) build(activity, content, token, gen, status, ticker) }
                catch (e: Throwable) {}
            }
        }.start()
    }

    private fun build(activity: Activity, content: ViewGroup, token: String, gen: Int, status: JSONObject?, ticker: JSONObject?) {
        // Drops stale results: if start ran again while this fetch was in flight, gen no longer
        // matches generation.
        if (gen != generation || activity.isFinishing) return
        // An overlay added by another run in the meantime means nothing more is added.
        if (content.findViewWithTag<View>(TAG) != null) return
        val ctx = activity
        val sp = prefs(ctx)

        // Persist the campaign share line for the share text + nudge.
        val campaign = status?.optJSONObject("campaign")
        // This is rewritten on every build, so a disabled or missing campaign clears the old line
        // and share and the nudge fall back to their default text.
        if (campaign != null && campaign.optBoolean("enabled")) {
            sp.edit().putString(
                "share_line",
                "You get ${campaign.optString("friend_reward_display")} when you spend ${campaign.optString("target_display")}."
            ).apply()
        } else {
            sp.edit().putString("share_line", "").apply()
        }

        val card = pickCard(sp, status)
        val items = parseItems(ticker)
        val showTicker = items.isNotEmpty() && !tickerHidden

        // With no card and no ticker items, no container is added at all.
        if (card == null && !showTicker) return

        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; tag = TAG }
        if (card != null) {
            box.addView(cardView(activity, box, card, sp), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 8) })
            // Reveal acknowledgements persist as soon as the card is shown.
            if (card.kind == "friend_done") sp.edit().putBoolean("friend_done", true).apply()
            // Acknowledgements are stored when the card is shown, not when it is tapped.
            // friend_done ends the friend reveal for good, and storing the released total means
            // the next reveal covers only later growth.
            if (card.kind == "inviter_done") sp.edit().putLong("inv_released", card.key).apply()
        }
        if (showTicker) {
            box.addView(tickerView(activity, box, items, token, gen),
                LinearLayout.LayoutParams(-1, -2))
        }

        // Clear the status-bar inset so the overlay doesn't sit behind it.
        var topMargin = dp(ctx, 8)
        try {
            // Adds only the part of the top system inset that the content view does not already
            // start below: with a 63 px inset and content at y=0 the margin grows by 63, and with
            // content already at y=63 it grows by 0.
            val loc = IntArray(2); content.getLocationOnScreen(loc)
            val inset = content.rootWindowInsets?.systemWindowInsetTop ?: 0
            topMargin += maxOf(0, inset - loc[1])
        } catch (e: Throwable) {}
        // If the banner strip is on screen, sit just beneath it.
        val bannerStrip = content.findViewWithTag<View>("billam_banner_strip")
        // Uses the strip's laid-out bottom edge plus 8 dp, but keeps the inset-based margin when
        // that is larger.
        if (bannerStrip != null) {
            topMargin = maxOf(topMargin, bannerStrip.bottom + dp(ctx, 8))
        }
        val lp = FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
            leftMargin = dp(ctx, 12); rightMargin = dp(ctx, 12); this.topMargin = topMargin
        }
        content.addView(box, lp)
        if (animationsOn(ctx)) {
            box.alpha = 0f
            // The offset is set after layout, once the height is known, so the box starts its own
            // height plus 30 dp above its place and slides down. Holding alpha at 0 until then
            // stops it flashing in place first.
            box.post {
                box.translationY = -(box.height + dp(activity, 30)).toFloat()
                box.alpha = 1f
                box.animate().translationY(0f).setDuration(300).setInterpolator(android.view.animation.DecelerateInterpolator()).start()
            }
        }
    }

    // ── Card selection ──────────────────────────────────────────────────
    private class Card(
        val kind: String, val title: String, val sub: String, val pct: Int,
        val cta: String?, val key: Long, val good: Boolean
    )

    /**
     * Returns the first card that applies, in fixed priority: friend reward released, inviter
     * total grown, friend still spending, inviter waiting on friends. Reveal cards show once.
     * Pending cards stay hidden after dismissal until their tracked value changes. A null status
     * or success=false gives no card.
     */
    private fun pickCard(sp: SharedPreferences, st: JSONObject?): Card? {
        st ?: return null
        if (!st.optBoolean("success")) return null
        val asFriend = st.optJSONObject("as_friend")
        val asInviter = st.optJSONObject("as_inviter")

        // 1) REVEAL — friend unlocked (once).
        if (asFriend != null && asFriend.optString("status") == "released"
            && !sp.getBoolean("friend_done", false)) {
            return Card("friend_done",
                "🎉 " + asFriend.optString("reward_display") + " added to your wallet",
                "Thanks for using Billam. Invite a friend and earn more.", 100, "Invite a friend", 0, true)
        }

        // 2) REVEAL — inviter rewards grew (one-time notice).
        if (asInviter != null) {
            val released = asInviter.optLong("released_kobo", 0)
            val shown = sp.getLong("inv_released", 0)
            // Example: released_kobo 150000 against a stored 100000 shows a reveal for the 50000
            // difference, which money formats as ₦500; key carries the full 150000 so build can
            // store it.
            if (released > shown) {
                return Card("inviter_done",
                    "🎉 " + money(released - shown) + " Invite & Earn reward added",
                    "A friend you invited reached the target. Thank you!", 100, "Invite another", released, true)
            }
        }

        // 3) FRIEND pending (not dismissed at this spend level).
        if (asFriend != null) {
            val fs = asFriend.optString("status")
            if (fs == "pending" || fs == "releasing") {
                val spent = asFriend.optLong("spent_kobo", 0)
                // dis_friend holds the spend recorded at dismissal, and -1 means never dismissed.
                // Further spending changes spent_kobo and brings the card back.
                if (sp.getLong("dis_friend", -1) != spent) {
                    val days = asFriend.optInt("days_left", 0)
                    return Card("friend",
                        "🎁 " + asFriend.optString("reward_display") + " pending",
                        "Spend ${asFriend.optString("remaining_display")} more to unlock it" +
                            if (days > 0) " · $days days left" else "",
                        asFriend.optInt("pct", 0), null, spent, false)
                }
            }
        }

        // 4) INVITER pending (not dismissed at this level).
        if (asInviter != null) {
            val counts = asInviter.optJSONObject("counts")
            val pendingCount = counts?.optInt("pending", 0) ?: 0
            val pendingKobo = asInviter.optLong("pending_kobo", 0)
            // This works like the friend check, but the level is the pending kobo total, so a new
            // or completed invite brings the card back after a dismissal.
            if (pendingCount > 0 && sp.getLong("dis_inviter", -1) != pendingKobo) {
                val tgt = st.optJSONObject("campaign")?.optString("target_display") ?: "the target"
                // A pct of -1 marks a card with no progress bar, because cardView draws the bar
                // only for pct >= 0.
                return Card("inviter",
                    "⏳ " + asInviter.optString("pending_display") + " pending from $pendingCount friend" + if (pendingCount > 1) "s" else "",
                    "You get it when they spend $tgt.", -1, "Invite more", pendingKobo, false)
            }
        }

        /**
         * Reaching here means nothing applies, and build may still show the ticker alone.
         */
        return null
    }

    // ── Views ───────────────────────────────────────────────────────────

    private val INK    = Color.parseColor("#151A2B")
    /**
     * Shared palette for card, ticker and nudge; the GOOD pair styles released-reward cards and
     * the live dot.
     */
    private val SECONDARY = Color.parseColor("#667085")
    private val BORDER = Color.parseColor("#E7EAF0")
    private val ORANGE = Color.parseColor("#FF6815")
    private val GOOD   = Color.parseColor("#12A150")
    private val GOOD_SOFT = Color.parseColor("#E6F7EE")
    private val TRACK  = Color.parseColor("#EEF0F5")

    /**
     * Builds one card inside root. Its close button records the dismissal level for pending kinds,
     * removes the card, and removes root from its parent as well when nothing is left in it.
     */
    private fun cardView(activity: Activity, root: LinearLayout, c: Card, sp: SharedPreferences): View {
        val ctx = activity
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 6), dp(ctx, 12))
            background = rounded(if (c.good) GOOD_SOFT else Color.WHITE, dp(ctx, 16).toFloat(),
                if (c.good) GOOD else BORDER, dp(ctx, 1))
            elevation = dp(ctx, 3).toFloat()
        }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(TextView(ctx).apply {
            text = c.title; setTextColor(INK); typeface = Typeface.DEFAULT_BOLD; textSize = 15f
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // Dismiss ×
        top.addView(TextView(ctx).apply {
            text = "✕"; gravity = Gravity.CENTER; setTextColor(SECONDARY); textSize = 14f
            contentDescription = "Dismiss"
            setOnClickListener {
                // Reveal kinds need no record here, because build already stored their
                // acknowledgement when they were shown.
                when (c.kind) {
                    "friend"   -> sp.edit().putLong("dis_friend", c.key).apply()
                    "inviter"  -> sp.edit().putLong("dis_inviter", c.key).apply()
                }
                root.removeView(card)
                // The container is removed only when empty, so the ticker survives a dismissed
                // card.
                if (root.childCount == 0) (root.parent as? ViewGroup)?.removeView(root)
            }
        }, LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 32)))
        card.addView(top)

        card.addView(TextView(ctx).apply {
            text = c.sub; setTextColor(SECONDARY); textSize = 13f
        }, LinearLayout.LayoutParams(-1, -2).apply { rightMargin = dp(ctx, 8) })

        // The fill starts at zero width inside a rounded track and is widened once the track has
        // been measured.
        if (c.pct >= 0) {
            val track = FrameLayout(ctx).apply { background = rounded(TRACK, dp(ctx, 99).toFloat(), 0, 0) }
            val fill = View(ctx).apply { background = rounded(if (c.good) GOOD else ORANGE, dp(ctx, 99).toFloat(), 0, 0) }
            track.addView(fill, FrameLayout.LayoutParams(0, -1))
            card.addView(track, LinearLayout.LayoutParams(-1, dp(ctx, 8)).apply { topMargin = dp(ctx, 10); rightMargin = dp(ctx, 8) })
            track.post {
                // The width is known only after layout, hence the post. With integer maths a 300
                // px track at pct 45 gives 135 px; coerceIn stops a bad pct from overfilling or
                // going negative.
                val target = ((track.width) * (c.pct.coerceIn(0, 100)) / 100)
                if (animationsOn(activity)) {
                    android.animation.ValueAnimator.ofInt(0, target).apply {
                        duration = 700; interpolator = android.view.animation.DecelerateInterpolator()
                        // Each animation frame reassigns the layout params so the new width
                        // triggers a relayout.
                        addUpdateListener { val lp = fill.layoutParams; lp.width = it.animatedValue as Int; fill.layoutParams = lp }
                        start()
                    }
                } else { val lp = fill.layoutParams; lp.width = target; fill.layoutParams = lp }
            }
        }
        if (c.cta != null) {
            card.addView(TextView(ctx).apply {
                text = c.cta; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
                background = rounded(ORANGE, dp(ctx, 99).toFloat(), 0, 0)
                // The call-to-action starts the same share flow as the app's Share signal.
                setOnClickListener { share(activity) }
            }, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dp(ctx, 10); gravity = Gravity.END; rightMargin = dp(ctx, 8)
            })
        }
        return card
    }

    // Rotating Live Transactions capsule — cycles through the activity
    // items and re-polls every 25s.
    private fun tickerView(activity: Activity, box: LinearLayout, initialItems: List<String>, token: String, gen: Int): View {
        val ctx = activity
        // This is a mutable copy owned by the capsule: poll replaces its contents and rotate reads
        // from it, both on the main thread. items[0] below relies on build passing a non-empty
        // list, which showTicker ensures.
        val items = ArrayList(initialItems)
        var idx = 0
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 2), dp(ctx, 4))
            background = rounded(Color.WHITE, dp(ctx, 99).toFloat(), BORDER, dp(ctx, 1))
            elevation = dp(ctx, 2).toFloat()
        }
        val dot = View(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(GOOD) }
        }
        wrap.addView(dot, LinearLayout.LayoutParams(dp(ctx, 8), dp(ctx, 8)))
        wrap.addView(TextView(ctx).apply {
            text = "LIVE"; setTextColor(GOOD); typeface = Typeface.DEFAULT_BOLD; textSize = 10f
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 6); rightMargin = dp(ctx, 8) })
        val line = TextView(ctx).apply {
            setTextColor(INK); textSize = 13f; maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            text = items[0]
        }
        wrap.addView(line, LinearLayout.LayoutParams(0, -2, 1f))
        // Hide-for-session ×
        wrap.addView(TextView(ctx).apply {
            text = "✕"; gravity = Gravity.CENTER; setTextColor(SECONDARY); textSize = 12f
            contentDescription = "Hide live activity"
            // Sets the session flag so later builds skip the ticker, removes the capsule, and
            // removes the container too if nothing else remains in it.
            setOnClickListener { tickerHidden = true; box.removeView(wrap); if (box.childCount == 0) (box.parent as? ViewGroup)?.removeView(box) }
        }, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 28)))

        // Pulse the live dot (only when animations are enabled).
        val animate = animationsOn(ctx)
        if (animate) {
            val pulse = object : Runnable {
                var on = false
                override fun run() {
                    // Each repeating task stops itself once the capsule is detached or a newer
                    // start has bumped generation; nothing else cancels them.
                    if (!wrap.isAttachedToWindow || gen != generation) return
                    on = !on
                    dot.animate().alpha(if (on) 0.25f else 1f).setDuration(700).start()
                    // Rescheduling every 750 ms against a 700 ms fade keeps the dot alternating
                    // between dim and full.
                    main.postDelayed(this, 750)
                }
            }
            main.postDelayed(pulse, 750)
        }

        // Rotate + slide each item.
        val rotate = object : Runnable {
            override fun run() {
                if (!wrap.isAttachedToWindow || gen != generation) return
                if (items.size > 1) {
                    // With three items idx runs 1, 2, 0, 1; a single item is never swapped or
                    // animated.
                    idx = (idx + 1) % items.size
                    val next = items[idx]
                    if (animate) {
                        // The old text fades while sliding up 6 dp. The text is then swapped,
                        // started 6 dp below, and slid back into place.
                        line.animate().alpha(0f).translationY(-dp(activity, 6).toFloat()).setDuration(180)
                            .withEndAction {
                                line.text = next; line.translationY = dp(activity, 6).toFloat()
                                line.animate().alpha(1f).translationY(0f).setDuration(220).start()
                            }.start()
                    } else line.text = next
                }
                // Items change every 3.6 s whether or not animations are on.
                main.postDelayed(this, 3600)
            }
        }
        main.postDelayed(rotate, 3600)

        // Re-poll for new activity every 25s.
        val poll = object : Runnable {
            override fun run() {
                if (!wrap.isAttachedToWindow || gen != generation) return
                Thread {
                    // Fetched on a background thread; the shared list is touched only in the block
                    // posted back to the main thread.
                    val fresh = try { parseItems(get(token, TICKER_API)) } catch (e: Throwable) { emptyList() }
                    main.post {
                        // An empty or failed poll keeps the old items. If the new list is shorter,
                        // idx resets: idx 4 with 3 fresh items becomes 0.
                        if (fresh.isNotEmpty()) { items.clear(); items.addAll(fresh); if (idx >= items.size) idx = 0 }
                    }
                }.start()
                // Rescheduled straight away rather than after the fetch, so polls start every 25 s
                // even when a request is slow.
                main.postDelayed(this, 25_000)
            }
        }
        main.postDelayed(poll, 25_000)

        return wrap
    }

    /**
     * Turns the items array into display lines, skipping non-object entries and blank text. An
     * entry with text and ago becomes "text · ago". Null input or a missing array gives an empty
     * list.
     */
    private fun parseItems(j: JSONObject?): List<String> {
        val out = ArrayList<String>()
        val arr = j?.optJSONArray("items") ?: return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text"); if (text.isBlank()) continue
            val ago = o.optString("ago"); out.add(if (ago.isNotBlank()) "$text · $ago" else text)
        }
        return out
    }

    // ── Recognition Nudge (post-success) ────────────────────────────────

    private fun showNudge(activity: Activity) {
        if (activity.isFinishing) return
        val ctx = activity
        val sp = prefs(ctx)
        val now = System.currentTimeMillis()
        // Frequency cap: at most once every 10 minutes.
        if (now - sp.getLong("nudge_at", 0L) < 10 * 60_000L) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A nudge already on screen blocks a second one.
        if (content.findViewWithTag<View>("billam_growth_nudge") != null) return
        sp.edit().putLong("nudge_at", now).apply()

        val nudge = LinearLayout(ctx).apply {
            tag = "billam_growth_nudge"; orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 6), dp(ctx, 12))
            background = rounded(Color.WHITE, dp(ctx, 18).toFloat(), BORDER, dp(ctx, 1))
            elevation = dp(ctx, 8).toFloat()
        }
        val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(ctx).apply {
            this.text = "Enjoying Billam?"; setTextColor(INK); typeface = Typeface.DEFAULT_BOLD; textSize = 15f
        })
        text.addView(TextView(ctx).apply {
            val offer = sp.getString("share_line", "") ?: ""
            // Falls back to a generic line when build stored no campaign offer.
            this.text = "Share it with a friend. " + (if (offer.isNotBlank()) offer else "Cheaper airtime and data.")
            setTextColor(SECONDARY); textSize = 13f
        })
        nudge.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        nudge.addView(TextView(ctx).apply {
            this.text = "Share"; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 18), dp(ctx, 9), dp(ctx, 18), dp(ctx, 9))
            background = rounded(ORANGE, dp(ctx, 99).toFloat(), 0, 0)
            setOnClickListener { share(activity) }
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 10) })
        nudge.addView(TextView(ctx).apply {
            this.text = "✕"; gravity = Gravity.CENTER; setTextColor(SECONDARY); textSize = 14f
            // Closing only removes the view; the timestamp already saved keeps the nudge away for
            // the rest of the 10 minutes.
            contentDescription = "Dismiss"; setOnClickListener { content.removeView(nudge) }
        }, LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 36)))

        content.addView(nudge, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            leftMargin = dp(ctx, 12); rightMargin = dp(ctx, 12); bottomMargin = dp(ctx, 20)
        })
        if (animationsOn(ctx)) {
            nudge.alpha = 0f
            nudge.post {
                // This mirrors the overlay entrance, but starts below the bottom edge and slides
                // up.
                nudge.translationY = (nudge.height + dp(activity, 40)).toFloat()
                nudge.alpha = 1f
                nudge.animate().translationY(0f).setDuration(300).setInterpolator(android.view.animation.DecelerateInterpolator()).start()
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private fun referralCode(context: Context, token: String): String? {
        val sp = prefs(context)
        // The cache key uses the last 12 characters of the token, so codes are cached per session
        // token.
        val key = "ref_code_" + token.takeLast(12)
        // A cached non-blank code returns without any network call.
        sp.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val code = get(token, REF_API)?.optJSONObject("referral")?.optString("code", "") ?: ""
        // Only non-blank codes are cached, so a failed lookup is tried again on the next share.
        if (code.isNotBlank()) sp.edit().putString(key, code).apply()
        return code.ifBlank { null }
    }

    /**
     * Blocking call, always run from background threads here. A non-2xx response still has its
     * error body parsed; a body that is not JSON makes JSONObject throw, and every caller catches
     * it.
     */
    private fun get(token: String, url: String): JSONObject? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"; conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return null
            val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally {
            // The connection is closed whether reading succeeds, returns null or throws.
            conn.disconnect()
        }
    }

    /**
     * Integer division drops the sub-unit part, so 12345 kobo formats as ₦123, with locale
     * grouping for larger amounts.
     */
    private fun money(kobo: Long): String =
        "₦" + java.text.NumberFormat.getInstance().format(kobo / 100)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Honour the OS "Remove animations" setting: when the animator duration
    // scale is 0 the user wants no motion.
    private fun animationsOn(c: Context): Boolean = try {
        // A missing setting defaults to 1, and any read error counts as animations on.
        android.provider.Settings.Global.getFloat(
            c.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) != 0f
    } catch (e: Throwable) { true }

    /**
     * Converts dp to pixels for this device, truncating, so 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(c: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), c.resources.displayMetrics).toInt()

    private fun rounded(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = radius
            // The stroke is set only for positive widths, so passing 0 gives a plain filled shape.
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
}
