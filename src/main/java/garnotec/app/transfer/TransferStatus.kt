/*
 * Enumerates the six states a transfer attempt can be reported in.
 */
package garnotec.app.transfer

enum class TransferStatus {
    QUEUED,
    RUNNING,
    SUCCESS,
    FAILED,
    UNKNOWN,
    CANCELLED,
}
