/*
 * Executes a transfer attempt by handing its network, subscription, recipient, amount and
 * credential to the provider.
 */
package garnotec.app.transfer

class UssdTransferExecutor(
    private val provider: CarrierAirtimeProvider,
) : TransferExecutor {
    override suspend fun execute(attempt: TransferAttempt): TransferExecutionResult {
        // A null sharePin returns Failure without reaching the provider.
        val credential = attempt.sharePin ?: return TransferExecutionResult.Failure("Transfer credential is unavailable")
        return provider.transfer(attempt.network, attempt.subscriptionId, attempt.recipient, attempt.amount, credential)
    }
}
