/*
 * Holds the data for one transfer order that is sent a given number of times.
 */
package garnotec.app.transfer

data class TransferRequest(
    val id: String,
    val sourceNumber: String,
    val recipientNumber: String,
    val amount: Int,
    val repetitions: Int,
    val network: String,
    val subscriptionId: Int,
    val sharePin: String,
) {
    /**
     * Widening to Long before multiplying keeps large products, such as 2,000,000,000 × 2, from
     * overflowing Int.
     */
    val totalAmount: Long
        get() = amount.toLong() * repetitions
}
