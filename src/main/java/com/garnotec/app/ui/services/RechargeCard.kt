package com.garnotec.app.ui.services

/** One purchased recharge card: face value in whole naira, and its position among the batch's [total]. */
data class RechargeCard(
    val network: String,
    val denomination: Int,
    val pin: String,
    val serial: String,
    val businessName: String,
    val batch: String,
    val position: Int,
    val total: Int,
)

/** The PIN's digits in groups of four joined by single spaces: "1234567890123456" gives "1234 5678 9012 3456". */
fun groupedRechargePin(pin: String): String = pin.filterNot { it.isWhitespace() }.chunked(4).joinToString(" ")
