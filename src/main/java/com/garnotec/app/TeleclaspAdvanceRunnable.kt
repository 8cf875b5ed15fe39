/*
 * Drives a rotating spotlight carousel. Each run advances the shared slide index, re-renders
 * through teleclaspSpotlightRender, and re-posts itself on the stage seven seconds later. The loop
 * stops once the stage is detached from the window.
 */
package com.garnotec.app

import android.widget.LinearLayout
import android.widget.TextView

internal class TeleclaspAdvanceRunnable(
    private val stage: LinearLayout,
    private val current: IntArray,
    private val slides: List<TeleclaspSpotlightSlide>,
    private val label: TextView,
    private val title: TextView,
    private val body: TextView,
    private val cta: TextView,
    private val symbol: TextView,
    private val indicator: TextView,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (!stage.isAttachedToWindow) return
        // The index wraps around: with 3 slides, index 2 becomes 0. current is a one-element array
        // shared with the caller so the index persists between runs, and slides must be non-empty.
        current[0] = (current[0] + 1) % slides.size
        teleclaspSpotlightRender(slides, current, label, title, body, cta, symbol, stage, indicator, activity)
        stage.postDelayed(this, 7000L)
    }
}
