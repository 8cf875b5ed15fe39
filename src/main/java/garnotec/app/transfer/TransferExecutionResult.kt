/*
 * Closed set of transfer outcomes: Success with an optional reference and message, or Failure and
 * Unknown, each requiring a reason.
 */
package garnotec.app.transfer

sealed class TransferExecutionResult {
    data class Success(val providerReference: String? = null, val message: String? = null) :
        TransferExecutionResult()

    data class Failure(val reason: String) : TransferExecutionResult()
    data class Unknown(val reason: String) : TransferExecutionResult()
}
