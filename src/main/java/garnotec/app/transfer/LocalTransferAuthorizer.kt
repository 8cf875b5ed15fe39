package garnotec.app.transfer

/**
 * Local authorization gate for a transfer request.
 */
interface LocalTransferAuthorizer {
  /**
   * Result is Authorized, Denied, or Failed with a reason.
   */
  suspend fun authorize(request: TransferRequest): AuthorizationResult
}
