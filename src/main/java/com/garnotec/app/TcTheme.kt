/*
 * Collects the app's colours, corner radii and sizes as constants that screens read directly;
 * TcLegalActivity, for one, uses CARD_BORDER and NAVY_TEXT. Colours are ARGB ints with alpha in
 * the top byte. Each 0xFF… literal is a Long that toInt() wraps into a negative Int, which is the
 * form Android colour setters accept.
 */
package com.garnotec.app

/**
 * The app's palette.
 *
 * Values are plain ARGB ints.
 */
object TcTheme {

  // Base colors
  const val PAGE = 0xFFF6F7FB.toInt()
  const val CARD = 0xFFFFFFFF.toInt()
  const val CARD_BORDER = 0xFFE7EAF0.toInt()

  // Text
  const val TEXT = 0xFF151A2B.toInt()
  const val TEXT_SOFT = 0xFF667085.toInt() // rgb(102,112,133)
  const val HINT = 0xFF8A93A6.toInt()
  const val HINT_ALT = 0xFF7C8495.toInt()

  // Navy surfaces
  const val NAVY = 0xFF0F1724.toInt()
  /**
   * Has the same value as TEXT, but the two are separate literals, so changing one does not change
   * the other.
   */
  const val NAVY_TEXT = 0xFF151A2B.toInt()
  const val ON_NAVY = 0xFFFFFFFF.toInt()
  const val ON_NAVY_MUTED = 0xFF9AA4B8.toInt()

  // Brand
  const val ORANGE = 0xFFFF6A1A.toInt()
  const val ORANGE_PRESS = 0xFFE85D10.toInt()
  const val ORANGE_DISABLED = 0xFFFFC9A8.toInt()
  const val ORANGE_RING = 0xFFFFB38A.toInt()
  const val ORANGE_TINT = 0xFFFFF1E8.toInt()
  const val ORANGE_TINT_BORDER = 0xFFFFD9C4.toInt()

  // Semantic
  const val SUCCESS = 0xFF159765.toInt()
  const val SUCCESS_TINT = 0xFFE7F6EF.toInt()
  const val ERROR = 0xFFC62828.toInt()
  const val ERROR_TINT = 0xFFFDECEC.toInt()

  // Inputs
  const val INPUT_BORDER = 0xFFE7EAF0.toInt()
  /**
   * Has the same value as ORANGE and AVATARS[0], written as its own literal rather than as a
   * reference to either.
   */
  const val INPUT_FOCUS = 0xFFFF6A1A.toInt()

  // Keypad
  const val KEY_BG = 0xFFFFFFFF.toInt()
  const val KEY_PRESS = 0xFFF0F2F7.toInt()

  // Navy pills
  const val PILL = 0xFF1C2433.toInt()
  const val PILL_BORDER = 0xFF2A3446.toInt()

  // Progress track
  const val PROGRESS_TRACK = 0xFFE3E7EE.toInt()

  // Corner radii
  const val R_CARD = 24
  const val R_INPUT = 16
  const val R_KEY = 16
  const val R_BTN = 18

  // Sizes
  const val AMOUNT_SP = 44
  const val PROGRESS_H = 4

  /** The four avatar tint colours. */
  val AVATARS = intArrayOf(
    0xFFFF6A1A.toInt(),
    0xFF2F5BEA.toInt(),
    0xFFE8A317.toInt(),
    0xFF111827.toInt(),
  )
}
