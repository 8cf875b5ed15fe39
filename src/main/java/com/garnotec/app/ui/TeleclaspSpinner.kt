/*
 * Draws an animated loading indicator on a canvas: a fading ripple, a faint track, an orange arc
 * with a glowing head that surges and falls back, a counter-rotating amber inner arc and a
 * breathing centre dot. A single phase value t from 0 to 1 drives all of them, and a ValueAnimator
 * advances it every 1.4s and invalidates on each frame. start and stop only record intent.
 * updateAnimation runs the animator only while that intent holds, the view is attached and
 * visible, and animators are enabled, so the attach and visibility callbacks just re-evaluate it.
 */
package com.garnotec.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class TeleclaspSpinner(context: Context) : View(context) {
    /**
     * Each colour has a fully transparent twin with the same RGB, so the gradients fade out
     * without shifting hue.
     */
    private val orange = 0xFFFF6418.toInt()
    private val orangeClear = 0x00FF6418
    private val amber = 0xFFFFB36B.toInt()
    private val amberClear = 0x00FFB36B

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val outerArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val innerArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val box = RectF()
    private val innerBox = RectF()
    private var animator: ValueAnimator? = null
    private var requestedRunning = false
    /**
     * Animation phase from 0 to 1; 0 is also the resting pose drawn while stopped.
     */
    private var t = 0f

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Gradients are rebuilt around the centre on every size change. The outer stops go from clear
     * at 0 to solid orange across 0.74–0.80, which matches the 270° arc (0.75 of a turn), so the
     * arc brightens toward its head. The inner stops do the same for the 180° arc. The canvas is
     * rotated before each arc is drawn, so its gradient turns with it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cx = w / 2f
        val cy = h / 2f
        outerArc.shader = SweepGradient(
            cx,
            cy,
            intArrayOf(orangeClear, orange, orange, orangeClear, orangeClear),
            floatArrayOf(0f, 0.74f, 0.80f, 0.81f, 1f)
        )
        innerArc.shader = SweepGradient(
            cx,
            cy,
            intArrayOf(amberClear, amber, amber, amberClear, amberClear),
            floatArrayOf(0f, 0.46f, 0.52f, 0.53f, 1f)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val r = side * 0.36f
        // breathe swings from -1 to 1 once per cycle; breathe*0.5+0.5 maps it to 0..1 for alpha
        // and size.
        val breathe = sin(t * PI.toFloat() * 2f)

        ring.strokeWidth = dp(1.5f)
        // Ripple: alpha falls from 110 to 0 as the radius grows from 0.05 to 0.25 of side.
        ring.color = Color.argb(((1f - t) * 110).toInt(), 255, 100, 24)
        canvas.drawCircle(cx, cy, side * (0.05f + t * 0.20f), ring)

        ring.strokeWidth = dp(9f)
        ring.color = Color.argb((30 + 14 * (breathe * 0.5f + 0.5f)).toInt(), 255, 100, 24)
        canvas.drawCircle(cx, cy, r, ring)

        ring.strokeWidth = dp(2.5f)
        ring.color = Color.argb(46, 255, 255, 255)
        canvas.drawCircle(cx, cy, r, ring)

        // The offset in turns, breathe*0.6/2π, reaches about ±0.095 turn (≈34°). At t=0.25 the
        // rotation is (0.25−0.095)×360 ≈ 56° instead of 90°, so the arc lags and then catches up.
        val outerStart = t - (breathe * 0.6f) / (PI.toFloat() * 2f)
        box.set(cx - r, cy - r, cx + r, cy + r)
        outerArc.strokeWidth = dp(4.5f)
        canvas.save()
        canvas.rotate(outerStart * 360f, cx, cy)
        canvas.drawArc(box, 0f, 270f, false, outerArc)
        // In the rotated frame 270° is the arc's end, straight up, so the halo and dot sit on its
        // head.
        val headAngle = 270.0
        val hx = cx + r * cos(Math.toRadians(headAngle)).toFloat()
        val hy = cy + r * sin(Math.toRadians(headAngle)).toFloat()
        fill.color = Color.argb(70, 255, 179, 107)
        canvas.drawCircle(hx, hy, dp(6.5f), fill)
        fill.color = amber
        canvas.drawCircle(hx, hy, dp(3f), fill)
        canvas.restore()

        val ir = r * 0.62f
        innerBox.set(cx - ir, cy - ir, cx + ir, cy + ir)
        innerArc.strokeWidth = dp(2.5f)
        canvas.save()
        // Two full counter-clockwise turns per cycle, against the outer arc's single turn.
        canvas.rotate(-t * 720f, cx, cy)
        canvas.drawArc(innerBox, 0f, 180f, false, innerArc)
        canvas.restore()

        fill.color = Color.argb((130 + 110 * (breathe * 0.5f + 0.5f)).toInt(), 255, 100, 24)
        canvas.drawCircle(cx, cy, side * (0.045f + (breathe * 0.5f + 0.5f) * 0.02f), fill)
    }

    /**
     * A new animator is created only when none is running, so repeated start() calls or visibility
     * events keep the phase. Otherwise the animator is dropped and t is reset, so the view rests
     * on its first frame.
     */
    private fun updateAnimation() {
        val canAnimate =
            requestedRunning &&
                isAttachedToWindow &&
                visibility == VISIBLE &&
                windowVisibility == VISIBLE &&
                ValueAnimator.areAnimatorsEnabled()
        if (canAnimate) {
            if (animator?.isRunning == true) return
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1400
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    t = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            animator?.cancel()
            animator = null
            t = 0f
            invalidate()
        }
    }

    /**
     * Sets the intent only; frames also depend on attachment, visibility and the system animator
     * setting.
     */
    fun start() {
        requestedRunning = true
        updateAnimation()
    }

    fun stop() {
        requestedRunning = false
        updateAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    /**
     * requestedRunning is kept, so a later attach resumes spinning through onAttachedToWindow.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }
}
