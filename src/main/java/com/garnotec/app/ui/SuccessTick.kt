/*
 * Draws a centered badge made of three parts: a filled circle that scales in with overshoot, a
 * fading ring that grows outward from it, and a white check stroke that traces itself from start
 * to end. onSizeChanged fixes the radius and builds the check path. On the first attach, play runs
 * three animators together, which write the pop, ring and drawn fractions that onDraw reads.
 * Detaching ends the set at its final values, and a later attach does not replay it.
 */
package com.garnotec.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Success badge with a ring that pulses outward and a white tick
 * that draws itself in via PathMeasure. Plays once on attach.
 */
class SuccessTick(context: Context, private val fillColor: Int) : View(context) {

    private val density = context.resources.displayMetrics.density
    private fun px(v: Float) = v * density

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        style = Paint.Style.FILL
    }

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        style = Paint.Style.STROKE
        strokeWidth = px(3f)
    }

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = px(4.5f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // Animated 0..1
    private var pop = 0f     // circle scale-in
    private var ring = 0f    // ring pulse outward + fade
    private var drawn = 0f   // tick draw

    private val tickPath = Path()    // tick path in centered coords
    private val segment = Path()     // animated portion of tick
    private val measure = PathMeasure()
    private var tickLength = 0f
    private var radius = 0f
    /**
     * Set on the first play call and never cleared, so the animation runs at most once per
     * instance.
     */
    private var played = false
    private var running: AnimatorSet? = null

    init {
        contentDescription = "Successful"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This is two thirds of half the smaller side, which leaves room for the ring as it grows
        // to 1.45 times this radius: a 120px-wide view gives 60 × 0.67 = 40.2, and the ring peaks
        // near 58.3, inside the edge.
        radius = (minOf(w, h) / 2f) * 0.67f
        // Tick shape in centered coords
        tickPath.reset()
        tickPath.moveTo(-radius * 0.42f, radius * 0.04f)
        tickPath.lineTo(-radius * 0.10f, radius * 0.36f)
        tickPath.lineTo(radius * 0.46f, -radius * 0.28f)
        // The path is measured as open, so tickLength is the sum of its two strokes, and onDraw
        // can cut any prefix of it.
        measure.setPath(tickPath, false)
        tickLength = measure.length
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        play()
    }

    override fun onDetachedFromWindow() {
        // Ends the animators at their final values, so no update listener keeps invalidating a
        // detached view and no half-grown ring stays drawn when it is attached again.
        runCatching { running?.end() }
        super.onDetachedFromWindow()
    }

    private fun play() {
        if (played) return
        played = true
        // If building or starting the animators throws, the onFailure block shows the full circle
        // and tick at once, with no ring.
        runCatching {
            // On the shared set, the circle grows over 0–380ms, the ring over 140–860ms and the
            // tick over 240–580ms, because playTogether keeps each animator's own start delay.
            val pop = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 380L
                interpolator = OvershootInterpolator(2.2f)
                addUpdateListener { this@SuccessTick.pop = it.animatedValue as Float; invalidate() }
            }
            val ring = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 720L
                startDelay = 140L
                interpolator = DecelerateInterpolator()
                addUpdateListener { this@SuccessTick.ring = it.animatedValue as Float; invalidate() }
            }
            val tick = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 340L
                startDelay = 240L
                interpolator = DecelerateInterpolator()
                addUpdateListener { drawn = it.animatedValue as Float; invalidate() }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Settle on the final state.
                        this@SuccessTick.pop = 1f
                        this@SuccessTick.drawn = 1f
                        invalidate()
                        // A single confirming tap as the tick lands.
                        if (isAttachedToWindow) runCatching { performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM) }
                    }
                })
            }
            running = AnimatorSet().apply {
                playTogether(pop, ring, tick)
                start()
            }
        }.onFailure { pop = 1f; drawn = 1f; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f

        // Outward ring pulse
        if (ring > 0.001f && ring < 0.999f) {
            // The ring is drawn only strictly between its ends, so nothing shows before its delay
            // or after it finishes; at ring 0.5 its alpha is 45 of 255 and its radius is 1.225
            // times the circle's.
            ringPaint.alpha = (90f * (1f - ring)).toInt()
            canvas.drawCircle(cx, cy, radius * (1f + 0.45f * ring), ringPaint)
        }

        // Scaling circle
        if (pop > 0f) {
            canvas.save()
            // Moving the origin to the center lets the circle and the origin-based tick path scale
            // about the middle together with pop.
            canvas.translate(cx, cy)
            canvas.scale(pop, pop)
            canvas.drawCircle(0f, 0f, radius, circlePaint)

            // Animated tick
            if (drawn > 0f && tickLength > 0f) {
                segment.reset()
                // Takes the leading drawn fraction of the length, starting with a moveTo: drawn
                // 0.5 on a 100px path draws the first 50px along the check.
                measure.getSegment(0f, tickLength * drawn, segment, true)
                canvas.drawPath(segment, tickPaint)
            }
            canvas.restore()
        }
    }
}
