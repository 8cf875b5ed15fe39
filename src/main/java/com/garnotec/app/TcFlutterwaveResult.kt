package com.garnotec.app

import org.json.JSONObject

/**
 * Checks that Flutterwave reported a successful NGN payment for the
 * expected merchant reference, with a numeric transaction id.
 *
 * Pure function.
 */
object TcFlutterwaveResult {

  data class Result(val transactionId: String, val merchantReference: String)

  /** Parsed result when valid, otherwise null. */
  fun parse(response: String?, expectedReference: String): Result? {
    /**
     * A blank expected reference is rejected up front, so an empty "txRef" in the response can
     * never count as a match.
     */
    if (response.isNullOrBlank() || expectedReference.isBlank()) return null
    return try {
      val data = JSONObject(response).optJSONObject("data") ?: return null
      // "txRef" takes priority over "tx_ref"; when both are absent, the empty result fails the
      // match below.
      val reference = data.optString("txRef", data.optString("tx_ref", ""))
      if (reference != expectedReference) return null
      if (!data.optString("status", "").equals("successful", ignoreCase = true)) return null

      val currency = data.optString("currency", "")
      if (!currency.equals("NGN", ignoreCase = true)) return null

      val txId = data.optString("id", "")
      // Only 1 to 30 ASCII digits pass, so a missing id (empty string) is rejected.
      if (!txId.matches(Regex("^[0-9]{1,30}$"))) return null

      Result(txId, reference)
    } catch (_: Exception) {
      // A response that is not a JSON object also ends here as null.
      null
    }
  }
}
