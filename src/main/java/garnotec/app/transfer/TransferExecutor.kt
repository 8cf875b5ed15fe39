package garnotec.app.transfer

/**
 * execute suspends, so callers need a coroutine and implementations may await I/O.
 */
interface TransferExecutor {
    /** Executes a single transfer and reports its outcome. */
    suspend fun execute(attempt: TransferAttempt): TransferExecutionResult
}
