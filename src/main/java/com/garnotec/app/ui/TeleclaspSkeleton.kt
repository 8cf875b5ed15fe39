/*
 * Builds placeholder layouts to show while content loads: rounded grey blocks that fade in and
 * out, plus a spinning indicator. Each public builder creates a new view tree in code, with sizes
 * given in dp and converted through the display density. Every block comes from bone, which gives
 * it a pulsing alpha tied to window attachment. Spinners are started on attach and stopped on
 * detach by listeners, so callers only need to add the returned view to a hierarchy.
 */
package com.garnotec.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garnotec.app.ui.home.TeleclaspDesign

object TeleclaspSkeleton {
    /**
     * Multiplies by density and truncates toward zero, so at density 2.75 a 9dp margin becomes
     * 24px, not 25.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Solid rounded background; the radius is taken in pixels, so callers convert it first.
     */
    private fun shape(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    /**
     * Loops the view's alpha from 0.45 to 1 and back, 850ms each way. The animator runs only while
     * the view is attached. Detaching cancels it, which clears isStarted, so a later attach starts
     * it again.
     */
    private fun pulse(view: View) {
        val animator = ValueAnimator.ofFloat(0.45f, 1f).apply {
            duration = 850
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { view.alpha = it.animatedValue as Float }
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!animator.isStarted) animator.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                animator.cancel()
            }
        })
        // Handles a view that is already in a window, since no attach callback would follow for
        // it.
        if (view.isAttachedToWindow) animator.start()
    }

    /**
     * Width is in pixels, while height and radius are in dp and converted here, which is why
     * callers wrap only the width in dp().
     */
    private fun bone(context: Context, width: Int, height: Int, radius: Int = 8): View {
        return View(context).apply {
            background = shape(0xFFE9EDF3.toInt(), dp(context, radius).toFloat())
            layoutParams = LinearLayout.LayoutParams(width, dp(context, height))
            pulse(this)
        }
    }

    fun serviceLoading(context: Context, rows: Int = 3): LinearLayout {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(Color.WHITE, dp(context, 20).toFloat())
            setPadding(dp(context, 16), dp(context, 17), dp(context, 16), dp(context, 17))
            addView(bone(context, dp(context, 118), 15, 7))
            // Replacing the bone's own layout params lets the 9dp top margin apply; width and
            // height repeat the bone's size.
            addView(LinearLayout.LayoutParams(dp(context, 205), dp(context, 10)).let {
                it.topMargin = dp(context, 9)
                bone(context, dp(context, 205), 10, 6).also { view -> view.layoutParams = it }
            }, )
        }

        val spinner = TeleclaspSpinner(context)
        spinner.layoutParams = LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)).apply {
            topMargin = dp(context, 12)
            bottomMargin = dp(context, 6)
        }
        root.addView(spinner)
        // Tying start and stop to window attachment means a skeleton that has been removed stops
        // redrawing its spinner.
        spinner.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                spinner.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                spinner.stop()
            }
        })
        // The root was just created and has no parent, so this normally does nothing and the
        // listener makes the first start.
        if (spinner.isAttachedToWindow) spinner.start()

        // Each row holds a 46dp square block, a two-line column and a trailing block. A rows value
        // of 0 or less adds no rows, which leaves only the header and the spinner.
        repeat(rows) { index ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(bone(context, dp(context, 46), 46, 15))
            val body = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 12), 0, 0, 0)
                addView(bone(context, dp(context, 128), 12, 6))
                addView(LinearLayout.LayoutParams(dp(context, 82), dp(context, 9)).let {
                    it.topMargin = dp(context, 7)
                    bone(context, dp(context, 82), 9, 5).also { view -> view.layoutParams = it }
                })
            }
            // Zero width with weight 1 gives the column whatever space the two fixed blocks leave.
            row.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(bone(context, dp(context, 54), 12, 6))
            root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 62)).apply {
                // The first row gets a 15dp gap below the spinner; later rows sit 4dp apart, each
                // 62dp tall.
                topMargin = dp(context, if (index == 0) 15 else 4)
            })
        }
        return root
    }

    /**
     * Inline busy banner: a spinner on the left and the message filling the rest of a soft orange
     * rounded row.
     */
    fun actionLoading(context: Context, message: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = shape(TeleclaspDesign.orangeSoft, dp(context, 14).toFloat())
            setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
            val spinner = TeleclaspSpinner(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)).apply {
                    rightMargin = dp(context, 9)
                }
            }
            addView(spinner)
            spinner.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    spinner.start()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    spinner.stop()
                }
            })
            if (spinner.isAttachedToWindow) spinner.start()
            addView(TextView(context).apply {
                text = message
                textSize = 11f
                setTextColor(TeleclaspDesign.ink)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * Placeholder card with a small label, a tall 28dp figure and a short footer line on a peach
     * 20dp-rounded background; unlike the other builders it has no spinner.
     */
    fun walletLoading(context: Context): FrameLayout {
        return FrameLayout(context).apply {
            background = shape(0xFFFFF4EC.toInt(), dp(context, 20).toFloat())
            // The bones' LinearLayout params are read by this inner column, not by the
            // FrameLayout.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 18), dp(context, 17), dp(context, 18), dp(context, 17))
                addView(bone(context, dp(context, 94), 10, 5))
                addView(LinearLayout.LayoutParams(dp(context, 174), dp(context, 28)).let {
                    it.topMargin = dp(context, 10)
                    bone(context, dp(context, 174), 28, 9).also { view -> view.layoutParams = it }
                })
                addView(LinearLayout.LayoutParams(dp(context, 125), dp(context, 9)).let {
                    it.topMargin = dp(context, 10)
                    bone(context, dp(context, 125), 9, 5).also { view -> view.layoutParams = it }
                })
            })
        }
    }
}
