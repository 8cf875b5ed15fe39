/*
 * Describes one transfer request: fixed routing details plus mutable status, provider reference
 * and error, with status starting at QUEUED and createdAt set when the object is built.
 */
package garnotec.app.transfer

data class TransferAttempt(
    val requestId: String,
    val sequence: Int,
    val amount: Int,
    val recipient: String,
    val network: String,
    val subscriptionId: Int,
    /** Optional PIN; null when none is given. */
    val sharePin: String? = null,
    var status: TransferStatus = TransferStatus.QUEUED,
    var providerReference: String? = null,
    var error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
