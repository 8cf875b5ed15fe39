/*
 * Builds a centered loading column with the logo, a bold name, a short caption and a small pill
 * whose opacity pulses while the view is on screen. Each create call returns a new tree. The pulse
 * animator is tied to that root through its attach listener, so its lifetime follows the root's
 * attachment.
 */
package com.garnotec.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garnotec.app.ui.home.TeleclaspDesign
import com.garnotec.vtu.R

/**
 * Token-consistent in-app launch/route loading surface: brand mark, wordmark and a soft pulse.
 */
object TeleclaspLaunchState {
    /**
     * Scales dp to pixels and truncates, so 4dp at density 2.625 gives 10px, not 10.5.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun create(context: Context): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(context.dp(28), context.dp(28), context.dp(28), context.dp(28))
            setBackgroundColor(TeleclaspDesign.background)
        }
        val logo = ImageView(context).apply {
            setImageResource(R.drawable.logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        root.addView(logo, LinearLayout.LayoutParams(context.dp(64), context.dp(64)))
        root.addView(TextView(context).apply {
            text = "Billam"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(TeleclaspDesign.ink)
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(16) })
        root.addView(TextView(context).apply {
            text = "Preparing your workspace"
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(TeleclaspDesign.secondary)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(6) })

        // A slim brand-colored progress pill with a soft pulsing fill.
        val pill = View(context).apply { background = UiKit.bg(context, TeleclaspDesign.orange, 100) }
        root.addView(pill, LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply { topMargin = context.dp(20) })
        // The alpha swings from 0.35 to 1 and back, 720ms each way, without end. The logo follows
        // on a narrower band, from 0.82 + 0.35 × 0.18 ≈ 0.88 up to 1.
        val animator = ValueAnimator.ofFloat(0.35f, 1f).apply {
            duration = 720
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                pill.alpha = value
                logo.alpha = 0.82f + value * 0.18f
            }
        }
        // Starting on attach and canceling on detach keeps the endless animator from running while
        // the view is off screen; each reattach starts it again from 0.35.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { animator.start() }
            override fun onViewDetachedFromWindow(v: View) { animator.cancel() }
        })
        return root
    }
}
