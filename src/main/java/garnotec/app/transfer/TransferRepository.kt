/*
 * Persists transfer attempts to the transfer_attempts table and reads them back, either all
 * attempts for one request or a short history across requests. Each method builds its own helper,
 * opens a database and closes it in a finally block, so no connection outlives a call. save and
 * get are synchronized on the repository instance, while recent is not. No PIN column is written,
 * and every read rebuilds attempts with a null PIN.
 */
package garnotec.app.transfer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garnotec.app.DbHelper

class TransferRepository(context: Context) {
    /**
     * Only the application context is kept, so a shorter-lived context passed to the constructor
     * is not retained.
     */
    private val appContext = context.applicationContext

    @Synchronized
    fun save(attempt: TransferAttempt) {
        // A new helper and writable database are created on every save and closed in the finally
        // block, even if the insert throws.
        val db = DbHelper(appContext).writableDatabase
        try {
            val now = System.currentTimeMillis()
            // With CONFLICT_REPLACE, a row that breaks one of the table's uniqueness constraints
            // is replaced instead of making the insert fail.
            db.insertWithOnConflict(
                "transfer_attempts",
                null,
                ContentValues().apply {
                    put("request_id", attempt.requestId)
                    put("sequence_no", attempt.sequence)
                    put("network", attempt.network)
                    put("subscription_id", attempt.subscriptionId)
                    put("recipient", attempt.recipient)
                    put("amount", attempt.amount)
                    // The status is stored by its enum constant name, which the readers turn back
                    // into a constant with valueOf.
                    put("status", attempt.status.name)
                    put("provider_reference", attempt.providerReference)
                    put("error_text", attempt.error)
                    put("created_at", attempt.createdAt)
                    // created_at keeps the attempt's own timestamp, while updated_at is reset to
                    // the current time on every save.
                    put("updated_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } finally {
            db.close()
        }
    }

    @Synchronized
    fun get(requestId: String): List<TransferAttempt> {
        val db = DbHelper(appContext).readableDatabase
        val output = mutableListOf<TransferAttempt>()
        try {
            // Rows come back ordered by sequence_no, so the list follows execution order, and an
            // unknown request id gives an empty list.
            db.query(
                "transfer_attempts",
                null,
                "request_id = ?",
                arrayOf(requestId),
                null,
                null,
                "sequence_no ASC"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // NULL reference and error columns map to null, and a stored status name that
                    // matches no enum constant makes valueOf throw, which aborts the whole read.
                    output += TransferAttempt(
                        requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id")),
                        sequence = cursor.getInt(cursor.getColumnIndexOrThrow("sequence_no")),
                        amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount")),
                        recipient = cursor.getString(cursor.getColumnIndexOrThrow("recipient")),
                        network = cursor.getString(cursor.getColumnIndexOrThrow("network")),
                        subscriptionId = cursor.getInt(cursor.getColumnIndexOrThrow("subscription_id")),
                        sharePin = null,
                        status = TransferStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))),
                        providerReference = if (cursor.isNull(cursor.getColumnIndexOrThrow("provider_reference"))) null else cursor.getString(cursor.getColumnIndexOrThrow("provider_reference")),
                        error = if (cursor.isNull(cursor.getColumnIndexOrThrow("error_text"))) null else cursor.getString(cursor.getColumnIndexOrThrow("error_text")),
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                    )
                }
            }
        } finally {
            db.close()
        }
        return output
    }

    /**
     * Returns the newest attempts across all requests, newest first by created_at.
     */
    fun recent(limit: Int = 10): List<TransferAttempt> {
        val db = DbHelper(appContext).readableDatabase
        val output = mutableListOf<TransferAttempt>()
        try {
            // The limit is clamped to 1..50 before being passed as the SQL limit, so 0 yields one
            // row and 200 yields at most 50.
            db.query(
                "transfer_attempts", null, null, null, null, null,
                "created_at DESC", limit.coerceIn(1, 50).toString()
            ).use { cursor ->
                while (cursor.moveToNext()) output += TransferAttempt(
                    requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id")),
                    sequence = cursor.getInt(cursor.getColumnIndexOrThrow("sequence_no")),
                    amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount")),
                    recipient = cursor.getString(cursor.getColumnIndexOrThrow("recipient")),
                    network = cursor.getString(cursor.getColumnIndexOrThrow("network")),
                    subscriptionId = cursor.getInt(cursor.getColumnIndexOrThrow("subscription_id")),
                    sharePin = null,
                    status = TransferStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))),
                    providerReference = if (cursor.isNull(cursor.getColumnIndexOrThrow("provider_reference"))) null else cursor.getString(cursor.getColumnIndexOrThrow("provider_reference")),
                    error = if (cursor.isNull(cursor.getColumnIndexOrThrow("error_text"))) null else cursor.getString(cursor.getColumnIndexOrThrow("error_text")),
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                )
            }
        } finally { db.close() }
        return output
    }
}
