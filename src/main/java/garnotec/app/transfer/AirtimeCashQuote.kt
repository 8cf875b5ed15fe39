/*
 * Parses a JSON quote response into an airtime-to-cash quote record. Returns null unless the
 * response carries a true success flag and a quote object.
 */
package garnotec.app.transfer

import org.json.JSONObject

data class AirtimeCashQuote(
  val txnId: String,
  val network: String,
  val amount: Int,
  val sentFrom: String,
  val designatedNumber: String,
  val feeRate: Double,
  val payoutPercent: Double,
  val creditedAmount: Double,
  val status: String,
) {
  companion object {
    fun fromResponse(response: JSONObject): AirtimeCashQuote? {
      // A missing success key counts as false, so only an explicit true goes on; a missing or
      // non-object quote also gives null.
      if (!response.optBoolean("success", false)) return null
      val q = response.optJSONObject("quote") ?: return null
      // Absent fields become empty strings or 0.0, and status defaults to pending. Amount is
      // truncated toward zero, so 150.9 becomes 150.
      return AirtimeCashQuote(
        txnId = q.optString("txn_id"),
        network = q.optString("network"),
        amount = q.optDouble("amount", 0.0).toInt(),
        sentFrom = q.optString("sent_from"),
        designatedNumber = q.optString("designated_number"),
        feeRate = q.optDouble("fee_rate", 0.0),
        payoutPercent = q.optDouble("payout_percent", 0.0),
        creditedAmount = q.optDouble("credited_amount", 0.0),
        status = q.optString("status", "pending"),
      )
    }
  }
}
