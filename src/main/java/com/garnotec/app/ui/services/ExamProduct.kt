package com.garnotec.app.ui.services

/** An Education product from the catalogue: unit price in kobo; unavailable ones cannot be bought. */
data class ExamProduct(val code: String, val name: String, val priceKobo: Long, val available: Boolean)
