/*
 * Parses one recharge plan from a JSON object and returns null when the plan has no network name
 * or no positive face value. Numeric fields are read as strings and parsed, so missing or
 * malformed discount and price become 0.
 */
package com.garnotec.app.ui.services

import org.json.JSONObject

// ---------------------------------------------------------------------------
// Data models
// ---------------------------------------------------------------------------

data class RechargePlan(
    val network: String,
    val value: Double,
    val valueKobo: Long,
    val discountPercent: Double,
    val price: Double,
) {
    companion object {
        fun fromJson(json: JSONObject): RechargePlan? {
            val network = json.optString("network").trim()
            // A value that is missing or not a number becomes 0.0 and is rejected by the check
            // below.
            val value = json.optString("value", "0").toDoubleOrNull() ?: 0.0
            if (network.isBlank() || value <= 0.0) return null
            // Without value_kobo, the value is scaled by 100 and rounded, so 100.5 gives 10050.
            val kobo = json.optLong("value_kobo", Math.round(value * 100))
            val discount = json.optString("discount_percent", "0").toDoubleOrNull() ?: 0.0
            val price = json.optString("price", "0").toDoubleOrNull() ?: 0.0
            return RechargePlan(network, value, kobo, discount, price)
        }
    }
}
