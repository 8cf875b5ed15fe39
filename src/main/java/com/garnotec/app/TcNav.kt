package com.garnotec.app

import android.app.Activity
import android.content.Intent

/**
 * Routes between the three main screens.
 *
 * Switching screens finishes the current one rather than stacking.
 */
object TcNav {

  /** Opens the screen for a target, unless we are already on it. */
  fun go(a: Activity, target: Int) {
    // Any target other than 0 or 1 opens the transfer screen.
    val cls = when (target) {
      0 -> AddMoneyActivity::class.java
      1 -> TcCardActivity::class.java
      else -> TcTransferActivity::class.java
    }
    // When already on the target, nothing is started and the current screen is kept.
    if (a.javaClass == cls) return

    a.startActivity(Intent(a, cls))
    a.finish()
  }
}
