/*
 * Exception type that carries only a message describing a transfer error.
 */
package garnotec.app.transfer

class TransferException(message: String) : Exception(message)
