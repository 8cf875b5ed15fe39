/*
 * Carries one spotlight slide's text, gradient start and end colors, accent color and tap action.
 */
package com.garnotec.app

data class TeleclaspSpotlightSlide(
    val label: String,
    val title: String,
    val body: String,
    val cta: String,
    val symbol: String,
    val startColor: Int,
    val endColor: Int,
    val accent: Int,
    val action: () -> Unit
)
