/*
 * Builds a left-edge navigation drawer as a Dialog, with a fresh view tree made on each show()
 * call. show() puts together a dark header with a close button and a scrollable white menu of
 * sectioned rows tied to the Actions callbacks. It then animates the content in and sizes the
 * dialog window. Every row and the close button go through the local closeAnimated, which slides
 * the content out, dismisses the dialog and only then runs the chosen callback, at most once per
 * opened drawer. All navigation behaviour comes from the caller through Actions, and the class
 * keeps no state between show() calls.
 */
package com.garnotec.app.ui.navigation

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.garnotec.app.ui.home.TeleclaspDesign
import com.garnotec.vtu.R

/**
 * Fintech navigation drawer: white, natural scroll, no fullscreen overlay.
 */
class TeleclaspDrawer(
    private val context: Context,
    private val actions: Actions
) {
    /**
     * Callbacks supplied by the host, one per menu row. The last five default to no-ops, so
     * callers can leave them out; their rows are still shown and still close the drawer when
     * tapped.
     */
    data class Actions(
        val home: () -> Unit,
        val wallet: () -> Unit,
        val addMoney: () -> Unit,
        val transfer: () -> Unit,
        val transactions: () -> Unit,
        val airtime: () -> Unit,
        val data: () -> Unit,
        val electricity: () -> Unit,
        val tv: () -> Unit,
        val betting: () -> Unit,
        val esim: () -> Unit,
        val rechargePin: () -> Unit,
        val education: () -> Unit,
        val airtimeToCash: () -> Unit,
        val profile: () -> Unit,
        val referrals: () -> Unit,
        val security: () -> Unit,
        val help: () -> Unit,
        val signOut: () -> Unit,
        val jara: () -> Unit = {},
        val askOga: () -> Unit = {},
        val autoRenew: () -> Unit = {},
        val invoices: () -> Unit = {},
        val preferences: () -> Unit = {}
    )

    /**
     * Converts dp to pixels by display density and truncates the result; for example, 42 dp at
     * density 2.75 gives 115.5, which becomes 115 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Builds a solid rounded background with the radius in dp. A non-null stroke color adds a 1 dp
     * border in that color, and null adds none. A radius as large as 100 turns a short view into a
     * pill, as the badge uses.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            stroke?.let { setStroke(dp(1), it) }
        }
    }

    /**
     * Each call creates a new Dialog and view tree, so repeated calls open separate drawers, each
     * with its own isClosing flag and close function.
     */
    fun show() {
        val dialog = Dialog(context)
        // This has to run before setContentView, because window features can't be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        // Guards against running the close animation more than once
        var isClosing = false

        // Slides the drawer out, dismisses the dialog and then runs the optional callback
        fun closeAnimated(onClosed: (() -> Unit)? = null) {
            // A second tap during the 165 ms slide-out returns here, so the dialog is dismissed
            // once and only the first tapped action runs.
            if (isClosing) return
            isClosing = true
            root.animate()
                .translationX(-dp(42).toFloat())
                .alpha(0f)
                .setDuration(165L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    // The dialog may already be gone, for example after an outside touch during
                    // the animation, so it is dismissed only if still showing; the callback runs
                    // in either case.
                    if (dialog.isShowing) dialog.dismiss()
                    onClosed?.invoke()
                }
                .start()
        }

        // Adds a small bold heading; the title is always shown uppercased, whatever case is passed
        // in.
        fun LinearLayout.section(title: String) {
            addView(TextView(context).apply {
                text = title.uppercase()
                textSize = 9f
                letterSpacing = 0.1f
                setTextColor(TeleclaspDesign.muted)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(10), dp(15), dp(10), dp(7))
            })
        }

        // Adds one 49 dp row with three parts: an icon glyph in a 38 dp square, a label that takes
        // the remaining width through weight 1, and an optional pill badge. When active is true,
        // the row gets the soft orange background and orange bold text.
        fun LinearLayout.item(icon: String, label: String, active: Boolean = false, badge: String? = null, action: () -> Unit) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = if (active) bg(TeleclaspDesign.orangeSoft, 14) else ColorDrawable(Color.TRANSPARENT)
                setPadding(dp(11), dp(5), dp(11), dp(5))
                isClickable = true
                isFocusable = true
                // A tap plays a 70 ms press-in scale, then starts the close. The row's action is
                // passed as closeAnimated's callback, so it runs only after the drawer has slid
                // out and the dialog is dismissed.
                setOnClickListener { 
                    it.animate().scaleX(0.985f).scaleY(0.985f).setDuration(70).withEndAction { 
                        closeAnimated { action() }
                    }.start() 
                }
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires. This listener only dims the row while pressed and restores full alpha on
                // release or cancel.
                setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> v.animate().alpha(0.72f).setDuration(70).start()
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().alpha(1f).setDuration(110).start()
                    }
                    false
                }
            }
            row.addView(TextView(context).apply {
                text = icon
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(if (active) TeleclaspDesign.orange else TeleclaspDesign.secondary)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(dp(38), dp(38)))
            row.addView(TextView(context).apply {
                text = label
                textSize = 12f
                setTextColor(if (active) TeleclaspDesign.orangeDark else TeleclaspDesign.ink)
                setTypeface(typeface, if (active) Typeface.BOLD else Typeface.NORMAL)
                setPadding(dp(8), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (badge != null) {
                row.addView(TextView(context).apply {
                    text = badge
                    textSize = 8f
                    gravity = Gravity.CENTER
                    setTextColor(TeleclaspDesign.orangeDark)
                    background = bg(TeleclaspDesign.orangeSoft, 100)
                    setPadding(dp(8), dp(4), dp(8), dp(4))
                })
            }
            addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(49)))
        }

        // Dark header
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Radius 0 gives square corners, and with no stroke the header is a plain dark block.
            background = bg(Color.parseColor("#171B24"), 0)
            setPadding(dp(22), dp(26), dp(22), dp(22))
        }

        val topRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val logo = ImageView(context).apply {
            setImageResource(R.drawable.logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Billam"
        }
        topRow.addView(logo, LinearLayout.LayoutParams(dp(48), dp(48)))

        val brandCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(13), 0, 0, 0)
        }
        brandCol.addView(TextView(context).apply {
            text = "Billam"
            textSize = 21f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        })
        brandCol.addView(TextView(context).apply {
            text = "Money • Services"
            textSize = 9f
            setTextColor(Color.parseColor("#AEB5C2"))
            setPadding(0, dp(2), 0, 0)
        })
        topRow.addView(brandCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val closeButton = TextView(context).apply {
            text = "×"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#AEB5C2"))
            contentDescription = "Close navigation"
            isClickable = true
            // Closes with no callback, so the drawer just slides out and nothing navigates.
            setOnClickListener { closeAnimated() }
        }
        topRow.addView(closeButton, LinearLayout.LayoutParams(dp(42), dp(42)))
        header.addView(topRow)
        root.addView(header)

        val menu = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(15), dp(14), dp(20))
        }

        menu.section("Home")
        // Only this row is passed active = true, so Home is always the highlighted entry whatever
        // screen opened the drawer.
        menu.item("⌂", "Home", active = true, action = actions.home)
        menu.section("Money")
        menu.item("◉", "Wallet", action = actions.wallet)
        menu.item("+", "Add Money", action = actions.addMoney)
        menu.item("⇄", "Bank Transfer", action = actions.transfer)
        menu.item("↻", "Transactions", action = actions.transactions)
        menu.section("Services")
        menu.item("●", "Airtime", action = actions.airtime)
        menu.item("◈", "Data", action = actions.data)
        menu.item("ϟ", "Electricity", action = actions.electricity)
        menu.item("▣", "TV & Cable", action = actions.tv)
        menu.item("◆", "Fund Betting Account", action = actions.betting)
        menu.item("◎", "Travel eSIM", action = actions.esim)
        menu.item("▤", "Recharge PIN", action = actions.rechargePin)
        menu.item("◇", "Education", action = actions.education)
        menu.item("↗", "Airtime to Cash", action = actions.airtimeToCash)
        menu.item("◈", "Billam Jara", action = actions.jara)
        menu.item("♡", "Ask Oga", action = actions.askOga)
        menu.item("↻", "Auto-renew", action = actions.autoRenew)
        menu.item("▤", "Invoices", action = actions.invoices)
        menu.section("Account")
        menu.item("○", "Profile", action = actions.profile)
        menu.item("★", "Invite & Earn", action = actions.referrals)
        menu.item("◇", "Security", action = actions.security)
        menu.item("◉", "Preferences", action = actions.preferences)
        menu.item("?", "Help & Support", action = actions.help)
        // A 1 dp line with 17 dp above and 12 dp below sets Sign out apart from the other rows.
        val divider = View(context).apply { setBackgroundColor(TeleclaspDesign.border) }
        menu.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(17); bottomMargin = dp(12)
        })
        menu.item("↪", "Sign out", action = actions.signOut)

        val footer = TextView(context).apply {
            text = "Billam"
            textSize = 9f
            gravity = Gravity.CENTER
            setTextColor(TeleclaspDesign.muted)
            setPadding(0, dp(15), 0, dp(12))
        }
        menu.addView(footer)

        val scroll = ScrollView(context).apply {
            // Fill-viewport stretches the menu to at least the visible height, so a short menu
            // still leaves no gap at the bottom of the scroll area.
            isFillViewport = true
            setBackgroundColor(Color.WHITE)
            addView(menu)
        }
        // Height 0 with weight 1 gives the scroll view all the height left below the header, so
        // only the menu scrolls and the header stays fixed.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        dialog.setContentView(root)
        // A touch on the dimmed area outside cancels the dialog at once, with no slide-out and no
        // action run.
        dialog.setCanceledOnTouchOutside(true)
        
        // Pre-animation state
        root.alpha = 0f
        // The content starts transparent and 44 dp to the left, then animates to full alpha at 0
        // over 235 ms to slide in; closeAnimated later moves it back to -42 dp.
        root.translationX = -dp(44).toFloat()
        dialog.show()
        
        // Animate in
        root.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(235L)
            .setInterpolator(DecelerateInterpolator(1.7f))
            .start()
        // The header and the scroll animate apart from root for a staggered entrance. The header
        // drops from 8 dp above after 65 ms and ends at about 275 ms; the scroll rises from 8 dp
        // below after 90 ms and ends at about 320 ms.
        header.alpha = 0f
        header.translationY = -dp(8).toFloat()
        header.animate().alpha(1f).translationY(0f).setStartDelay(65).setDuration(210).start()
        scroll.alpha = 0f
        scroll.translationY = dp(8).toFloat()
        scroll.animate().alpha(1f).translationY(0f).setStartDelay(90).setDuration(230).start()

        val screenWidth = context.resources.displayMetrics.widthPixels
        // Window attributes are set after show(), through a null-safe call on the dialog's window.
        dialog.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = attributes
            lp.dimAmount = 0.34f
            attributes = lp
            // A transparent window background lets only root's white show inside the drawer's
            // bounds.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.START)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The values assigned here are the last ones written, so they are the ones that apply:
            // width is 88% of the screen width, height is full, the window is pinned to the start
            // edge, and the dim is 0.42. For example, a 1080 px screen gives 950.4, truncated to
            // 950 px.
            val attrs = attributes
            attrs.width = (screenWidth * 0.88f).toInt()
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT
            attrs.dimAmount = 0.42f
            attrs.gravity = Gravity.START
            attributes = attrs
        }
    }
}
