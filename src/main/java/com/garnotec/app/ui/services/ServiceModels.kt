/*
 * Formats plan text for display: prettyPlanType turns underscore-joined type codes into title-case
 * words, and validityGroup puts a free-text validity into a coarse bucket.
 */
package com.garnotec.app.ui.services

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

fun prettyPlanType(value: String): String {
    // For example, "SME_DATA" becomes "sme data" and then "Sme Data". Empty words from repeated
    // separators are dropped.
    return value.replace("_", " ").trim().lowercase()
        .split(" ")
        .filter { it.isNotBlank() }
        .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
}

fun validityGroup(value: String): String {
    val key = value.lowercase()
    // Order matters here. "30 days" also contains "day", so the monthly test must run first, and
    // any text that has both "day" and "week" ends up as Daily.
    return when {
        key.contains("month") || key.contains("30 day") || key.contains("28 day") -> "Monthly"
        key.contains("hour") || key.contains("day") -> "Daily"
        key.contains("week") -> "Weekly"
        else -> "Other"
    }
}
