/*
 * Swaps one host FrameLayout between skeleton, action-message and content views. Each swap clears
 * the old children and shows the host, while clear empties and hides it.
 */
package com.garnotec.app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class TeleclaspLoadingState(private val context: Context, private val host: FrameLayout) {
    fun loading(rows: Int = 3) { replace(TeleclaspSkeleton.serviceLoading(context, rows)) }
    fun action(message: String) { replace(TeleclaspSkeleton.actionLoading(context, message)) }
    fun content(view: View) { replace(view) }
    fun clear() { host.removeAllViews(); host.visibility = View.GONE }
    private fun replace(view: View) { host.removeAllViews(); host.visibility = View.VISIBLE; host.addView(view) }
}
