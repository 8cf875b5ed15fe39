package com.garnotec.app.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Reusable branded loading view: an animated [TeleclaspSpinner] with an optional rotating
 * status message underneath. Centered by default so it can be dropped into any card or screen.
 *
 * Status text sits below the spinner. It starts immediately and advances through [stages]
 * on a fixed interval, holding the final message so it never cycles indefinitely. The
 * animation is started on attach and stopped on detach so it never runs off-screen.
 */
class TeleclaspCenteredLoader(
    context: Context,
    message: String = "Loading securely…",
    spinnerSizeDp: Int = 88,
    private val stages: List<String> = emptyList()
) : LinearLayout(context) {

    private val spinner = TeleclaspSpinner(context)
    private val stageText = TextView(context)
    private var stageIndex = 0
    private var cycling = false

    private val stepRunnable = Runnable { stepStage() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(20), dp(22), dp(20), dp(22))
        contentDescription = message

        addView(spinner, LinearLayout.LayoutParams(dp(spinnerSizeDp), dp(spinnerSizeDp)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // The status TextView exists in the layout only when stages is non-empty. startStages and
        // stepStage return early otherwise.
        if (stages.isNotEmpty()) {
            stageText.text = stages[0]
            stageText.textSize = 12.5f
            stageText.gravity = Gravity.CENTER
            stageText.setTextColor(Color.parseColor("#C9D2E3"))
            addView(stageText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(14)
            })
        }
    }

    /**
     * Truncates: 88 dp at density 1.5 gives 132 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun stepStage() {
        if (!cycling || stages.isEmpty()) return
        // Hold on the last stage rather than looping forever.
        if (stageIndex >= stages.size - 1) return
        stageIndex += 1
        val next = stages[stageIndex]
        stageText.animate().alpha(0f).setDuration(160).withEndAction {
            // If stop() ran between the fade-out and the fade-in, the old text stays and no
            // fade-in starts.
            if (!cycling) return@withEndAction
            stageText.text = next
            stageText.animate().alpha(1f).setDuration(220).start()
        }.start()
        // Reschedules only while later stages remain. With 3 stages, the text changes at 2.8 s and
        // 5.6 s, then holds.
        if (stageIndex < stages.size - 1) postDelayed(stepRunnable, 2800L)
    }

    private fun startStages() {
        if (stages.isEmpty()) return
        cycling = true
        stageIndex = 0
        // A previous stop() may have cancelled a fade at alpha 0, so reset alpha before showing
        // the first stage.
        stageText.animate().cancel()
        stageText.alpha = 1f
        stageText.text = stages[0]
        // Clears any pending step so repeated start() calls never queue two steps.
        removeCallbacks(stepRunnable)
        if (stages.size > 1) postDelayed(stepRunnable, 2800L)
    }

    private fun stopStages() {
        cycling = false
        removeCallbacks(stepRunnable)
        stageText.animate().cancel()
    }

    /** Starts the spinner and restarts the message sequence from the first stage. */
    fun start() {
        spinner.start()
        startStages()
    }

    /** Stops the spinner and the message sequence. */
    fun stop() {
        spinner.stop()
        stopStages()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}
