/*
 * Runs a batch of repeated transfers one attempt at a time: the request is validated, then
 * authorized, then each repetition is recorded as running, executed and recorded again with its
 * outcome. One mutex guards the whole batch, so a second call on the same queue waits until the
 * first finishes, pauses included. The PIN is kept only on the in-memory attempt handed to the
 * executor, and everything saved or returned is a copy with the PIN cleared. The batch stops at
 * the first attempt that fails or ends in an unknown state.
 */
package garnotec.app.transfer

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TransferQueue(
    private val executor: TransferExecutor,
    private val authorizer: LocalTransferAuthorizer,
    private val repository: TransferRepository
) {
    private val mutex = Mutex()

    /**
     * Validation errors surface as IllegalArgumentException from require, while authorization
     * problems surface as TransferException, and both are thrown before any attempt is saved.
     */
    suspend fun execute(request: TransferRequest): List<TransferAttempt> = mutex.withLock {
        validate(request)
        when (val auth = authorizer.authorize(request)) {
            AuthorizationResult.Authorized -> Unit
            AuthorizationResult.Denied -> throw TransferException("Transfer authorization denied")
            is AuthorizationResult.Failed -> throw TransferException(auth.reason)
        }
        val results = ArrayList<TransferAttempt>()
        // Sequences are 1-based, so with repetitions = 3 the attempts are numbered 1, 2 and 3.
        for (sequence in 1..request.repetitions) {
            val attempt = TransferAttempt(
                requestId = request.id,
                sequence = sequence,
                amount = request.amount,
                recipient = request.recipientNumber,
                network = request.network,
                subscriptionId = request.subscriptionId,
                sharePin = request.sharePin,
                status = TransferStatus.RUNNING
            )
            // The running record is written before the executor is called, so an attempt that
            // crashes mid-execution still leaves a RUNNING row behind.
            repository.save(attempt.sanitizedForStorage())
            // The executor receives the unsanitized attempt because it is the only step that needs
            // the PIN.
            when (val result = executor.execute(attempt)) {
                is TransferExecutionResult.Success -> {
                    attempt.status = TransferStatus.SUCCESS
                    attempt.providerReference = result.providerReference
                    val stored = attempt.sanitizedForStorage()
                    repository.save(stored)
                    results += stored
                    // The pause comes only between attempts: three successful repetitions wait
                    // twice, 10 seconds in total, and the mutex stays held throughout.
                    if (sequence < request.repetitions) delay(5_000)
                }
                is TransferExecutionResult.Failure -> {
                    attempt.status = TransferStatus.FAILED
                    attempt.error = result.reason
                    val stored = attempt.sanitizedForStorage()
                    repository.save(stored)
                    results += stored
                    // A failure ends the batch, so the returned list holds the successes so far
                    // plus this failed attempt, and later sequences are never created.
                    break
                }
                is TransferExecutionResult.Unknown -> {
                    attempt.status = TransferStatus.UNKNOWN
                    attempt.error = result.reason
                    val stored = attempt.sanitizedForStorage()
                    repository.save(stored)
                    results += stored
                    // An unknown outcome stops the batch just as a failure does.
                    break
                }
            }
        }
        results
    }

    private fun validate(request: TransferRequest) {
        require(request.id.isNotBlank()) { "Request ID is required" }
        require(request.sourceNumber.isNotBlank()) { "Source is required" }
        // The whole string must match: a +234, 234 or 0 prefix followed by exactly ten digits.
        require(NIGERIAN_PHONE_REGEX.matches(request.recipientNumber)) { "Enter a valid Nigerian recipient number" }
        require(request.amount > 0) { "Amount must be greater than zero" }
        require(request.repetitions in 1..100) { "Transfers must be between 1 and 100" }
        require(request.totalAmount <= 100_000L) { "Batch total exceeds the configured safety limit" }
        require(request.subscriptionId >= 0) { "Select an active SIM" }
        // An unrecognised network id throws directly, since the PIN check below needs the
        // carrier's pin length.
        val carrier = CarrierProfiles.fromId(request.network) ?: throw IllegalArgumentException("Unsupported carrier")
        require(request.sharePin.length == carrier.pinLength && request.sharePin.all(Char::isDigit)) {
            "${carrier.name} requires a ${carrier.pinLength}-digit transfer PIN"
        }
    }

    /**
     * Status, reference and error are set on the mutable attempt before this copy is taken, so the
     * copy carries the final outcome but no PIN.
     */
    private fun TransferAttempt.sanitizedForStorage(): TransferAttempt = copy(sharePin = null)

    private companion object {
        val NIGERIAN_PHONE_REGEX = Regex("(?:\\+234|234|0)\\d{10}")
    }
}
