/*
 * Contract for a suspending airtime transfer from a chosen subscription, returning a
 * TransferExecutionResult.
 */
package garnotec.app.transfer

interface CarrierAirtimeProvider {
  suspend fun transfer(
    network: String,
    subscriptionId: Int,
    recipient: String,
    amount: Int,
    sharePin: String,
  ): TransferExecutionResult
}
