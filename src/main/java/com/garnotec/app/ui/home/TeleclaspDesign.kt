/*
 * Holds the home screen palette as ARGB ints, parsed once on first access. Most colors come as a
 * strong tone paired with a Soft tint, which suits a ServiceItem's color and softColor;
 * TeleclaspHomeUi itself reads ink, orange, surface and border.
 */
package com.garnotec.app.ui.home

import android.graphics.Color

object TeleclaspDesign {
    val orange = Color.parseColor("#FF6815")
    val orangeDark = Color.parseColor("#E9560B")
    val orangeSoft = Color.parseColor("#FFF1E8")
    val background = Color.parseColor("#F7F8FA")
    val surface = Color.WHITE
    val ink = Color.parseColor("#151A2B")
    val secondary = Color.parseColor("#667085")
    val muted = Color.parseColor("#98A2B3")
    val border = Color.parseColor("#E7EAF0")
    val success = Color.parseColor("#169B5A")
    val successSoft = Color.parseColor("#EAF8F0")
    val info = Color.parseColor("#315FE5")
    val infoSoft = Color.parseColor("#EDF2FF")
    val purple = Color.parseColor("#7A55D9")
    val purpleSoft = Color.parseColor("#F2EDFF")
    val amber = Color.parseColor("#E89A17")
    val amberSoft = Color.parseColor("#FFF6DF")
    val rose = Color.parseColor("#D94B72")
    val roseSoft = Color.parseColor("#FFF0F4")
    val teal = Color.parseColor("#168C86")
    val tealSoft = Color.parseColor("#E9F8F7")
}
